/*
 * Spring Kafka record interceptor that logs each consumed record and returns it unchanged. Records
 * marked as command events are stored in EventContext for later code on the same thread.
 */
package weldedor.saga.core.event;

import weldedor.saga.core.message.header.MessageHeaders;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.header.Headers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.listener.RecordInterceptor;

public class KafkaConsumerInterceptor<K, V> implements RecordInterceptor<K, V> {

	private static final Logger logger = LoggerFactory.getLogger(KafkaConsumerInterceptor.class);
	
	@Override
	public ConsumerRecord<K, V> intercept(ConsumerRecord<K, V> record) {
		logger.info(record.toString());
		Headers headers = record.headers();
		// lastHeader picks the last messageType header when there are several. Its bytes are
		// decoded with the platform default charset and compared to the enum name. Other records
		// leave the thread-local as it was.
		Header messageHeader = headers.lastHeader("messageType");
		
		if(messageHeader != null 
			&&	new String(messageHeader.value())
				.equals(MessageHeaders.MessageType.COMMAND_EVENT.name())){
			
			//커맨드 이벤트만 컨텍스트에 저장한다.(rpc처럼)
			EventContext.record.set(record);
		}
		
		return record;
	}
}
