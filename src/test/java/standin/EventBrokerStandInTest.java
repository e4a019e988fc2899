package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.service.event.Event;

import javafx.application.Platform;

class EventBrokerStandInTest {

	private final IEventBroker broker = new EventBrokerStandIn();
	private final List<Event> received = new CopyOnWriteArrayList<>();

	@BeforeAll
	static void startToolkit() {
		try {
			Platform.startup(() -> {});
		} catch (IllegalStateException alreadyStarted) {
			// Started by another test.
		}
	}

	@Test
	void sendDeliversBeforeReturningOnTheFxThread() {
		broker.subscribe("TAB", event -> {
			assertTrue(Platform.isFxApplicationThread());
			received.add(event);
		});

		broker.send("TAB", "payload");

		assertEquals(1, received.size());
		assertEquals("payload", received.get(0).getProperty(IEventBroker.DATA));
	}

	@Test
	void postDeliversAfterReturning() throws InterruptedException {
		CountDownLatch delivered = new CountDownLatch(1);
		broker.subscribe("TAB", event -> delivered.countDown());
		boolean[] deliveredBeforeReturn = new boolean[1];

		Platform.runLater(() -> {
			broker.post("TAB", null);
			deliveredBeforeReturn[0] = delivered.getCount() == 0;
		});

		assertTrue(delivered.await(5, TimeUnit.SECONDS));
		assertEquals(false, deliveredBeforeReturn[0]);
	}

	@Test
	void wildcardTopicMatchesByPrefix() {
		broker.subscribe("org/eclipse/e4/ui/model/ui/UIElement/widget/*", received::add);

		broker.send("org/eclipse/e4/ui/model/ui/UIElement/widget/SET", null);
		broker.send("org/eclipse/e4/ui/model/ui/UIElement/toBeRendered/SET", null);

		assertEquals(1, received.size());
	}

	@Test
	void unsubscribeStopsDelivery() {
		org.osgi.service.event.EventHandler handler = received::add;
		broker.subscribe("TAB", handler);
		broker.unsubscribe(handler);

		broker.send("TAB", null);

		assertTrue(received.isEmpty());
	}
}
