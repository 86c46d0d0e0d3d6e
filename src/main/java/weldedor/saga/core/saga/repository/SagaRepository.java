package weldedor.saga.core.saga.repository;

import weldedor.saga.core.saga.SagaInstanceParameter;
import weldedor.saga.core.saga.repository.entity.CorrelationEntity;
import weldedor.saga.core.saga.repository.entity.SagaInstanceParameterEntity;
import weldedor.saga.core.saga.repository.entity.SemanticEntity;

import java.util.List;

public interface SagaRepository {

	/**
	 * saga_key, saga_object_root_id로 SagaInstanceParameter와 SAGA_OBJECT 정보를 갖고 온다.
	 * @param sce
	 */
	SagaInstanceParameter<?> selectSaga(CorrelationEntity sce);
	
	/**
	 * saga_key, saga_object_id, workflow_status, correlation_id 등 정보를 DB에 저장한다.
	 * @param instance
	 */
	void addSaga(String correlationId, String sagaKey, SagaInstanceParameter<?> instance);
	
	/**
	 * UPDATE SAGA_OBJECT
	 * @param entity
	 */
	void updateSagaObject(SagaInstanceParameterEntity entity);
	
	/**
	 * INSERT SAGA_OBJECT
	 * @param entity
	 */
	void insertSagaObject(SagaInstanceParameterEntity entity);

	/**
	 * UPDATE SAGA_INSTANCE_PARAMETER
	 * @param entity
	 */
	void updateSagaParamater(SagaInstanceParameterEntity entity);

	/**
	 * INSERT SAGA_INSTANCE_PARAMETER
	 * @param entity
	 */
	void insertSagaParameter(SagaInstanceParameterEntity entity);

	/**
	 * saga_object_id, saga_object_type, workflow_status가 일치하는 SAGA 정보를 조회함
	 * @param semantic
	 * @return
	 */
	List<SemanticEntity> selectSagaParameterForSemanticLock(SemanticEntity semantic);

	/**
	 * INSERT CORRELATION
	 * @param entity
	 */
	void insertCorrelation(SagaInstanceParameterEntity entity);

	/**
	 * correlationId로 등록된 CORRELATION정보를 조회함
	 * @param correlationId
	 * @return
	 */
	CorrelationEntity selectCorrelation(byte[] correlationId);

	/**
	 * CORRELATION의 use_yn값을 변경한다.
	 * @param entity
	 * @return 변경된 행 수
	 */
	int updateCorrelation(SagaInstanceParameterEntity entity);

}
