package weldedor.saga.core.saga;

import weldedor.saga.core.saga.builder.SagaLevel;
import weldedor.saga.core.saga.builder.SagaStage;
import weldedor.saga.core.saga.handler.SagaEventHandler;
import weldedor.saga.core.saga.object.SagaObject;

import devonframe.exception.DevonException;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.TransactionManager;

/**
 *
 * Saga Workflow Class
 *
 * 이 클래스는 실제 Saga 각 작업단위의 수행을 시작하는 클래스입니다.
 *
 * @param <SObject> 해당 클래스에서 사용할 객체 (인터페이스는 SagaObject 가 구현돼야 한다.)
 */
public class SagaWorkflow<SObject extends SagaObject>
{
    /**
     * 로거
     */
    private final static Logger logger = LoggerFactory.getLogger(SagaWorkflow.class);

    /**
     * Saga 작업 단위의 목록
     */
    private List<Step<SObject>> workflowSteps = new ArrayList<>();


    /**
     * Saga Level
     */
    private SagaLevel sagaLevel = SagaLevel.PART_SAGA;

    /**
     * SagaWorkflow 생성자
     */
    public SagaWorkflow() {
    }

    /**
     * SagaLevel을 지정할 수 있는 SagaWorkflow 생성자
     *
     * @param sagaLevel
     */
    public SagaWorkflow(SagaLevel sagaLevel) {
        this.sagaLevel = sagaLevel;
    }

    /**
     * 각 Step에 TransactionManager를 부여한다.
     *
     * @param tm
     */
    public void initTransactionManaterToSteps(TransactionManager tm) {
        // Each step gets the same manager, so the order of the parallel stream does not matter; a
        // step with no local or process definition fails here because its workflowStep is null.
        this.workflowSteps.stream().parallel().forEach((step) -> {
            step.setTransactionManager(tm);
        });
    }


    /**
     * 해당 작업에 설정된 모든 Saga 각 작업단위의 목록을 반환한다.
     *
     * @return Saga 각 작업단위의 목록
     */
    public List<Step<SObject>> getSteps()
    {
        return this.workflowSteps;
    }

    /**
     * Saga 각 작업 단위의 크기를 반환
     *
     * @return Saga 각 작업 단위의 크기
     */
    public int getStepSize()
    {
        return this.workflowSteps.size();
    }


    /**
     * 해당 작업 정보(Parameter) 초기화 (인덱스 : 0)
     *
     * @param parameter Saga 작업 정보
     */
    public void startStep(SagaInstanceParameter<SObject> parameter)
    {
        parameter.setCurrentStepIndex(0);
    }

    /**
     * Saga 각 작업 단위를 추가한다.
     *
     * @param step Saga 각 작업 단위
     */
    public void addStep(Step<SObject> step)
    {
    	// Under ALL_SAGA every step belongs to one saga, so boundary stages are rejected, and a
    	// missing stage (null) becomes SAGA.
    	if(this.sagaLevel == SagaLevel.ALL_SAGA) {
    		if(step.getSagaStage() == SagaStage.NOTSAGA || step.getSagaStage() == SagaStage.START
    				|| step.getSagaStage() == SagaStage.END) {
    			// The name() call also runs for a null stage, but a null stage never reaches this
    			// branch because the first condition fails.
    			String errorMsg = "Saga stage[" + step.getSagaStage().name() + "] is denied, because SagaLevel is ALL_SAGA."
    					+ " To apply only partitial saga, please change SagaLevel to PART_SAGA(default is PART_SAGA)";
    			logger.error(errorMsg);
    			throw new DevonException(errorMsg);
    		} else if(step.getSagaStage() == SagaStage.SAGA) {
    			logger.warn("No need to set SagaStage.SAGA when SagaLevel is ALL_SAGA");
    		} else {
    			step.setSagaStage(SagaStage.SAGA);
    		}
    	} else {
            // Under PART_SAGA an explicit stage is kept as given; only a null stage is derived
            // from the previous step.
            step.setSagaStage(resetSagaStage(step.getSagaStage()));
    	}

        this.workflowSteps.add(step);
    }

    /**
     * Saga Stage 설정 값이 입력되지 않은 경우, Stage를 세팅해 줍니다.
     * @param stage
     * @return
     */
    private SagaStage resetSagaStage(SagaStage stage) {
        if(stage == null) {
            if(this.workflowSteps.isEmpty()){
                stage = SagaStage.NOTSAGA;
            } else {
                // An unset step that follows START or SAGA continues that saga; after NOTSAGA or
                // END it stays outside. Example: START, null, END, null gives START, SAGA, END,
                // NOTSAGA.
                SagaStage lastStage = workflowSteps.get(getStepSize() - 1).getSagaStage();
                if(!(lastStage == SagaStage.START) && !(lastStage == SagaStage.SAGA)){
                    stage = SagaStage.NOTSAGA;
                } else {
                    stage = SagaStage.SAGA;
                }
            }
        }
        return stage;
    }

    /**
     * index 에 해낭하는 작업 단위 객체를 반환
     *
     * @param stepIndex 작업 단위의 인덱스
     * @return index 번째의 작업 단위 객체
     */
    public Step<SObject> getStep(int stepIndex)
    {
        return this.workflowSteps.get(stepIndex);
    }


