/*
 * Records each received message as one row of RECV_MESSAGES through a JdbcTemplate built on the
 * given DataSource; only the id, type, topic and the two timestamp strings are stored, and payload
 * and metadata are not written.
 */
package weldedor.saga.core.message.listener.repository;

import weldedor.saga.core.message.model.Message;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.annotation.Transactional;

public class DefaultMessageRepository implements MessageRepository {

    private static final String INSERT_RECV_MESSAGE =
            "INSERT INTO RECV_MESSAGES (MESSAGE_ID, TYPE, TOPIC, CREATED, UPDATED) VALUES (?, ?, ?, ?, ?)";

    private final JdbcTemplate jdbcTemplate;

    public DefaultMessageRepository(DataSource dataSource) {
        jdbcTemplate = new JdbcTemplate(dataSource);
    }

    @Transactional
    @Override
    public void createMessage(final Message message) {
        // Arguments bind by position, so their order must match the column list in
        // INSERT_RECV_MESSAGE.
        jdbcTemplate.update(INSERT_RECV_MESSAGE, message.getMessageId(), message.getType(), message.getTopic(),
                message.getCreated(), message.getUpdated());
    }
}
