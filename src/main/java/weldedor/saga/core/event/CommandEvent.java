package weldedor.saga.core.event;

/**
 * 이 인터페이스를 구현한 이벤트는 커맨드 이벤트라고 간주한다.
 *
 */
public interface CommandEvent extends Event{
}
