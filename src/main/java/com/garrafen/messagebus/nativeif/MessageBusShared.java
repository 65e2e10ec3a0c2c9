package com.garrafen.messagebus.nativeif;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * struct MessageBusShared
 * {
 * uint32_t magic;               // 32-bit unsigned integer used to identify message bus struct
 * uint32_t clientLen;           // 32-bit unsigned integer containing the maximum length of the client table
 * uint32_t clientCount;         // 32-bit unsigned integer containing the total number of current clients
 * uint32_t clientOffset;        // 32-bit unsigned integer offset to the start of the client table
 * uint32_t bufferLen;           // 32-bit unsigned integer containing the message bus buffer length
 * uint32_t bufferOffset;        // 32-bit unsigned integer offset to the start of the message bus buffer
 * uint32_t writePosition;       // 32-bit unsigned integer containing the write position for the buffer
 * uint32_t messageLen;          // 32-bit unsigned integer length of the message list
 * uint32_t messageOffset;       // 32-bit unsigned integer offset to the start of the message list
 * uint32_t messageIdx;          // 32-bit unsigned integer index of next used message
 * uint8_t lockMutex[MB_LOCK_SIZE];          // Mutex used to lock access between multiple threads in the message bus
 * bool lockMutexInit;           // Mutex initialised flag
 * uint8_t : 8;                  // Padding to byte align struct
 * uint8_t : 8;                  // Padding to byte align struct
 * uint8_t : 8;                  // Padding to byte align struct
 * uint8_t reserved[200];        // 200 byte reserved space for future expansion
 * } __attribute__((packed, aligned(1));
 */
public class MessageBusShared extends Structure {
	/**
	 * Reached through MessageBus.shared, so it reflects memory shared with every client process.
	 */
	public static class ByReference extends MessageBusShared implements Structure.ByReference {
	}

	/**
	 * All fields are 32-bit unsigned natively but read as Java int.
	 */
	public int magic;
	public int clientLen;
	public int clientCount;
	public int clientOffset;
	/**
	 * bufferLen, clientLen and messageLen feed the sizes exposed by the Java MessageBus after
	 * open.
	 */
	public int bufferLen;
	public int bufferOffset;
	public int writePosition;
	public int messageLen;
	public int messageOffset;
	public int messageIdx;
	/**
	 * Sized from StructSizes.MUTEX_SIZE because the native lock size differs by OS.
	 */
	public final byte[] lockMutex;
	public boolean lockMutexInit;
	/**
	 * The native struct's three padding bytes must be accounted for for the layout to match.
	 */
	public final byte[] reserved = new byte[200];

	/**
	 * Constructor that sets up the arrays for the defines in StructSizes that are OS dependent
	 */
	public MessageBusShared() {
		super();
		// Must be set before JNA reads the layout, so assigned in the constructor.
		lockMutex = new byte[StructSizes.MUTEX_SIZE];
	}

	protected List<String> getFieldOrder() {
		return Arrays.asList("magic", "clientLen", "clientCount", "clientOffset", "bufferLen", "bufferOffset", "writePosition", "messageLen", "messageOffset", "messageIdx", "lockMutex", "lockMutexInit", "reserved");
	}
}
