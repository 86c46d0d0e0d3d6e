package weldedor.saga.core.saga;

/**
 *
 * Saga 작업 단위의 단위의 상태 현황 ( 작업 정의 단위(Step) 에 대한 상태 현황 )
 *
 */
public enum WorkflowStepStatus {
    NOTSTARTED, //시작을 하지않은 상태 (초기상태)
    STARTED, //States that started Step
    COMPLETE, // 현재 Step이 완료된 상태
    AVAILABLE, // 현재 Step이 작업을 기다리고 있는 상태
    FAILED, // 현재 step이 실패한 상태
    /**
     * Used only by process steps, since local steps cannot receive replies.
     */
    PENDING // Process Step에서 응답 이벤트를 기다리는 상태
}
