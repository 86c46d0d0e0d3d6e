package weldedor.saga.core.saga.builder;

/**
 * Saga 적용 범위를 위한 enum 값
 *
 *일부 saga 옵션은 전체 saga를 가리키기 위함이고, 일부는 saga 중 하나의 작업을 가리키기 위함임
 */
public enum SagaLevel {
  /**
   * ALL_SAGA targets the whole saga, PART_SAGA a single step within it.
   */
  ALL_SAGA, PART_SAGA
}
