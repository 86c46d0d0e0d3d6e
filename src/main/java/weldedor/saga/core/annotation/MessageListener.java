package weldedor.saga.core.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 메시지 발행자(Publish)로부터 메시지(명령,이벤트)를 받고 
 * 이 메시지를 수행하는 메소드에 이 어노테이션을 작성한다.
 * 
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface MessageListener {
	
	/**
	 * 이 메소드가 수신할 토픽 목록
	 * @return
	 */
	String[] topics() default {};

}
