/*
 * Marks a method that receives replies on one required topic, with an optional id that defaults to
 * empty. It is kept at runtime so it can be read reflectively.
 */
package weldedor.saga.core.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ReplyMessageListener {
		
	/**
	 * 리플라이를 수신할 토픽
	 * 
	 * @return
	 */
	String topic();
	
	/**
	 * Reply 아이디
	 * 
	 * @return
	 */
	String id() default "";

}
