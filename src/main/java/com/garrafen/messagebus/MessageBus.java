/*
 * Wraps a native shared-memory message bus, reached through JNA, as a Java object that is open
 * from construction until close. The constructor builds a presence callback and then calls open.
 * open maps the bus, replaces the requested sizes with the values held in the native shared
 * structure, reads this client's UUID and registers the callback. write, read and isClientActive
 * each check the open flag, pass the native bus pointer along, and turn a false native result into
 * an IOException carrying the library's last error. UUIDs cross the boundary as 16 big-endian
 * bytes.
 */
package com.garrafen.messagebus;

import com.garrafen.messagebus.nativeif.MessageBusMessage;
import com.garrafen.messagebus.nativeif.MessageBusNative;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageBus implements AutoCloseable {
	/**
	 * Set only by open; its pointer is the handle that every native call receives.
	 */
	private com.garrafen.messagebus.nativeif.MessageBus.ByReference nativeBus;
	private boolean open = false;

	private final String name;

	// Properties that are set from the native library once loaded.
	private UUID uuid;
	private int bufferSize;
	private int maxClients;
	private int maxMessages;

	/**
	 * Kept in a field so the JNA callback object stays reachable while native code holds it, and
	 * so the same instance can be removed in close.
	 */
	private final MessageBusNative.PresenceCallback presenceCallback;
	private final List<MessageBusPresenceListener> presenceListeners = new CopyOnWriteArrayList<>();

	public MessageBus(String name, int bufferSize, int maxClients, int maxMessages) throws IOException {
		this.name = name;
		this.bufferSize = bufferSize;
		this.maxClients = maxClients;
		this.maxMessages = maxMessages;

		// Create the presence callback
		this.presenceCallback = new MessageBusNative.PresenceCallback() {
			@Override
			public void invoke(Pointer bus, Pointer uuid, boolean arrival) {
				// The native side passes a pointer to the 16 UUID bytes, which are copied out here
				// before conversion.
				UUID client = getUuidFromBytes(uuid.getByteArray(0, 16));

				// Runs on whatever thread the native library calls from; the copy-on-write list lets
				// other threads add or remove listeners meanwhile.
				for (MessageBusPresenceListener listener : presenceListeners) {
					if (arrival) {
						listener.clientArrived(client);
					} else {
						listener.clientDeparted(client);
					}
				}
			}
		};

		// Must run after presenceCallback is assigned, because open registers it with the native
		// bus.
		open();
	}

	public void writeAll(byte buffer[]) throws IOException {
		// A null destination is passed on as a null byte pointer, which the native message layout
		// treats as broadcast.
		write(null, buffer);
	}

	public void write(UUID dest, byte buffer[]) throws IOException {
		if (!open) throw new IOException("Message bus is not open.");

		if (!MessageBusNative.INSTANCE.message_bus_send(nativeBus.getPointer(), getBytesFromUuid(dest), buffer, buffer.length)) {
			throw new IOException(MessageBusNative.INSTANCE.message_bus_get_last_error());
		}
	}

	public boolean isClientActive(UUID uuid) throws IOException {
		if (!open) throw new IOException("Message bus is not open.");
		return MessageBusNative.INSTANCE.message_bus_client_active(nativeBus.getPointer(), getBytesFromUuid(uuid));
	}

	public Message read() throws IOException {
		if (!open) throw new IOException("Message bus is not open.");
		MessageBusMessage msg = new MessageBusMessage.ByReference();
		// A fresh native buffer on each call, sized to the bus buffer length that open read back;
		// message_bus_recv is told this capacity.
		Memory mem = new Memory(bufferSize);

		if (!MessageBusNative.INSTANCE.message_bus_recv(nativeBus.getPointer(), msg, mem, bufferSize)) {
			throw new IOException(MessageBusNative.INSTANCE.message_bus_get_last_error());
		}

		// Guards the copy below: with bufferSize 2097152, a reported length of 2097153 would read
		// past the end of mem.
		if (msg.length > bufferSize) {
			throw new IOException("Message length extends beyond end of buffer: length=" + msg.length + ", bufferSize=" + bufferSize);
		}

		return new Message(getUuidFromBytes(msg.source), getUuidFromBytes(msg.destination), mem.getByteArray(0, msg.length));
	}

	@Override
	public void close() throws IOException {
		if (open) {
			// Cleared first, so a second close does nothing even if the native close below fails.
			open = false;
			// Unregistered before the native close so the library stops calling back into this
			// object.
			MessageBusNative.INSTANCE.message_bus_remove_presence_listener(nativeBus.getPointer(), presenceCallback);

			if (!MessageBusNative.INSTANCE.message_bus_close(nativeBus.getPointer())) {
				throw new IOException(MessageBusNative.INSTANCE.message_bus_get_last_error());
			}
		}
	}

	private void open() throws IOException {
		this.nativeBus = MessageBusNative.INSTANCE.message_bus_open(name, bufferSize, maxClients, maxMessages);

		if (this.nativeBus == null) {
			throw new IOException(MessageBusNative.INSTANCE.message_bus_get_last_error());
		}

		// Put the real values from the native library once loaded.
		this.bufferSize = this.nativeBus.shared.bufferLen;
		this.maxClients = this.nativeBus.shared.clientLen;
		this.maxMessages = this.nativeBus.shared.messageLen;

		this.uuid = getUuidFromBytes(nativeBus.client.uuid);
		MessageBusNative.INSTANCE.message_bus_add_presence_listener(nativeBus.getPointer(), presenceCallback);

		open = true;
	}

	private UUID getUuidFromBytes(byte[] uuid) {
		if (uuid == null) return null;
		ByteBuffer bb = ByteBuffer.wrap(uuid);
		// ByteBuffer reads big-endian: bytes 0 to 7 form the most significant long and bytes 8 to
		// 15 the least, so byte 0 of 0x12 makes the UUID string start with "12".
		return new UUID(bb.getLong(), bb.getLong());
	}


	private byte[] getBytesFromUuid(UUID uuid) {
		if (uuid == null) return null;
		// Inverse of getUuidFromBytes with the same big-endian layout, so a UUID round-trips
		// unchanged.
		ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
		bb.putLong(uuid.getMostSignificantBits());
		bb.putLong(uuid.getLeastSignificantBits());
		return bb.array();
	}

	public UUID getUuid() {
		return uuid;
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public int getMaxClients() {
		return maxClients;
	}

	public int getMaxMessages() {
		return maxMessages;
	}

	public void addPresenceListener(MessageBusPresenceListener listener) {
		this.presenceListeners.add(listener);
	}

	public void removePresenceListener(MessageBusPresenceListener listener) {
		this.presenceListeners.remove(listener);
	}
}
