package weldedor.saga.core.saga.event.extra;

import weldedor.saga.core.outbox.repository.Invoice;

import org.springframework.context.ApplicationEvent;

/**
 * 메시지 발행 이벤트
 */
public class MessagePublishedEvent extends ApplicationEvent {
	/** serial version uid */
	private static final long serialVersionUID = 1L;
	/**
	 * Marked transient because Invoice is not Serializable. A serialized and restored event has a
	 * null invoice.
	 */
	private final transient Invoice invoice;

	/**
	 * constructor
	 * @param source
	 * @param invoice 발행한 invoice
	 */
	public MessagePublishedEvent(Object source, Invoice invoice) {
		super(source);
		this.invoice = invoice;
	}

	public Invoice getInvoice() {
		return invoice;
	}
}
