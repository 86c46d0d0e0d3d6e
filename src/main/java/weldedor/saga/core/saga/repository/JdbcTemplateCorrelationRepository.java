/*
 * Reads, inserts and conditionally updates rows of the CORRELATION table with plain SQL run
 * through a JdbcTemplate. Lookups go by CORRELATION_ID. The update changes USE_YN only when the
 * stored value still equals the expected previous value, and it reports how many rows changed.
 */
package weldedor.saga.core.saga.repository;

import weldedor.saga.core.saga.repository.entity.CorrelationEntity;

import devonframe.exception.DevonException;

import java.util.List;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class JdbcTemplateCorrelationRepository implements CorrelationRepository {
	
	private JdbcTemplate jdbcTemplate;
	
	public JdbcTemplateCorrelationRepository(DataSource dataSource) {
		this.jdbcTemplate = new JdbcTemplate(dataSource);
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public CorrelationEntity selectCorrelation(CorrelationEntity entity) {
		CorrelationEntity result = null;
		String sql = 
				"SELECT CORRELATION_ID,"
				+ "				  SAGA_KEY,"
				+ "				  SAGA_OBJECT_ROOT_ID,"
				+ "				  USE_YN"
				+ "			FROM CORRELATION"
				+ "			WHERE CORRELATION_ID = ?";
		try {
			// Every row with this id is collected, so duplicates can be detected instead of
			// silently taking the first one.
			List<CorrelationEntity> resultList = jdbcTemplate.query(sql, (rs, rowNum) -> {
				CorrelationEntity ce = new CorrelationEntity();
				ce.setCorrelationId(rs.getString("CORRELATION_ID"));
				ce.setSagaKey(rs.getString("SAGA_KEY"));
				ce.setSagaObjectRootId(rs.getString("SAGA_OBJECT_ROOT_ID"));
				ce.setUseYn(rs.getString("USE_YN"));
				return ce;
			}, 
			new Object[] {
				entity.getCorrelationId()
			});
			// Zero rows gives null, exactly one row is returned, and two or more rows raise an
			// error.
			if (resultList.size() != 1) {
				if (resultList.size() > 1) {
					throw new DevonException("Correlation data for id(" + entity.getCorrelationId()
							+ ") is more than one.");
				} else {
					result = null;
				}
			} else {
				result = resultList.get(0);
			}
		} catch (Exception ex) {
			// Any failure, including the duplicate-row DevonException thrown above, leaves as a
			// RuntimeException wrapping the cause.
			throw new RuntimeException(ex);
		}
		return result;
	}
	
	
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void insertCorrelation(CorrelationEntity entity) {
		String sql =
				"INSERT INTO CORRELATION(CORRELATION_ID, "
				+ "SAGA_KEY,"
				+ "	SAGA_OBJECT_ROOT_ID,"
				+ "TIME_STAMP,"
				+ "USE_YN"
				+ ")"
				+ "VALUES(?,?,?,?,?)";
		jdbcTemplate.update(sql, new Object[] {
			entity.getCorrelationId(),	
			entity.getSagaKey(),
			entity.getSagaObjectRootId(),
			entity.getTimeStamp(),
			entity.getUseYn()
		});
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public int updateCorrelation(CorrelationEntity entity) {
		String sql =
				"UPDATE CORRELATION"
				+ " SET USE_YN=?"
				+ " WHERE CORRELATION_ID=?"
				+ " AND USE_YN=?";
		// Works as a compare-and-set: with stored USE_YN A, a call expecting A and setting B
		// returns 1, while a second identical call finds B and returns 0.
		return jdbcTemplate.update(sql, new Object[] {
			entity.getUseYn(),
			entity.getCorrelationId(),
			entity.getUseYnBeforeUpdate()
		});
	}
	
}
