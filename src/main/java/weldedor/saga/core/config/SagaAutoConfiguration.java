/*
 * Builds the library's singletons on top of Boot's DataSource, Kafka producer and consumer
 * factories and the bean named kafkaTemplate, and gives each the collaborators it needs. Outgoing
 * messages go from the two publishers into one TransactionalMessagingManager, which holds the
 * outbox repository and a KafkaMessageRelay; the relay holds both kafkaTemplate and the replying
 * template, whose own container reads replies. Incoming messages go through KafkaListenerExecutor
 * to KafkaMessageHandler, which is given the listener registrar, the messaging manager, the
 * duplicate detector and kafkaTemplate. Both registrars are filled by a bean post-processor while
 * other beans initialize, so they are state shared between startup and message handling.
 */
package weldedor.saga.core.config;

import weldedor.saga.core.annotation.MessageListener;
import weldedor.saga.core.annotation.MessageListenerEndpointRegistrar;
import weldedor.saga.core.annotation.MethodMessageListenerEndpoint;
import weldedor.saga.core.annotation.MethodReceiveEndpoint;
import weldedor.saga.core.annotation.ReceiveEndpointRegistrar;
import weldedor.saga.core.annotation.ReplyMessageListener;
import weldedor.saga.core.event.MessageEventPublisher;
import weldedor.saga.core.event.SimpleEventHandler;
import weldedor.saga.core.message.kafka.RegisterFutureReplyingKafkaTemplate;
import weldedor.saga.core.message.listener.KafkaListenerExecutor;
import weldedor.saga.core.message.listener.detector.SqlTableBasedDuplicateMessageDetector;
import weldedor.saga.core.message.listener.handler.KafkaMessageHandler;
import weldedor.saga.core.message.listener.repository.DefaultMessageRepository;
import weldedor.saga.core.outbox.OutboxPollingWorker;
import weldedor.saga.core.outbox.TransactionalMessagingManager;
import weldedor.saga.core.outbox.mapper.KafkaMetadataMapper;
import weldedor.saga.core.outbox.relay.KafkaMessageRelay;
import weldedor.saga.core.outbox.repository.JdbcTemplateOutboxRepository;
import weldedor.saga.core.saga.SagaHandler;
import weldedor.saga.core.saga.handler.SagaEventHandler;
import weldedor.saga.core.saga.handler.SagaEventPublisher;
import weldedor.saga.core.saga.repository.JdbcTemplateCorrelationRepository;
import weldedor.saga.core.saga.repository.JdbcTemplateSagaRepository;

import java.lang.reflect.Method;
import java.time.Duration;

import javax.sql.DataSource;

import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceTransactionManagerAutoConfiguration;
import org.springframework.boot.autoconfigure.kafka.KafkaAutoConfiguration;
import org.springframework.boot.autoconfigure.transaction.TransactionAutoConfiguration;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.kafka.core.ConsumerFactory;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.core.ProducerFactory;
import org.springframework.kafka.listener.ConcurrentMessageListenerContainer;
import org.springframework.kafka.listener.ContainerProperties;
import org.springframework.util.ReflectionUtils;

/**
 * Creates the library's classes from Boot's DataSource, transaction manager and Kafka factories
 * and joins them. Settings are read under devon.msa.
 */
@AutoConfiguration(after = { DataSourceAutoConfiguration.class, DataSourceTransactionManagerAutoConfiguration.class,
		TransactionAutoConfiguration.class, KafkaAutoConfiguration.class })
public class SagaAutoConfiguration {

	// One registrar per context: the post-processor writes endpoints into it, and
	// KafkaMessageHandler and KafkaListenerExecutor receive this same instance.
	@Bean
	public MessageListenerEndpointRegistrar messageListenerEndpointRegistrar() {
		return new MessageListenerEndpointRegistrar();
	}

	// Shared by the post-processor, which fills it, and the replying template, which receives it.
	@Bean
	public ReceiveEndpointRegistrar receiveEndpointRegistrar() {
		return new ReceiveEndpointRegistrar();
	}

