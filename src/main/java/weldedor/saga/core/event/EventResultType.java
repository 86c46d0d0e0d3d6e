package weldedor.saga.core.event;

/**
 * Outcome of a reply; its value travels in the replyOutcome header.
 */
public enum EventResultType {
	SUCCESS("SUCCESS"), FAILURE("FAILURE");

	private final String value;

	EventResultType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
