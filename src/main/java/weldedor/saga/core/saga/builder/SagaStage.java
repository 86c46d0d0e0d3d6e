package weldedor.saga.core.saga.builder;

/**
 * Saga stage 적용을 위한 enum 값
 *
 * Saga handle 할 메소드를 구분하기 위함
 */
public enum SagaStage {
  /**
   * Marks which methods the saga handles; NOTSAGA and SAGA sit alongside the START and END
   * boundaries.
   */
  START, END, NOTSAGA, SAGA
}
