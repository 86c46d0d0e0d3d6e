/*
 * Carries the outcome of handling an event: a success or failure type, the event and a topic. It
 * is assembled through the nested Builder and stays mutable through its setters afterward.
 */
package weldedor.saga.core.event;

public class EventReply {
	/**
	 * The constructor overwrites this SUCCESS default with whatever the builder holds.
	 */
	private EventResultType eventResultType = EventResultType.SUCCESS;
	private Event event;
	private String topic;
	
	private EventReply(Builder builder) {
		this.eventResultType = builder.eventResultType;
		this.event = builder.event;
		this.topic = builder.topic;
	}

	public EventResultType getEventResultType() {
		return eventResultType;
	}

	public void setEventResultType(EventResultType eventResultType) {
		this.eventResultType = eventResultType;
	}

	public Event getEvent() {
		return event;
	}

	public void setEvent(Event event) {
		this.event = event;
	}
	
	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public static Builder builder(){
		return new Builder();
	}
	
	public static class Builder{
		private EventResultType eventResultType = EventResultType.SUCCESS;
		private Event event;
		private String topic;

		public Builder(){
		}

		/**
		 * Unlike the no-arg form, this sets the result type directly, so passing null replaces the
		 * SUCCESS default.
		 */
		public Builder(Event event, EventResultType eventResultType, String topic) {
			super();
			this.event = event;
			this.eventResultType = eventResultType;
			this.topic = topic;
		}
		
		public Builder success(){
			this.eventResultType = EventResultType.SUCCESS;
			return this;
		}
		
		public Builder fail(){
			this.eventResultType = EventResultType.FAILURE;
			return this;
		}
		
		public Builder event(Event event){
			this.event = event;
			return this;
		}
		
		public Builder topic(String topic){
			this.topic = topic;
			return this;
		}
		
		/**
		 * Each call makes a new EventReply from the builder's current values, so one builder can
		 * produce several replies.
		 */
		public EventReply build(){
			return new EventReply(this);
		}
		
	}
}