	/**
	 * Registers each @MessageListener method once per topic and each @ReplyMessageListener method
	 * for its topic.
	 */
	@Bean
	public static BeanPostProcessor listenerMethodRegistration(ObjectProvider<MessageListenerEndpointRegistrar> listenerRegistrar,
			ObjectProvider<ReceiveEndpointRegistrar> receiveRegistrar) {
		// Declared static so Spring can create this post-processor without first instantiating the
		// configuration class. The registrars come through ObjectProvider and are fetched only
		// when a bean is processed, which keeps them out of the early post-processor phase.
		return new BeanPostProcessor() {
			@Override
			public Object postProcessAfterInitialization(Object bean, String beanName) {
				// AopUtils.getTargetClass looks past a proxy to the class that carries the
				// annotations, and getUniqueDeclaredMethods also covers superclass methods while
				// skipping overridden copies. The endpoint still stores the bean as given, proxy
				// or not.
				for (Method method : ReflectionUtils.getUniqueDeclaredMethods(AopUtils.getTargetClass(bean))) {
					MessageListener listener = method.getAnnotation(MessageListener.class);
					if (listener != null) {
						// A method with topics = { "a", "b" } yields two endpoint objects wrapping
						// the same bean and method. The registrar refuses a second endpoint for a
						// topic that is already taken (see IdAndRegistrarTest), so two listener
						// methods on one topic make startup fail.
						for (String topic : listener.topics()) {
							listenerRegistrar.getObject().registerEndpoint(new MethodMessageListenerEndpoint(bean, method), topic);
						}
					}
					ReplyMessageListener reply = method.getAnnotation(ReplyMessageListener.class);
					if (reply != null) {
						// The reply registrar also refuses a repeated topic, so each reply topic
						// can have only one @ReplyMessageListener method.
						receiveRegistrar.getObject().registerEndpoint(new MethodReceiveEndpoint(bean, method, reply.topic()));
					}
				}
				// The bean is returned unchanged; registration only records it.
				return bean;
			}
		};
	}

	@Bean
	public KafkaMetadataMapper kafkaMetadataMapper() {
		return new KafkaMetadataMapper();
	}

	// The outbox, message, saga and correlation repositories all run on the same DataSource.
	@Bean
	public JdbcTemplateOutboxRepository outboxRepository(DataSource dataSource) {
		return new JdbcTemplateOutboxRepository(dataSource);
	}

	@Bean
	public DefaultMessageRepository messageRepository(DataSource dataSource) {
		return new DefaultMessageRepository(dataSource);
	}

	@Bean
	public SqlTableBasedDuplicateMessageDetector duplicateMessageDetector(DefaultMessageRepository messageRepository) {
		return new SqlTableBasedDuplicateMessageDetector(messageRepository);
	}

	@Bean
	public JdbcTemplateSagaRepository sagaRepository(DataSource dataSource) {
		return new JdbcTemplateSagaRepository(dataSource);
	}

	@Bean
	public JdbcTemplateCorrelationRepository correlationRepository(DataSource dataSource) {
		return new JdbcTemplateCorrelationRepository(dataSource);
	}

	/**
	 * Replies are read on the reply topics in a consumer group of their own.
	 */
	@Bean
	public RegisterFutureReplyingKafkaTemplate<String, Object, Object> registerFutureReplyingKafkaTemplate(
			ProducerFactory<String, Object> producerFactory, ConsumerFactory<String, Object> consumerFactory,
			@Value("${devon.msa.reply.topics:${spring.application.name}.reply}") String[] replyTopics,
			@Value("${spring.application.name}") String applicationName, SagaHandler sagaHandler,
			JdbcTemplateSagaRepository sagaRepository, ReceiveEndpointRegistrar receiveEndpointRegistrar) {
		// replyTopics binds a comma-separated property to a String[]. With no property set and
		// spring.application.name=orders, the container listens on "orders.reply" in group
		// "orders.reply", a group apart from the application's normal consumers.
		ContainerProperties containerProperties = new ContainerProperties(replyTopics);
		containerProperties.setGroupId(applicationName + ".reply");
		// The reply container is built here from the same consumer factory the listeners use, and
		// only the template owns it.
		return new RegisterFutureReplyingKafkaTemplate<>(producerFactory,
				new ConcurrentMessageListenerContainer<>(consumerFactory, containerProperties), sagaHandler, sagaRepository,
				receiveEndpointRegistrar);
	}

