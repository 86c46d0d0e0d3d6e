/*
 * Gives every saga object an identifier by reflection: the value of the first field marked @Id
 * among the fields its own class declares.
 */
package weldedor.saga.core.saga.object;

import com.fasterxml.jackson.annotation.JsonIgnore;

import weldedor.saga.core.annotation.Id;
import weldedor.saga.core.util.TypeUtil;

import devonframe.exception.DevonException;

import java.io.Serializable;
import java.lang.reflect.Field;

public interface SagaObject extends Serializable{

	/**
	 * @Id 어노테이션이 붙은 첫 번째 필드의 값을 식별자로 반환한다.
	 * @return 식별자 값
	 */
	@JsonIgnore
	default Object getIdentifier() {
		Object id = null;
		for (Field field : getClass().getDeclaredFields()) {
			if (field.getDeclaredAnnotation(Id.class) == null) {
				continue;
			}
			try {
				field.setAccessible(true);
				if (field.getType().isPrimitive() == false &&
					TypeUtil.isComparable(field.getType()) == false) {
					throw new DevonException(
							"@Id field should be primitive(or wrapper class) or String type.");
				}
				id = field.get(this);
				break;
			} catch (Exception ex) {
				// The DevonException from the type check above is thrown inside this try, so it
				// also reaches the caller wrapped in this RuntimeException.
				throw new RuntimeException(
						"Cannot get Identifier from SagaObject class["  + getClass().getName() + "]", ex);
			} 
		}
		// A null @Id value fails here too, with the same message as a class that has no @Id field.
		if (id == null) {
			throw new RuntimeException("SagaObject should have an annotated[" +
					Id.class.getName() + "] field.");
		}
		return id;
	}
}
