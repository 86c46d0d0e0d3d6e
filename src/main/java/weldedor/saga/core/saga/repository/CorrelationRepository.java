package weldedor.saga.core.saga.repository;

import weldedor.saga.core.saga.repository.entity.CorrelationEntity;

/**
 * Correlation rows link a reply's correlation id to the saga key and object root id that issued
 * the request.
 */
public interface CorrelationRepository {

	/**
	 * correlation_id와 매핑되는 saga_key, saga_object_root_id, correlation_id,
	 * 그리고 REPLY LISTENER가 결과를 수신했는지 여부, 즉 use_yn값를 갖고 온다.
	 * @param ce
	 */
	CorrelationEntity selectCorrelation(CorrelationEntity ce);
	

	/**
	 * INSERT CORRELATION
	 * @param entity
	 */
	void insertCorrelation(CorrelationEntity entity);

	/**
	 * 기존 use_yn값이 일치하는 CORRELATION의 use_yn값을 변경한다.
	 * @param instance
	 * @return 변경된 행 수
	 */
	int updateCorrelation(CorrelationEntity instance);

}
