/*
 * Demo that opens a bus with a 2097152-byte buffer, 100 clients and 2000 messages. It prints
 * presence events and prints every received message from a background thread. The main thread
 * broadcasts a test string once a second, forever.
 */
package com.garrafen.messagebus;

import java.io.IOException;
import java.util.UUID;

public class Test {
	public static void main(String[] args) throws IOException {
		try (MessageBus bus = new MessageBus("garrafen-virtual-device-driver", 2097152, 100, 2000)) {

			bus.addPresenceListener(new MessageBusPresenceListener() {
				@Override
				public void clientArrived(UUID uuid) {
					System.out.println("Client arrived: " + uuid);
				}

				@Override
				public void clientDeparted(UUID uuid) {
					System.out.println("Client departed: " + uuid);
				}
			});

			Thread t = new Thread(() -> {
				try {
					System.out.println("Reading thread Started");
					Message msg;
					// read either returns a message or throws, so this loop ends only when an
					// IOException is thrown.
					while ((msg = bus.read()) != null) {
						System.out.println("source=" + msg.getSource() + ", dest=" + msg.getDestination()
								+ ", data[" + msg.getData().length + "]=" + new String(msg.getData()));
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			});
			t.start();

			while (true) {
				bus.writeAll("This is a test".getBytes());
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ignored) {
				}
			}
		}
	}

}
