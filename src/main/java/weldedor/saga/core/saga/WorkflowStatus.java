package weldedor.saga.core.saga;

/**
 *
 * 전체 Saga 의 "작업흐름" 상태 현황
 *
 */
public enum WorkflowStatus {
    AVAILABLE, //작업을 시작하기 위해 기다리는 상태
    STARTED, // 작업흐름이 시작된 상태
    /**
     * startSaga checks for this status when it applies the semantic lock for the same saga object.
     */
    PENDING, // 작업흐름이 답변(Step의 doReplyOnEvent())을 받아야하는 상태
    SUCCESS, // 작업흐름이 성공한 상태
    FAILED, // 작업흐름이 실패한 상태(Revert)
    COMPLETE // 작업흐름이 완료된 상태
}
