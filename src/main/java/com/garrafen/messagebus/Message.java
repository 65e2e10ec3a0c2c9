package com.garrafen.messagebus;

import java.util.UUID;

/**
 * One message read from the bus: its sender, its destination (all zero bits for a broadcast) and
 * its data.
 */
public class Message {
	private final UUID source;
	private final UUID destination;
	private final byte[] data;

	public Message(UUID source, UUID destination, byte[] data) {
		this.source = source;
		this.destination = destination;
		this.data = data;
	}

	public UUID getSource() {
		return source;
	}

	public UUID getDestination() {
		return destination;
	}

	/**
	 * Returns the stored array itself, not a copy, so changes to it are seen by every holder.
	 */
	public byte[] getData() {
		return data;
	}
}
