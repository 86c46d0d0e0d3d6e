/*
 * Persists saga state in three tables. SAGA_INSTANCE_PARAMETER holds the workflow position,
 * SAGA_OBJECT holds the saga object as Gson JSON, and CORRELATION holds correlation records,
 * handled by a JdbcTemplateCorrelationRepository built on the same DataSource. selectSaga joins
 * the first two tables on object id and root id and marks what it loads as already existing.
 * addSaga uses that mark to choose between updating and inserting the parameter and object rows,
 * then always inserts a correlation row.
 */
package weldedor.saga.core.saga.repository;

import com.google.gson.Gson;

import weldedor.saga.core.saga.SagaInstanceParameter;
import weldedor.saga.core.saga.repository.entity.CorrelationEntity;
import weldedor.saga.core.saga.repository.entity.SagaInstanceParameterEntity;
import weldedor.saga.core.saga.repository.entity.SemanticEntity;
import weldedor.saga.core.util.TimeUtil;

import devonframe.exception.DevonException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class JdbcTemplateSagaRepository implements SagaRepository {

	private JdbcTemplate jdbcTemplate;
	
	/**
	 * Built here rather than injected, so correlation SQL goes through its own JdbcTemplate over
	 * the same DataSource passed to the constructor.
	 */
	private CorrelationRepository correlationRepository;
	
	public JdbcTemplateSagaRepository(DataSource dataSource) {
		this.jdbcTemplate = new JdbcTemplate(dataSource);
		this.correlationRepository = new JdbcTemplateCorrelationRepository(dataSource);
	}
	
	/**
	 * saga_key, saga_object_root_id로 SagaInstanceParameter를 조회
	 */
	@Override
	@Transactional(readOnly = true)
	public SagaInstanceParameter<?> selectSaga(CorrelationEntity sce) {
		String sql = 
				"SELECT A.SAGA_KEY,"
				+ "				  A.SAGA_OBJECT_ID,"
				+ "				  A.SAGA_OBJECT_ROOT_ID,"
				+ "				  A.SERVICE_BEAN_NAME,"
				+ "				  A.CURRENT_STEP_INDEX,"
				+ "				  A.WORKFLOW_STATUS,"
				+ "				  A.WORKFLOW_STEP_STATUS_LIST,"
				+ "				  B.SAGA_OBJECT_TYPE,"
				+ "				  B.SAGA_OBJECT_JSON"
				+ "			FROM SAGA_INSTANCE_PARAMETER A, SAGA_OBJECT B"
				+ "			WHERE A.SAGA_KEY = ?"
				+ "			AND A.SAGA_OBJECT_ROOT_ID = ?"
		+ "			AND A.SAGA_OBJECT_ID = B.SAGA_OBJECT_ID"
		+ "			AND A.SAGA_OBJECT_ROOT_ID = B.SAGA_OBJECT_ROOT_ID";
		// queryForObject requires exactly one row: no match or several matches throw a Spring
		// data-access exception instead of yielding null.
		SagaInstanceParameterEntity result = jdbcTemplate.queryForObject(sql,
				new RowMapper<SagaInstanceParameterEntity>() {
					@Override
					public SagaInstanceParameterEntity mapRow(ResultSet rs, int rowNum)
							throws SQLException {
						SagaInstanceParameterEntity result = new SagaInstanceParameterEntity ();
						result.setSagaKey(rs.getString("SAGA_KEY"));
						result.setSagaObjectId(rs.getString("SAGA_OBJECT_ID"));
						result.setSagaObjectRootId(rs.getString("SAGA_OBJECT_ROOT_ID"));
						result.setServiceBeanName(rs.getString("SERVICE_BEAN_NAME"));
						result.setCurrentStepIndex(rs.getInt("CURRENT_STEP_INDEX"));
						result.setWorkflowStatus(rs.getString("WORKFLOW_STATUS"));
						result.setWorkflowStepStatusList(rs.getString("WORKFLOW_STEP_STATUS_LIST"));
						result.setSagaObjectType(rs.getString("SAGA_OBJECT_TYPE"));
						result.setSagaObjectJson(rs.getString("SAGA_OBJECT_JSON"));
						return result;
					}
				}, 
				new Object[] {
					sce.getSagaKey(),
					sce.getSagaObjectRootId()
				});
		SagaInstanceParameter<?> sagaInstanceParameter = new SagaInstanceParameter<>();
		if (result == null) {
			sagaInstanceParameter = null;
		} else {
			sagaInstanceParameter.initSagaInstanceParameter(result);
			// This flag makes a later addSaga with this parameter update the existing rows instead
			// of inserting new ones.
			sagaInstanceParameter.setAlreadyExisted(true);
		}
		return sagaInstanceParameter;
	}

	/**
	 * SAGA 정보와 SAGA 정보에 의해 변경된 SAGA_OBJECT를 DB에 저장(or 업데이트)한다.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void addSaga(String correlationId, String sagaKey, SagaInstanceParameter<?> parameter) {
		try {
			SagaInstanceParameterEntity entity = new SagaInstanceParameterEntity(sagaKey, parameter);
			// The correlation id rides on the entity only for insertCorrelation; neither saga
			// table stores it.
			entity.setCorrelationId(correlationId);
			// One timestamp is shared. It is written to SAGA_OBJECT on both insert and update, to
			// SAGA_INSTANCE_PARAMETER on insert only, and to the new CORRELATION row.
			entity.setTimeStamp(TimeUtil.getTimeStamp());
			// The whole saga object is serialized by Gson, and selectSaga reads this text back
			// from SAGA_OBJECT_JSON.
			String sagaObjectJson = new Gson().toJson(parameter.getSagaObject());
			entity.setSagaObjectJson(sagaObjectJson);
			// isAlreadyExisted is set by selectSaga; a parameter that was never loaded takes the
			// insert branch and writes both rows fresh.
			if (parameter.isAlreadyExisted()) {
				updateSagaParamater(entity);
				updateSagaObject(entity);
			} else {
				insertSagaParameter(entity);
				insertSagaObject(entity);
			}
			// Runs on both branches, so each addSaga call adds one CORRELATION row for
			// correlationId, with whatever useYn the entity carries.
			insertCorrelation(entity);
		} catch (Exception ex) {
			// A failure in any step surfaces as one DevonException; whether writes already made
			// are undone depends on the enclosing transaction.
			throw new DevonException("Cannot insert SagaInstance to db.", ex);
		}
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void updateSagaObject(SagaInstanceParameterEntity entity) {
		try {
			String sql =
					"UPDATE SAGA_OBJECT"
					+ "			SET SAGA_OBJECT_JSON=?,"
					+ "				TIME_STAMP=?"
					+ "			WHERE SAGA_OBJECT_ID=?"
					+ "			AND SAGA_OBJECT_ROOT_ID=?";
			// The affected-row count is not checked, so an update that matches no row finishes
			// without error.
			jdbcTemplate.update(sql, new Object[] {
				entity.getSagaObjectJson(),
				entity.getTimeStamp(),
				entity.getSagaObjectId(),
				entity.getSagaObjectRootId()
			});
		} catch (Exception ex) {
			throw new DevonException("Exception occurred during update SagaObject", ex);
		}
	}
	
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void insertSagaObject(SagaInstanceParameterEntity entity) {
		try {
			String sql =
					"INSERT INTO SAGA_OBJECT (SAGA_OBJECT_ID,"
					+ "				 SAGA_OBJECT_ROOT_ID,"
					+ "				 SAGA_OBJECT_TYPE,"
					+ "				 SAGA_OBJECT_JSON,"
					+ "				 TIME_STAMP"
					+ "				)"
					+ "			VALUES"
					+ "				(?,"
					+ "				 ?,"
					+ "				 ?,"
					+ "				 ?,"
					+ "				 ?"
					+ "				 )";
			jdbcTemplate.update(sql, new Object[] {
				entity.getSagaObjectId(),
				entity.getSagaObjectRootId(),
				entity.getSagaObjectType(),
				entity.getSagaObjectJson(),
				entity.getTimeStamp()
			});
		} catch (Exception ex) {
			throw new DevonException("Exception occurred during insert SagaObject", ex);
		}
	}
	
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void updateSagaParamater(SagaInstanceParameterEntity entity) {
		try {
			String sql =
					"UPDATE SAGA_INSTANCE_PARAMETER"
					+ "			SET WORKFLOW_STATUS=?, "
					+ "				WORKFLOW_STEP_STATUS_LIST=?,"
					+ "				CURRENT_STEP_INDEX=?,"
					+ "				SAGA_OBJECT_ROOT_ID=?"
					+ "			WHERE SAGA_KEY=?"
					+ "			AND SAGA_OBJECT_ID=?";
			// Rows are matched by saga key and object id, and the root id is overwritten; the
			// service bean name and the timestamp keep their stored values.
			jdbcTemplate.update(sql, new Object[] {
				entity.getWorkflowStatus(),
				entity.getWorkflowStepStatusList(),
				entity.getCurrentStepIndex(),
				entity.getSagaObjectRootId(),
				entity.getSagaKey(),
				entity.getSagaObjectId()
			});
		} catch (Exception ex) {
			throw new DevonException("Exception occurred during update SagaParameter", ex);
		}
	}
	
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void insertSagaParameter(SagaInstanceParameterEntity entity) {
		try {
			String sql =
					"INSERT INTO SAGA_INSTANCE_PARAMETER"
					+ "				(SAGA_KEY,"
					+ "				 SAGA_OBJECT_ID,"
					+ "				 SAGA_OBJECT_ROOT_ID,"
					+ "				 SERVICE_BEAN_NAME,"
					+ "				 CURRENT_STEP_INDEX,"
					+ "				 WORKFLOW_STATUS,"
					+ "				 WORKFLOW_STEP_STATUS_LIST,"
					+ "				 TIME_STAMP"
					+ "				)"
					+ "			VALUES"
					+ "				(?,"
					+ "				 ?,"
					+ "				 ?,"
					+ "				 ?,"
					+ "				 ?,"
					+ "				 ?,"
					+ "				 ?,"
					+ "				 ?"
					+ "				 )";
			// Argument order must follow the column list above, with the integer step index in the
			// fifth position.
			jdbcTemplate.update(sql, new Object[] {
				entity.getSagaKey(),
				entity.getSagaObjectId(),
				entity.getSagaObjectRootId(),
				entity.getServiceBeanName(),
				entity.getCurrentStepIndex(),
				entity.getWorkflowStatus(),
				entity.getWorkflowStepStatusList(),
				entity.getTimeStamp()
			});
		} catch (Exception ex) {
			throw new DevonException("Exception occurred during insert SagaParameter", ex);
		}
	}

	@Override
	@Transactional(readOnly = true)
	public List<SemanticEntity> selectSagaParameterForSemanticLock(SemanticEntity semantic) {
		try {
			String sql =
					"SELECT A.SAGA_KEY,"
					+ "				  A.SAGA_OBJECT_ID,"
					+ "				  B.SAGA_OBJECT_TYPE,"
					+ "				  A.WORKFLOW_STATUS"
					+ "			FROM SAGA_INSTANCE_PARAMETER A, SAGA_OBJECT B"
					+ "			WHERE 1 = 1"
					+ "			AND A.SAGA_OBJECT_ID = ?"
					+ "			AND A.SAGA_OBJECT_ID = B.SAGA_OBJECT_ID "
					+ "			AND B.SAGA_OBJECT_TYPE = ?"
					+ "			AND WORKFLOW_STATUS = ?";
			// Matches every saga key and root id holding the same object id and type in the given
			// status. The join uses object id only, and no match gives an empty list.
			return jdbcTemplate.query(sql, (rs, rowNum) -> {
				SemanticEntity entity = new SemanticEntity();
				entity.setSagaKey(rs.getString("SAGA_KEY"));
				entity.setSagaObjectId(rs.getString("SAGA_OBJECT_ID"));
				entity.setSagaObjectType(rs.getString("SAGA_OBJECT_TYPE"));
				entity.setWorkflowStatus(rs.getString("WORKFLOW_STATUS"));
				return entity;
			}, new Object[] {
				semantic.getSagaObjectId(),
				semantic.getSagaObjectType(),
				semantic.getWorkflowStatus()
			});
		} catch (Exception ex) {
			throw new DevonException("Exception occurred during select SagaParameter", ex);
		}
	}
	
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void insertCorrelation(SagaInstanceParameterEntity entity) {
		try {
			CorrelationEntity correlationEntity = new CorrelationEntity();
			correlationEntity.setCorrelationId(entity.getCorrelationId());
			correlationEntity.setTimeStamp(entity.getTimeStamp());
			correlationEntity.setUseYn(entity.getUseYn());
			// Saga key and root id are copied only when present; otherwise the correlation entity
			// keeps its own defaults.
			if (entity.getSagaKey() != null) {
				correlationEntity.setSagaKey(entity.getSagaKey());
			}
			if (entity.getSagaObjectRootId() != null) {
				correlationEntity.setSagaObjectRootId(entity.getSagaObjectRootId());
			}
			correlationRepository.insertCorrelation(correlationEntity);
		} catch (Exception ex) {
			throw new DevonException("Exception occurred during insert Correlation", ex);
		}
	}
	
	@Override
	@Transactional(readOnly = true)
	public CorrelationEntity selectCorrelation(byte[] correlationId) {
		CorrelationEntity result = null;
		CorrelationEntity correlationEntity = new CorrelationEntity();
		// The bytes are decoded with the platform default charset before the lookup.
		correlationEntity.setCorrelationId(new String(correlationId));
		try {
			// Returns null when no row has this id. A duplicate-row or database error, already
			// wrapped by the correlation repository, is wrapped once more here.
			result = correlationRepository.selectCorrelation(correlationEntity);
		} catch (Exception ex) {
			throw new RuntimeException("Cannot get Future for the correlationId", ex);
		}
		return result;
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public int updateCorrelation(SagaInstanceParameterEntity entity) {
		try {
			CorrelationEntity correlationEntity = new CorrelationEntity();
			correlationEntity.setCorrelationId(entity.getCorrelationId());
			// The previous USE_YN value makes the update conditional: 1 means this call changed
			// the row, and 0 means the stored value no longer matched.
			correlationEntity.setUseYnBeforeUpdate(entity.getUseYnBeforeUpdate());
			correlationEntity.setUseYn(entity.getUseYn());
			return correlationRepository.updateCorrelation(correlationEntity);
		} catch (Exception ex) {
			throw new DevonException("Exception occurred during update Correlation", ex);
		}
	}

}
