/*
 * Exercises the MessageBus binding end to end by opening several clients on one bus and checking
 * delivery, shared sizing, ring overwrite, client slots, presence events and close behavior. Most
 * clients are opened in try-with-resources so they are closed even when an assertion fails. One
 * test drives the native interface directly to check snoop mode, and another starts a separate JVM
 * and listens on that program's fixed bus name.
 */
package com.garrafen.messagebus;

import com.garrafen.messagebus.nativeif.MessageBusMessage;
import com.garrafen.messagebus.nativeif.MessageBusNative;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

/**
 * Runs the Java binding against the stand-in native library built into target/.
 */
public class MessageBusTest {
	/**
	 * Caps each test at 60 seconds, so a read that never returns fails the test instead of hanging
	 * the run.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(60);

	/**
	 * JUnit creates a new instance for every test method, so the random suffix gives each test its
	 * own bus.
	 */
	private final String name = "message-bus-test-" + UUID.randomUUID();

	private MessageBus open() throws IOException {
		// A 4096-byte buffer, 4 client slots and 16 message slots; the overwrite, length and slot
		// tests rely on these numbers.
		return new MessageBus(name, 4096, 4, 16);
	}

	/**
	 * Records presence events as "+uuid" for an arrival and "-uuid" for a departure.
	 */
	private static MessageBusPresenceListener recorder(BlockingQueue<String> events) {
		// The blocking queue lets tests wait with a timeout for events that come in
		// asynchronously.
		return new MessageBusPresenceListener() {
			@Override
			public void clientArrived(UUID uuid) {
				events.add("+" + uuid);
			}

			@Override
			public void clientDeparted(UUID uuid) {
				events.add("-" + uuid);
			}
		};
	}

	/**
	 * Decodes with the platform charset, matching the getBytes calls used for writing.
	 */
	private static void assertMessage(Message msg, UUID source, String data) {
		assertEquals(source, msg.getSource());
		assertEquals(data, new String(msg.getData()));
	}

	@Test
	public void openSharesTheFirstClientsSizes() throws IOException {
		// b asks for 8192, 8 and 32 but gets a's values, because the bus already exists.
		try (MessageBus a = open(); MessageBus b = new MessageBus(name, 8192, 8, 32)) {
			assertNotEquals(a.getUuid(), b.getUuid());
			assertEquals(4096, b.getBufferSize());
			assertEquals(4, b.getMaxClients());
			assertEquals(16, b.getMaxMessages());
		}
	}

	@Test
	public void writeAllReachesEveryOtherClient() throws IOException {
		try (MessageBus a = open(); MessageBus b = open(); MessageBus c = open()) {
			a.writeAll("hello".getBytes());
			// Gives a something to read: if a's first read is b's reply, then a's own broadcast
			// was never queued for it.
			b.write(a.getUuid(), "back".getBytes());
			Message msg = b.read();
			assertMessage(msg, a.getUuid(), "hello");
			assertEquals(new UUID(0, 0), msg.getDestination());
			assertMessage(c.read(), a.getUuid(), "hello");
			// The sender skips its own broadcast.
			assertMessage(a.read(), b.getUuid(), "back");
		}
	}

	@Test
	public void writeReachesOnlyTheAddressee() throws IOException {
		try (MessageBus a = open(); MessageBus b = open(); MessageBus c = open()) {
			// The direct message to c is written before the broadcast, so b reading the broadcast
			// first shows it skipped c's message.
			a.write(c.getUuid(), "for c".getBytes());
			a.writeAll("for all".getBytes());
			assertMessage(b.read(), a.getUuid(), "for all");
			Message msg = c.read();
			assertMessage(msg, a.getUuid(), "for c");
			assertEquals(c.getUuid(), msg.getDestination());
		}
	}

	@Test
	public void aReaderThatFallsBehindLosesOnlyOverwrittenMessages() throws IOException {
		try (MessageBus a = open(); MessageBus b = open()) {
			// Three 1500-byte messages: the third wraps to the start of the 4096-byte ring over the first.
			for (char c = 'x'; c <= 'z'; c++) {
				a.writeAll(String.valueOf(c).repeat(1500).getBytes());
			}
			// The third write left z at bytes 0 to 1499 and y at 1500 to 2999, so y is now the
			// oldest message b can read.
			assertMessage(b.read(), a.getUuid(), "y".repeat(1500));
			assertMessage(b.read(), a.getUuid(), "z".repeat(1500));

			// Twenty messages for sixteen headers: the first four are lost.
			for (int i = 0; i < 20; i++) {
				a.writeAll(String.valueOf(i).getBytes());
			}
			// Sixteen slots keep only messages 4 to 19 of 0 to 19, and 20 minus 16 gives "4" as
			// the oldest.
			assertMessage(b.read(), a.getUuid(), "4");
		}
	}

	@Test
	public void writeLongerThanTheBufferFails() throws IOException {
		try (MessageBus a = open()) {
			// One byte over the 4096-byte buffer, and the error text must contain the rejected
			// length.
			IOException e = assertThrows(IOException.class, () -> a.writeAll(new byte[4097]));
			assertTrue(e.getMessage(), e.getMessage().contains("4097"));
		}
	}

