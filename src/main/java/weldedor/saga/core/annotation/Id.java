package weldedor.saga.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 이 어노테이션을 작성하면, 어떤 객체의 식별자로 사용된다.
 * 
 * 어노테이션이 작성된 필드는 Primitive(래퍼클래스 포함)나 String 클래스여야 한다.
 * 
 *
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Id {

}
