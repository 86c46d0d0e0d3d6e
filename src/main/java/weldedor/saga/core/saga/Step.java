package weldedor.saga.core.saga;

import weldedor.saga.core.event.Event;
import weldedor.saga.core.saga.builder.SagaStage;
import weldedor.saga.core.saga.builder.WorkflowBuilder;
import weldedor.saga.core.saga.handler.SagaEventHandler;
import weldedor.saga.core.saga.object.SagaObject;
import weldedor.saga.core.saga.step.AbstractWorkflowStep;
import weldedor.saga.core.saga.step.LocalWorkflowStep;
import weldedor.saga.core.saga.step.ProcessWorkflowStep;
import weldedor.saga.core.util.lamda.NameAwareConsumer;
import weldedor.saga.core.util.lamda.NameAwareFunction;

import devonframe.exception.DevonException;

import java.util.List;

import org.springframework.transaction.TransactionManager;

/**
 *
 * Saga 각 작업단위 Step 클래스
 *
 * @param <SObject> 해당 클래스에서 사용할 객체 (인터페이스는 SagaObject 가 구현돼야 한다.)
 */
public class Step<SObject extends SagaObject>
{
    /**
     * 작업 타입을 담는 객체 - LOCAL , PROCESS
     */
    private ConsumerType consumerType;

    /**
     * 현재의 스텝이 실행되는 처리 방식을 지정.
     */
    private SagaStage sagaStage;

    /**
     * Saga 각 작업 단위의 객체
     */
    private AbstractWorkflowStep<SObject> workflowStep;


    /**
     * 작업 단위를 설정하는 빌터 객체
     */
    private WorkflowBuilder<SObject> workflowBuilder;

    /**
     * Step 클래스의 생성자
     *
     * @param workflowBuilder 해당 Saga 작업 단위를 설정하는 빌더
     */
    public Step( WorkflowBuilder<SObject> workflowBuilder)
    {
        this.workflowBuilder = workflowBuilder;
    }

    /**
     * Stage 를 지정할 수 있는 Step 의 생성자
     *
     * @param workflowBuilder 작업 단위
     * @param stage Saga 적용 프로세스
     */
    public Step( WorkflowBuilder<SObject> workflowBuilder, SagaStage stage)
    {
        this.workflowBuilder = workflowBuilder;
        this.sagaStage = stage;
    }

    public void setTransactionManager(TransactionManager tm) {
        // Requires local() or process() to have been called first; otherwise workflowStep is null.
        this.workflowStep.setTransactionManager(tm);
    }

    /**
     * 1) Local
     *
     * 로컬 작업 단위 객체를 생성하는 메서드
     *
     * @param localConsumer 로컬 작업 단위를 설정하는 Consumer 객체
     * @return LocalWorkflowStep 객체 (하나의 로컬작업 단위 객체)
     */
    public LocalWorkflowStep<SObject> local( NameAwareConsumer<SObject> localConsumer) {
        // A Step holds one unit of work, so a second local() or process() call on the same Step is
        // rejected.
        if (this.workflowStep != null)
            throw new DevonException("Step is already defined.");
        
        // consumerType is set together with workflowStep, so getConsumerType reflects the kind of
        // the step that was created.
        consumerType = ConsumerType.LOCAL;
        this.workflowStep = new LocalWorkflowStep<SObject>(this);


        ((LocalWorkflowStep<SObject>)this.workflowStep).local(localConsumer);
        // The returned step goes on with the fluent chain for this unit, and it keeps this Step as
        // its owner.
        return (LocalWorkflowStep<SObject>)this.workflowStep;
    }


    /**
     * 2) Process
     *
     * 밖에서 작업을 처리하는 작업 단위 객체를 생성하는 메서드
     *
     * @param processFunction 작업을 처리하는 객체
     * @return ProcessWorkflowStep 객체 (하나의 밖에서 작업을 처리하는 객체)
     */
    public ProcessWorkflowStep<SObject> process( NameAwareFunction<SObject, Event> processFunction) {
        if (this.workflowStep != null)
            throw new DevonException("Step is already defined.");

        consumerType = ConsumerType.PROCESS;
        this.workflowStep = new ProcessWorkflowStep<SObject>(this);

        ((ProcessWorkflowStep<SObject>)this.workflowStep).process(processFunction);
        return (ProcessWorkflowStep<SObject>)this.workflowStep;
    }

    /**
     * 3) 추가 Saga 작업 단위를 설정하기 위한 메서드
     *
     * @return Saga 작업 단위
     */
    public Step<SObject> doStep() {
        // Hands control back to the builder, so the next unit is created there and not inside this
        // Step.
        return this.workflowBuilder.doStep();
    }
    
    /** 
	  * 3) 추가 Saga 작업 단위를 설정하기 위한 메서드
	  *
	  * @param stage Step에 대한 Saga 프로세스 적용 단계
	  * @return Saga 작업 단위
	  */
	public Step<SObject> doStep(SagaStage stage) {
        return this.workflowBuilder.doStep(stage);
    }
	

    /**
     * Step 빌터를 사용한 SagaInstance 객체를 설정하기 위한 메서드
     *
     * @return 해당 작업 단위의 정보들을
     * 가지고 있는 SagaInstance 객체 ( Saga )
     */
    public SagaInstance<SObject> build() {
        return this.workflowBuilder.build();
    }