    /**
     * 현재 작업 단위에 대한 Saga Step을 실행한다.<br>
     * <br>
     * <b>※ 주 사용처 : 메시지 리스너</b><br>
     * <br>
     *
     * @param parameter Saga 작업 단위 객체
     * @param eventHandler Saga 이벤트 핸들러 객체
     * @return WorkflowStepStatus 작업 현재 진행 상태
     */
    public WorkflowStepStatus doExecute(SagaInstanceParameter<SObject> parameter, SagaEventHandler eventHandler)
    {
    	try {
	        // Any exception from the step is caught here, so the caller only sees the returned
	        // step status.
	        this.workflowSteps.get(parameter.getCurrentStepIndex()).doProcess(parameter, eventHandler);
    	} catch(Exception ex) {
            logger.error("Failed to run Saga. Saga Status will be updated to Failed." , ex);
        	// The failed step is marked and excluded from compensation, because its own work threw
        	// before finishing.
        	parameter.setWorkflowStepStatus(parameter.getCurrentStepIndex(), WorkflowStepStatus.FAILED);
            parameter.setWorkflowStatus(WorkflowStatus.FAILED);
    		// Compensation begins at the previous step, as skipCurrentRevert is true.
    		doRevert(parameter , true);
    	}
        return parameter.getWorkflowStepStatus();
    }

    /**
     * 현재 작업 단위에 대한 SagaStep의 이벤트를 처리<br>
     * <br>
     * <b>※ 주 사용처 : 메시지 리스너</b><br>
     * <br>
     *
     * @param event 이벤트 객체
     * @param parameter 현재 Saga 작업 단위의 객체
     */
    public <T> void doReceive(T event, SagaInstanceParameter<SObject> parameter){
        this.workflowSteps.get(parameter.getCurrentStepIndex()).doReplyOnEvent(event , parameter);
    }

    /**
     * 현재 작업 단위에 대한 SagaStep 에서 보상 트랙잭션(Revert) 을 실행한다.<br>
     * <br>
     * <b>※ 주 사용처 : 메시지 리스너</b><br>
     * <br>
     *
     * @param parameter 현재 Saga 작업 단위의 객체
     */
    public void doRevert(SagaInstanceParameter<SObject> parameter)
    {
        doRevert(parameter, false);
    }


    /**
     * 각 Step 에서 처리하는 Exception 을 처리하는 메서드입니다.
     *
     * @param exception 발생한 예외를 처리할 Exception 객체
     * @param parameter Saga 작업 단위의 객체
     * @param <T> 예외 객체의 타입
     */
    public <T> void doExceptionHandle(T exception, SagaInstanceParameter<SObject> parameter){
        this.workflowSteps.get(parameter.getCurrentStepIndex()).doExceptionHandle(exception, parameter);
    }


    /**
     * 현재 작업 단위에 대한 SagaStep 에서 보상 트랙잭션(Revert) 을 실행한다.<br>
     * <br>
     * <b>※ 주 사용처 : Step Revert</b><br>
     * <br>
     *
     * @param parameter 현재 Saga 작업 단위의 객체
     * @param skipCurrentRevert 현재 step 의 보상 트랜잭션을 건너뛸 지에 대한 여부
     */
    public void doRevert(SagaInstanceParameter<SObject> parameter, boolean skipCurrentRevert) {
        logger.error("============== [warning] Compensation occured =================");
        int startPoint = parameter.getCurrentStepIndex();

        if(skipCurrentRevert) {
            // With no earlier step there is nothing to compensate, so this returns right away.
            if (startPoint == 0) return;
            startPoint--;
        }
        
        // Walks backward and stops after reverting the first NOTSAGA or START step. Example:
        // stages NOTSAGA, START, SAGA, SAGA with the failure at index 3 revert 2 and 1.
        for(int i=startPoint; i>=0; i--) {
        	Step<SObject> step = this.workflowSteps.get(i);
        	step.doRevert(parameter);

        	//Sage 단위의 첫번째 Step까지 Revert.
            if(step.getSagaStage() == SagaStage.NOTSAGA || step.getSagaStage() == SagaStage.START){
                break;
            }
        }

    }

    /**
     * 전달받은 SagaObject를 그대로 반환한다.
     *
     * @param data
     * @return
     */
    public SObject doSomethingWithSagaObject(SObject data){
        return data;
    }


    /**
     * 현재 작업 단위에 대한 SagaStep 에서 수신할 수 있는 아벤트 유형을 반환한다.<br>
     * <br>
     * <b>※ 주 사용처 : 메시지 리스너</b><br>
     * <br>
     *
     * @param parameter 현재 Saga 작업 단위의 객체
     * @return 해당 작업 단위의 이벤트 유형
     */
    public List<String> getProcessingStepAcceptableEventTypes(SagaInstanceParameter<SObject> parameter){
        return this.workflowSteps.get(parameter.getCurrentStepIndex()).getAcceptableEventTypes();
    }


    /**
     * 현재 작업 단위에 대한 SagaStep 에서 수신할 수 있는 익셉션 유형을 반환한다.<br>
     * <br>
     * <b>※ 주 사용처 : 메시지 리스너</b><br>
     * <br>
     *
     * @param parameter
     * @return
     */
    public List<String> getProcessingStepAcceptableExceptionTypes(SagaInstanceParameter<SObject> parameter){
        return this.workflowSteps.get(parameter.getCurrentStepIndex()).getAcceptableExceptionTypes();
    }


    /**
     * Saga 인스턴스를 생성에 대한 빌드 메서드.<br>
     *
     * @return 새로 생성된 SagaInstance 객체
     */
    public SagaInstance<SObject> build() {
        // Returns a new, empty SagaInstance; this workflow's steps are not attached to it here.
        return new SagaInstance<SObject>();
    }
}