	@Test
	public void isClientActiveFollowsTheClient() throws IOException {
		try (MessageBus a = open()) {
			// Kept out of try-with-resources because the test closes it partway through.
			MessageBus b = open();
			assertTrue(a.isClientActive(b.getUuid()));
			b.close();
			assertFalse(a.isClientActive(b.getUuid()));
			// A UUID that never joined reports false.
			assertFalse(a.isClientActive(UUID.randomUUID()));
		}
	}

	@Test
	public void openFailsWhenEveryClientSlotIsTaken() throws IOException {
		try (MessageBus a = new MessageBus(name, 4096, 1, 16)) {
			// a takes the only slot, and a later client shares its size of one, so the open fails.
			assertThrows(IOException.class, this::open);
		}
	}

	@Test
	public void presenceListenerHearsArrivalAndDeparture() throws Exception {
		BlockingQueue<String> events = new LinkedBlockingQueue<>();
		MessageBusPresenceListener listener = recorder(events);
		try (MessageBus a = open()) {
			a.addPresenceListener(listener);
			MessageBus b = open();
			assertEquals("+" + b.getUuid(), events.poll(5, TimeUnit.SECONDS));
			b.close();
			assertEquals("-" + b.getUuid(), events.poll(5, TimeUnit.SECONDS));

			a.removePresenceListener(listener);
			// Once the listener is removed, a client that joins and leaves must produce no event
			// within 500 ms.
			open().close();
			assertNull(events.poll(500, TimeUnit.MILLISECONDS));
		}
	}

	@Test
	public void closeEndsABlockedReadAndTheBus() throws Exception {
		MessageBus a = open();
		// No one writes, so the read blocks; any IOException it throws is returned for the main
		// thread to check.
		CompletableFuture<Exception> reading = CompletableFuture.supplyAsync(() -> {
			try {
				a.read();
				return null;
			} catch (IOException e) {
				return e;
			}
		});
		// Gives the read time to block before close runs.
		Thread.sleep(300);
		a.close();
		assertTrue(reading.get(5, TimeUnit.SECONDS) instanceof IOException);

		assertEquals("Message bus is not open.", assertThrows(IOException.class, () -> a.writeAll(new byte[1])).getMessage());
		assertEquals("Message bus is not open.", assertThrows(IOException.class, a::read).getMessage());
		assertEquals("Message bus is not open.", assertThrows(IOException.class, () -> a.isClientActive(a.getUuid())).getMessage());
		// Closing a second time must not throw.
		a.close();
	}

	@Test
	public void snoopReadsMessagesForOtherClients() throws IOException {
		MessageBusNative lib = MessageBusNative.INSTANCE;
		// A raw native handle on the same bus, outside the wrapper.
		Pointer snooper = lib.message_bus_open(name, 4096, 4, 16).getPointer();
		try (MessageBus a = open(); MessageBus b = open()) {
			MessageBusMessage msg = new MessageBusMessage();
			Memory data = new Memory(4096);
			a.write(b.getUuid(), "hidden".getBytes());
			a.writeAll("marker".getBytes());
			// With snoop off, the message addressed to b is skipped and the marker comes first.
			assertTrue(lib.message_bus_recv(snooper, msg, data, 4096));
			assertEquals("marker", new String(data.getByteArray(0, msg.length)));

			// With snoop on, messages addressed to other clients reach this handle.
			lib.message_bus_set_snoop(snooper, true);
			a.write(b.getUuid(), "seen".getBytes());
			assertTrue(lib.message_bus_recv(snooper, msg, data, 4096));
			assertEquals("seen", new String(data.getByteArray(0, msg.length)));
		} finally {
			// The raw handle is not in try-with-resources, so it must be closed here.
			lib.message_bus_close(snooper);
		}
	}

	@Test
	public void programIsHeardOnItsBus() throws Exception {
		BlockingQueue<String> events = new LinkedBlockingQueue<>();
		// Joins the program's bus before starting it so the program's arrival is heard.
		try (MessageBus bus = new MessageBus("garrafen-virtual-device-driver", 2097152, 100, 2000)) {
			bus.addPresenceListener(recorder(events));
			// Starts a new JVM with the same classpath and native library path and discards its
			// output.
			Process program = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
					"-cp", System.getProperty("java.class.path"), "-Djna.library.path=" + System.getProperty("jna.library.path"),
					"com.garrafen.messagebus.Test").redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			try {
				String arrived = events.poll(30, TimeUnit.SECONDS);
				assertNotNull(arrived);
				// Drops the leading "+" from the arrival event.
				UUID uuid = UUID.fromString(arrived.substring(1));
				assertMessage(bus.read(), uuid, "This is a test");
				// The departure must be reported even for a process killed without closing its
				// bus.
				program.destroyForcibly().waitFor();
				assertEquals("-" + uuid, events.poll(5, TimeUnit.SECONDS));
			} finally {
				// Kills the child even if an earlier assertion failed.
				program.destroyForcibly();
			}
		}
	}
}
