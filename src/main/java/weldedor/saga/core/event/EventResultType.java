package weldedor.saga.core.event;

/**
 * Outcome of a reply; its value travels in the replyOutcome header.
 */
public enum EventResultType {
	SUCCESS, FAILURE;

	/**
	 * This returns the constant's name, so the header carries SUCCESS or FAILURE exactly.
	 */
	public String getValue() {
		return name();
	}
}