	@Bean
	public KafkaMessageRelay kafkaMessageRelay(KafkaMetadataMapper metadataMapper,
			RegisterFutureReplyingKafkaTemplate<String, Object, Object> replyKafkaTemplate,
			@Qualifier("kafkaTemplate") KafkaTemplate<String, Object> kafkaTemplate,
			@Value("${devon.msa.reply.timeout:10s}") Duration replyTimeout) {
		// kafkaTemplate is picked by the name "kafkaTemplate" because the replying template is
		// also a KafkaTemplate and would otherwise make autowiring by type ambiguous.
		KafkaMessageRelay relay = new KafkaMessageRelay(metadataMapper, replyKafkaTemplate, kafkaTemplate);
		// Duration binding accepts forms such as "10s" or "500ms"; the default is ten seconds.
		relay.setReplyTimeout(replyTimeout);
		return relay;
	}

	@Bean
	public TransactionalMessagingManager transactionalMessagingManager(JdbcTemplateOutboxRepository outboxRepository,
			KafkaMessageRelay messageRelay, ApplicationEventPublisher applicationEventPublisher) {
		return new TransactionalMessagingManager(outboxRepository, messageRelay, applicationEventPublisher);
	}

	@Bean
	public OutboxPollingWorker outboxPollingWorker(TransactionalMessagingManager transactionalMessagingManager,
			@Value("${devon.msa.outbox.polling.enabled:false}") boolean enabled,
			@Value("${devon.msa.outbox.polling.interval:1000}") long interval) {
		// Polling is off unless devon.msa.outbox.polling.enabled=true; the interval is passed on
		// as a raw long with a default of 1000.
		return new OutboxPollingWorker(transactionalMessagingManager, enabled, interval);
	}

	@Bean
	public SagaHandler sagaHandler(@Value("${devon.msa.semantic-lock.enabled:false}") boolean useSemanticLock) {
		// Semantic locking is off by default; SemanticLockException belongs to the case where it
		// is on.
		SagaHandler sagaHandler = new SagaHandler();
		sagaHandler.setUseSemanticLock(useSemanticLock);
		return sagaHandler;
	}

	@Bean
	public SagaEventPublisher sagaEventPublisher(JdbcTemplateSagaRepository sagaRepository, SagaHandler sagaHandler,
			TransactionalMessagingManager transactionalMessagingManager) {
		// Saga messages and non-saga messages (MessageEventPublisher below) go through this same
		// TransactionalMessagingManager, and therefore through one outbox.
		return new SagaEventPublisher(sagaRepository, sagaHandler, transactionalMessagingManager);
	}

	@Bean
	public SagaEventHandler sagaEventHandler(SagaEventPublisher sagaEventPublisher) {
		return new SagaEventHandler(sagaEventPublisher);
	}

	@Bean
	public MessageEventPublisher messageEventPublisher(TransactionalMessagingManager transactionalMessagingManager,
			JdbcTemplateCorrelationRepository correlationRepository) {
		return new MessageEventPublisher(transactionalMessagingManager, correlationRepository);
	}

	@Bean
	public SimpleEventHandler simpleEventHandler(MessageEventPublisher messageEventPublisher) {
		return new SimpleEventHandler(messageEventPublisher);
	}

	@Bean
	public KafkaMessageHandler kafkaMessageHandler(MessageListenerEndpointRegistrar endpointRegistrar,
			TransactionalMessagingManager transactionalMessagingManager,
			SqlTableBasedDuplicateMessageDetector duplicateMessageDetector,
			@Qualifier("kafkaTemplate") KafkaTemplate<String, Object> kafkaTemplate) {
		// The handler and the executor below get the same listener registrar instance that the
		// post-processor fills.
		return new KafkaMessageHandler(endpointRegistrar, transactionalMessagingManager, duplicateMessageDetector, kafkaTemplate);
	}

	@Bean
	public KafkaListenerExecutor kafkaListenerExecutor(ConsumerFactory<String, Object> consumerFactory,
			KafkaMessageHandler messageHandler, MessageListenerEndpointRegistrar endpointRegistrar,
			KafkaMetadataMapper metadataMapper) {
		// The executor takes the same consumer factory as the reply container, but builds its own
		// consumers with it.
		return new KafkaListenerExecutor(consumerFactory, messageHandler, endpointRegistrar, metadataMapper);
	}
}
