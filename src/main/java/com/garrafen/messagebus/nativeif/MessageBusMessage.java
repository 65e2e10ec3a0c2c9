package com.garrafen.messagebus.nativeif;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * struct MessageBusMessage
 * {
 * uint32_t seqNum;            // 32-bit unsigned integer used to sequentialise messages and used to detect out of sequence messages
 * uint8_t source[MB_UUID_SIZE];             // 128-bit UUID used to uniquely identify the sending client
 * uint8_t destination[MB_UUID_SIZE];        // 128-bit UUID used to uniquely identify the receiving client (or NULL for broadcast)
 * uint32_t length;            // 32-bit unsigned integer containing the length of the message's data
 * uint32_t offset;            // 32-bit unsigned integer containing the offset of the message's data within the buffer
 * uint32_t messageType;       // 32-bit unsigned integer containing the message type (this is user defined)
 * uint32_t messageFlags;      // 32-bits of message flags (this is user defined).  If the first bit is set, then the sender requires an acknowledgement.
 * uint8_t : 8;                // Padding to byte align struct
 * uint8_t reserved[100];      // 100 byte reserved space for future expansion
 * } __attribute__((packed, aligned(1)));
 */
public class MessageBusMessage extends Structure {
	public static class ByReference extends MessageBusMessage implements Structure.ByReference {
	}

	/**
	 * Fields are filled by message_bus_recv; length is read as a signed int, so values above
	 * 2^31-1 appear negative.
	 */
	public int seqNum;
	/**
	 * 16 bytes each, matching the native UUID size used by getUuidFromBytes.
	 */
	public final byte[] source = new byte[16];
	public final byte[] destination = new byte[16];
	public int length;
	public int offset;
	public int messageType;
	public int messageFlags;
	/**
	 * Field order must match the packed native struct for offsets to line up.
	 */
	public final byte[] reserved = new byte[100];

	protected List<String> getFieldOrder() {
		return Arrays.asList("seqNum", "source", "destination", "length", "offset", "messageType", "messageFlags", "reserved");
	}
}
