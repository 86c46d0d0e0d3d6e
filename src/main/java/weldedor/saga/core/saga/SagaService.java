package weldedor.saga.core.saga;

import weldedor.saga.core.event.CommandEvent;
import weldedor.saga.core.event.Event;
import weldedor.saga.core.exception.SemanticLockException;
import weldedor.saga.core.saga.handler.SagaEventHandler;
import weldedor.saga.core.saga.object.SagaObject;
import weldedor.saga.core.saga.repository.SagaRepository;
import weldedor.saga.core.saga.repository.entity.SemanticEntity;
import weldedor.saga.core.saga.semantic.SemanticLockUtil;
import weldedor.saga.core.saga.threadLocal.SagaInstanceParameterContext;

import devonframe.exception.DevonException;
import devonframe.util.NullUtil;

import java.time.Duration;
import java.util.List;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.transaction.TransactionManager;

/**
 * SagaService Class
 *
 * <p>Saga 서비스 클래스이다. 해당 클래스를 사용하기 위해서는 SagaHandler 를 거쳐 등록해야 사용할 수 있다.</p>
 *
 * <p>
 * 사용을 위해선 해당 클래스를 상속받아 사용할 수 있다.<br>
 * 또한 해당 클래스의 생성자에는 반드시 SagaInstanceFactory 가 들어가야 한다.
 * 즉, 아래의 상속클래스를 생성할 경우 기본 생성자는 지양해야 한다.
 * </p>
 *
 *
 * <pre>Example.&lt;SagaObject&gt;
 *
 * public class StartSagaService extends SagaBuilder{
 *
 * public SagaInstance buildWorkflow(SagaObject sagaObject) {
 * ...process implements
 * }
 *
 * }
 *
 * public void TestSaga() {
 *     ExampleSagaService.startSaga(sagaObject)
 * }</pre>
 *
 *  @param <SObject> 해당 클래스에서 사용할 객체 (인터페이스는 SagaObject 가 구현돼야 한다.)
 */
public class SagaService<SObject extends SagaObject> implements InitializingBean , BeanFactoryAware, BeanNameAware,ApplicationEventPublisherAware
{
	/**
	 * 빈(Bean) 팩토리
	 */
	private BeanFactory beanFactory;
	/**
	 * SagaHandler 클래스.
	 */
	private SagaHandler sagaHandler;
	/**
	 * SagaEventHandler 클래스
	 */
	private SagaEventHandler sagaEventHandler;
	/**
	 * SagaInstance 클래스
	 */
	private SagaInstance<SObject> sagaInstance;
	/**
	 * 빈(Bean) 네임
	 */
	private String beanName;

	/**
	 * Saga 작업 정의 팩토리 클래스
	 */
	protected SagaInstanceFactory<?, SObject> sagaInstanceFactory;

	/**
	 * Taken from the bean factory at the end of afterPropertiesSet, so it is null until
	 * initialization finishes.
	 */
	protected SagaRepository sagaRepository;
	private ApplicationEventPublisher applicationEventPublisher;

	/**
	 * Semantic Lock Timeout 값입니다.
	 */
	@Value("${devon.msa.semantic-lock.timeout:#{T(java.time.Duration).ofMinutes(1)}}")
	private Duration semanticLockTimeOut = Duration.ofMinutes(1);



	/**
	 * 해당 Saga를 유기적으로 사용하는 SagaService 객체를 생성합니다.<br>
	 *
	 * 전달인자 설명<br>
	 * sagaInstanceFactory : Saga의 작업 정의(Object, Process, Event)를 제공하는 팩토리 객체<br>
     * sagaInstanceFactory 객체를 기반으로 SagaService, SagaInstance, SagaWorkflow 클래스 생성<br>
	 * <br>
	 *
	 * @param sagaInstanceFactory SagaInstanceFactory 객체
	 */
	public SagaService(SagaInstanceFactory sagaInstanceFactory)
	{
		// The raw factory type is accepted as given; its generic type is not checked here.
		this.sagaInstanceFactory = sagaInstanceFactory;
	}


	/**
	 * 해당 bean name을 지정합니다.
	 *
	 * @param beanName 지정할 bean name
	 */
	public void setBeanName(String beanName)
	{
		this.beanName = beanName;
	}