    /**
     * Step 에서 처리하는 작업단위 (LOCAL , PROCESS) 를 반환하는 메서드
     *
     * @return Step 에서 작업하는 작업단위의 유형
     */
    public ConsumerType getConsumerType() {
        return this.consumerType;
    }


    /**
     * 해당 작업단위에 대해 작업을 수행하는 메서드
     *
     * @param parameter Saga 작업 수행에 대한 객체 ( 상태 관리 )
     * @param eventHandler Saga 이벤트를 처리하는 핸들러 객체
     */
    public void doProcess(SagaInstanceParameter<SObject> parameter , SagaEventHandler eventHandler) {

        // When neither local() nor process() was called, this does nothing and no error is raised.
        if (this.workflowStep instanceof ProcessWorkflowStep)
            ((ProcessWorkflowStep<SObject>)this.workflowStep).doProcess(parameter, eventHandler);

        else if(this.workflowStep instanceof LocalWorkflowStep)
            ((LocalWorkflowStep<SObject>)this.workflowStep).doProcess(parameter);
    }

    /**
     * 해당 작업단위에 대해 이벤트를 처리하는 메서드
     *
     * @param event 이벤트 객체
     * @param parameter Saga 작업 수행에 대한 객체 ( 상태 관리 )
     */
    public <T> void doReplyOnEvent(T event , SagaInstanceParameter<SObject> parameter){
        // Only process steps wait for replies; a step with no definition ignores the event with no
        // error.
        if (this.workflowStep instanceof ProcessWorkflowStep)
            ((ProcessWorkflowStep<SObject>)this.workflowStep).doReplyOnEvent( event , parameter);

        else if (this.workflowStep instanceof LocalWorkflowStep)
            throw new DevonException("Cannot execute doReceive in local step.");
    }

    /**
     * 해당 작업단위에 대해 발생한 예외를 처리하는 메서드
     *
     * @param exception 발생한 예외를 처리할 Exception 객체
     * @param parameter Saga 작업 수행에 대한 객체 ( 상태 관리 )
     * @param <T> 예외 객체의 타입
     */
    public <T> void doExceptionHandle(T exception, SagaInstanceParameter<SObject> parameter){
        // A step with no definition ignores the exception with no error; a local step throws.
        if(this.workflowStep instanceof ProcessWorkflowStep)
            ((ProcessWorkflowStep<SObject>) this.workflowStep).doExceptionHandle(exception, parameter);

        else if (this.workflowStep instanceof LocalWorkflowStep)
            throw new DevonException("Cannot execute doExceptionHandle in local step.");
    }

    /**
     * 해당 작업단위에 대해 롤백하는 메서드
     *
     * @param parameter Saga 작업 수행에 대한 객체 ( 상태 관리 )
     */
    public void doRevert(SagaInstanceParameter<SObject> parameter){
        // Unlike the dispatch methods, this assumes a definition exists; an undefined step throws
        // a NullPointerException.
        this.workflowStep.doRevert(parameter);
    }


    /**
     * 현재 Step에 지정된 Saga 프로세스 현재 단계를 반환한다.
     *
     * @return 현재 Step에 지정된 Saga 프로세스 현재 단계
     */
    public SagaStage getSagaStage() {
        return this.sagaStage;
    }

    /**
     * 현재 Step에 Saga 프로세스 단계를 지정한다.
     *
     * @param sagaStage 지정할 Saga 프로세스 단계
     */
    public void setSagaStage(SagaStage sagaStage) {
        this.sagaStage = sagaStage;
    }


    /**
     * ProcessWorkflowStep 에서 수신할 이벤트 목록을 반환하는 메서드
     *
     * @return 이벤트 목록
     */
    public List<String> getAcceptableEventTypes(){
        // Message listeners call this for the current step, so a reply routed to a local step ends
        // in an exception.
        if (this.workflowStep instanceof ProcessWorkflowStep)
            return ((ProcessWorkflowStep<SObject>) this.workflowStep).getAcceptableEventTypes();
        else
            throw  new DevonException("Cannot execute receiveOnEvent in local step.");
    }

    /**
     * ProcessWorkflowStep 에서 수신할 예외 목록을 반환하는 메서드
     *
     * @return 예외 목록
     */
    public List<String> getAcceptableExceptionTypes(){
        if (this.workflowStep instanceof ProcessWorkflowStep)
            return ((ProcessWorkflowStep<SObject>) this.workflowStep).getAcceptableExceptionTypes();
        else
            throw new DevonException("Cannot execute receiveOnExceptions in local step.");
    }


    /**
     * 현재 예외 타입이 수신할 수 있는 예외 목록에 있는지 확인하는 메서드
     *
     * @param exceptionType 예외 타입
     * @return 수신할 수 있는(있는지에 대한 여부)
     */
    public boolean isAcceptableExceptionType(Class<?> exceptionType)
    {
        // Also throws when the step has no definition, because null is not a ProcessWorkflowStep.
        if (this.workflowStep instanceof ProcessWorkflowStep)
            return ((ProcessWorkflowStep<SObject>) this.workflowStep).isAcceptableExceptionType(exceptionType);
        else
            throw new DevonException("Cannot execute receiveOnExceptions in local step.");

    }


}
