package weldedor.saga.core.event;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import weldedor.saga.core.annotation.Id;
import weldedor.saga.core.util.TypeUtil;

import devonframe.exception.DevonException;

import java.io.Serializable;
import java.lang.reflect.Field;

@JsonInclude(JsonInclude.Include.NON_NULL)
public interface Event extends Serializable{
	/**
	 * 이벤트 객체의 식별자를 반환한다.
	 * @return 이벤트 객체의 식별자
	 */
	@JsonIgnore
	default Object getIdentifier(){
		// Only the first field annotated with @Id in the concrete class is read; fields inherited
		// from superclasses are not scanned.
		Object id = null;
		
		Field[] fields = this.getClass().getDeclaredFields();
		for(Field field : fields){
			if(field.getDeclaredAnnotation(Id.class) != null){
				try {
					field.setAccessible(true);
					if(field.getType().isPrimitive() 
							|| TypeUtil.isComparable(field.getType())){
						// A primitive field comes back boxed, so a value of zero still counts as a
						// present identifier.
						id = field.get(this);
					} else {
						throw new DevonException("@Id field should be primitive(or wrapper class) "
								+ "or String type.");
					}
				} catch (Exception ex) {
					throw new RuntimeException("Cannot get Identifier from SagaObject "
							+ "class["+this.getClass().getName()+"]", ex);
				}
				break;
			}
		}
		
		// This fails both when no @Id field exists and when the annotated field holds null.
		if(id == null) throw new RuntimeException(
				"SagaObject should have an annotated["+ Id.class.getName() +"] field.");
		
		return id;
	}
	
	/**
	 * 이 이벤트의 임시 값을 반환한다.
	 * 기본 구현은 null을 반환한다.
	 * @return
	 */
	default String getTemporary(){
		return null;
	}
	
	/**
	 * 이 이벤트의 임시 값을 설정한다.
	 * 기본 구현은 아무것도 하지 않는다.
	 *
	 */
	default void setTemporary(){
	}
}