	/**
	 * SagaInstanceFactory를 설정합니다.
	 * 해당 메소드는 sagaInstanceFactory 설정을 누락한 경우 SagaInstanceFactory를 등록합니다.
	 * (통상 생성자를 사용하여 sagaInstanceFactory를 설정합니다.)
	 * @param sagaInstanceFactory SagaInstanceFactory 객체
	 */
	public void setSagaInstance(SagaInstanceFactory<?, SObject> sagaInstanceFactory)
	{
		this.sagaInstanceFactory = sagaInstanceFactory;
	}

	/**
	 * ApplicationEventPublisher를 설정합니다.
	 * @param applicationEventPublisher
	 */
	@Override
	public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
		this.applicationEventPublisher = applicationEventPublisher;
	}

	/**
	 * 빈(Bean) 주입 이후 수행되는 메서드
	 *
	 * sagaInstanceFactory 객체를 기반으로 SagaService, SagaInstance, SagaWorkflow 클래스 생성<br>
	 * sagaInstance 객체로 부터 작업 프로세스와 매핑할 이벤트를 설정받음<br>
	 * sagaHandler 객체에 SagaService 정보를 추가한다.<br>
	 *
	 * @throws Exception
	 */
	@Override
	public void afterPropertiesSet() throws Exception
	{
		// Fails fast during bean initialization, so a service built without a factory never
		// registers with the SagaHandler and never reaches startSaga with a null instance.
		if ( this.sagaInstanceFactory == null )
			throw new DevonException("SagaInstanceFactory in " + this.getClass().getName() + " should be set.");

		// 1) 빈들을 가져옵니다.
		this.sagaEventHandler = beanFactory.getBean(SagaEventHandler.class);
		// Both handlers must exist before getObject(this) runs, since the instance is built with
		// this service and then wired with the event handler below.
		this.sagaHandler = beanFactory.getBean(SagaHandler.class);

		// 2) 지정된 sagaInstanceFactory를 기반으로 sagaInstance를 생성합니다.
		this.sagaInstance = sagaInstanceFactory.getObject(this);

		// 3) Saga의 트랜스액션 매니저를 설정합니다.
		TransactionManager transactionManager = beanFactory.getBean(TransactionManager.class);
		// The transaction manager, event handler and publisher are set only after the instance
		// exists; afterPropertiesSet runs after the Aware setters, so the publisher is already
		// injected here.
		this.sagaInstance.setTransactionManager(transactionManager);
		this.sagaInstance.setSagaEventHandler(this.sagaEventHandler);
		this.sagaInstance.setApplicationEventPublisher(this.applicationEventPublisher);

		// 4) SagaParameter없이 delegate를 실행할 경우 기존의 등록된 sagaParameterKey 정보를 삭제합니다.
		SagaInstanceParameterContext.sagaInstanceParameterKey.remove();

		// 5) sagaHandler로 서비스를 등록합니다.
		this.sagaHandler.addSagaService(beanName, this);

		// The repository is looked up after registration, so a startSaga call made while the
		// service is being registered would see a null repository if the semantic lock is enabled.
		this.sagaRepository = beanFactory.getBean(SagaRepository.class);
	}

	/**
	 * 이벤트 데이터를 보냅니다. 단, 얘는 요청만 담당하기 때문에 보내기만 합니다.
	 *
	 * @param data 보내질 이벤트 데이터
	 * @param exchangeName 이벤트 발행 교환명
	 */
	protected void send(Event data, String exchangeName)
	{
		this.sagaEventHandler.send(data, exchangeName, false);
	}

	/**
	 * CommandEvent 커맨드 이벤트를 보내고 응답을 받습니다.
	 *
	 * @param commandEvent 이벤트데이터
	 * @param exchangeName 송신교환명
	 * @param replyExchangeName 수신교환명
	 */
	protected void sendAndReceive(CommandEvent commandEvent, String exchangeName, String replyExchangeName)
	{
		this.sagaEventHandler.sendAndReceive(commandEvent, exchangeName, replyExchangeName, false);
	}

	/**
	 * 현재 처리중인 Saga의 상태를 반환합니다
	 * @return 현재 Saga의 상태
	 */
	protected WorkflowStatus getCurrentStatus()
	{
		// Depends on the thread-local key set by startSaga on this same thread; on another thread
		// the key is null and the handler lookup receives null.
		String sagaParameterKey = SagaInstanceParameterContext.sagaInstanceParameterKey.get();
		return this.sagaHandler.getSagaInstanceParameter(sagaParameterKey).getWorkflowStatus();
	}

	/**
	 * Saga를 구성하는 작업의 흐름을 시작합니다.
	 *
	 * @param sagaObject
	 */
	public void startSaga(SObject sagaObject) {

		// 1) 쓰레드 로컬 변수를 삭제합니다.
		SagaInstanceParameterContext.sagaInstanceParameterKey.remove();

		// Null only when afterPropertiesSet has not run, as when the class is created outside the
		// Spring container.
		if ( this.sagaInstance == null )
			throw new DevonException("SagaInstance should be set by SagaInstanceFactory");


		// 2) Saga Parameter를 생성합니다.
		// 2-1) 시멘틱 락을 사용하는 경우, 같은 SagaObject로 진행중인 Saga가 있는지 확인합니다.
		if(this.sagaHandler.isUseSemanticLock()) {
			// The lock query builds a lock object from the saga object with PENDING status, so any
			// matching PENDING saga rejects the new start.
			List<SemanticEntity> semanticResultList = sagaRepository.selectSagaParameterForSemanticLock(
					SemanticLockUtil.makeSemanticLockObject(sagaObject, WorkflowStatus.PENDING ,null));
			// A null result and an empty result both mean no saga is running, and the start
			// continues.
			if(semanticResultList != null && semanticResultList.size() != 0) {
				throw new SemanticLockException("The id value of the corresponding SagaObject is operating Saga. Please try again next time.");
			}
		}

		// 2-2) SagaInstanceParameter를 생성
		SagaInstanceParameter<SObject> parameter = new SagaInstanceParameter<SObject>(
				this.sagaInstance.getStepSize());
		// 2-3) SagaInstanceParameter에 sagaObject 객체와 서비스 bean 명을 설정.
		parameter.setSagaObject(sagaObject);
		// The bean name recorded here is the name under which afterPropertiesSet registered this
		// service, so later messages can find the service from the parameter.
		parameter.setServiceBeanName(this.beanName);
		// 2-4) SagaHandler에 SagaInstanceParameter를 등록
		String key = this.sagaHandler.addSagaParameter(parameter);
		// 2-5) 쓰레드 로컬 변수로 SagaInstanceParameter의 키를 설정
		SagaInstanceParameterContext.sagaInstanceParameterKey.set(key);
		// 2-6) SagaInstance를 실행. (Saga 작업 시작)
		this.sagaInstance.start(parameter);
	}


	/**
	 * 작업의 정보를 알 수 있는 SagaInstance 객체를 반환
	 * @return SagaInstance 객체
	 */
	public SagaInstance<SObject> getSagaInstance()
	{
		return this.sagaInstance;
	}

	/**
	 * 빈(Bean) 팩토리 설정
	 * @param beanFactory
	 */
	@Override
	public void setBeanFactory(BeanFactory beanFactory) {

		this.beanFactory = beanFactory;
	}



	/**
	 * 각 작업의 Step Function에서 현재 처리중인 Saga에 대한 정보를 반환<br>
	 * <br>
	 * <b>※ 주 사용처 : Step Function</b><br>
	 * <br>
	 *
	 * @return 현재 처리중인 Saga 객체
	 */
	protected SObject getSagaObject() {
		String sagaInstanceParameterKey = SagaInstanceParameterContext.sagaInstanceParameterKey.get();
		// Returns null outside a running saga, or after startSaga cleared the key, instead of
		// failing the handler lookup.
		if ( NullUtil.isNone(sagaInstanceParameterKey) )
			return null;

		// The unchecked cast assumes the parameter under this key was created by this service's
		// startSaga with an SObject.
		return (SObject)this.sagaHandler.getSagaInstanceParameter(sagaInstanceParameterKey).getSagaObject();


	}
}
