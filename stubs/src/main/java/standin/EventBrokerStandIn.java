// Host stand-in: the e4 event broker (IEventBroker) the workbench would put in the context.
// send delivers synchronously, post asynchronously, handlers always run on the JavaFX thread; a
// subscription topic matches exactly or, ending in '*', by prefix. Events are the served OSGi Event.
package standin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

import javafx.application.Platform;

public class EventBrokerStandIn implements IEventBroker {

	private static final String WILDCARD = "*";

	private final List<Subscription> subscriptions = new CopyOnWriteArrayList<>();

	@Override
	public boolean send(String topic, Object data) {
		Event event = constructEvent(topic, data);
		if (Platform.isFxApplicationThread()) {
			deliver(event);
			return true;
		}
		CountDownLatch done = new CountDownLatch(1);
		try {
			Platform.runLater(() -> {
				try {
					deliver(event);
				} finally {
					done.countDown();
				}
			});
		} catch (IllegalStateException e) {
			// No JavaFX toolkit running: deliver on the caller's thread.
			deliver(event);
			return true;
		}
		try {
			done.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
		return true;
	}

	@Override
	public boolean post(String topic, Object data) {
		Event event = constructEvent(topic, data);
		try {
			Platform.runLater(() -> deliver(event));
		} catch (IllegalStateException e) {
			// No JavaFX toolkit running: deliver from a worker thread.
			Thread thread = new Thread(() -> deliver(event), "EventBroker post " + topic);
			thread.setDaemon(true);
			thread.start();
		}
		return true;
	}

	@Override
	public boolean subscribe(String topic, EventHandler eventHandler) {
		return subscribe(topic, null, eventHandler, false);
	}

	@Override
	public boolean subscribe(String topic, String filter, EventHandler eventHandler, boolean headless) {
		if (topic == null || eventHandler == null)
			return false;
		subscriptions.add(new Subscription(topic, eventHandler));
		return true;
	}

	@Override
	public boolean unsubscribe(EventHandler eventHandler) {
		return subscriptions.removeIf(s -> s.handler == eventHandler);
	}

	/**
	 * Builds the event the way the e4 broker does: a map payload gives the event properties
	 * (and is also the DATA property); any other payload travels under DATA.
	 */
	@SuppressWarnings("unchecked")
	private static Event constructEvent(String topic, Object data) {
		Map<String, Object> properties = new HashMap<>();
		if (data instanceof Map) {
			for (Map.Entry<?, ?> entry : ((Map<Object, Object>) data).entrySet()) {
				if (entry.getKey() instanceof String && entry.getValue() != null)
					properties.put((String) entry.getKey(), entry.getValue());
			}
		}
		if (data != null && !properties.containsKey(DATA))
			properties.put(DATA, data);
		properties.put(EventConstants.EVENT_TOPIC, topic);
		return new Event(topic, properties);
	}

	private void deliver(Event event) {
		for (Subscription subscription : subscriptions) {
			if (!subscription.matches(event.getTopic()))
				continue;
			try {
				subscription.handler.handleEvent(event);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	private static final class Subscription {
		private final String topic;
		private final EventHandler handler;

		Subscription(String topic, EventHandler handler) {
			this.topic = topic;
			this.handler = handler;
		}

		boolean matches(String eventTopic) {
			if (topic.endsWith(WILDCARD))
				return eventTopic.startsWith(topic.substring(0, topic.length() - 1));
			return topic.equals(eventTopic);
		}
	}
}
