/*
 * Unit tests without a Spring context. The first checks getIdentifier on Event and SagaObject
 * classes against their @Id fields. The second checks that each registrar refuses a topic that is
 * already registered.
 */
package weldedor.saga.core.annotation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import weldedor.saga.core.event.Event;
import weldedor.saga.core.saga.object.SagaObject;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

class IdAndRegistrarTest {

	static class NumberedEvent implements Event {
		String name = "n";
		@Id
		int number;
	}

	static class NamedObject implements SagaObject {
		@Id
		String name;
	}

	static class ObjectIdEvent implements Event {
		@Id
		Object id = new Object();
	}

	static class PlainObject implements SagaObject {
		String name = "p";
	}

	@Test
	void identifierIsTheIdFieldOfEventsAndSagaObjects() {
		// An unset int @Id gives 0, not an error.
		assertEquals(0, new NumberedEvent().getIdentifier());
		NamedObject named = new NamedObject();
		named.name = "o-1";
		assertEquals("o-1", named.getIdentifier());

		// A String @Id left null, a class with no @Id and an Object @Id each throw.
		assertThrows(RuntimeException.class, () -> new NamedObject().getIdentifier());
		assertThrows(RuntimeException.class, () -> new PlainObject().getIdentifier());
		assertThrows(RuntimeException.class, () -> new ObjectIdEvent().getIdentifier());
	}

	@Test
	void registrarsRefuseASecondEndpointForOneTopic() throws NoSuchMethodException {
		// The same bean and method are reused for the duplicate, so the refusal comes from the
		// topic being taken, not from the endpoint differing.
		Method method = Object.class.getMethod("toString");
		MessageListenerEndpointRegistrar listeners = new MessageListenerEndpointRegistrar();
		MethodMessageListenerEndpoint first = new MethodMessageListenerEndpoint(this, method);
		listeners.registerEndpoint(first, "orders");
		assertThrows(RuntimeException.class,
				() -> listeners.registerEndpoint(new MethodMessageListenerEndpoint(this, method), "orders"));
		// After the refused attempt the topic still maps to the first endpoint.
		assertSame(first, listeners.getMethodMessageListenerEndpoint("orders"));

		ReceiveEndpointRegistrar receivers = new ReceiveEndpointRegistrar();
		receivers.registerEndpoint(new MethodReceiveEndpoint(this, method, "orders.reply"));
		assertThrows(RuntimeException.class,
				() -> receivers.registerEndpoint(new MethodReceiveEndpoint(this, method, "orders.reply")));
	}
}
