package devonframe.util;

/**
 * Stand-in for the devonframe library's NullUtil, which no registry serves: only the checks this
 * project calls.
 */
public class NullUtil {

	/**
	 * True for null or blank text.
	 */
	public static boolean isNone(String value) {
		return value == null || value.trim().isEmpty();
	}

	public static boolean isNull(Object value) {
		return value == null;
	}
}
