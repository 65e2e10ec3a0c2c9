package com.garrafen.messagebus.nativeif;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * typedef struct
 * {
 * uint32_t magic;               // 32-bit unsigned integer used to identify message bus struct
 * uint8_t uuid[MB_UUID_SIZE];   // 128-bit UUID used to uniquely identify the client
 * uint32_t version;             // 32-bit unsigned integer containing the client's version
 * uint32_t readPosition;        // 32-bit unsigned integer containing the read position for the buffer
 * EventHandle messageEvent;     // OS specific event used to signal that a new message has arrived
 * uint32_t processId;           // 32-bit unsigned integer containing the client's process id
 * uint8_t lockMutex[MB_LOCK_SIZE];           // Mutex used to lock access between multiple threads in the message bus
 * EventHandle * lockMutexRef;   // Pointer to the actual mutex handle (required because Linux mutex is larger than the specified lock size)
 * bool shutdown;                // Set to true for the thread to shutdown
 * bool readingThread;           // Currently reading thread running state
 * ThreadHandle readThread;      // Current reading thread
 * bool readThreadEscaped;       // Current reading thread state
 * uint8_t : 8;                  // Padding to byte align struct
 * uint8_t : 8;                  // Padding to byte align struct
 * uint8_t reserved[199];        // 200 byte reserved space for future expansion
 * } __attribute__((packed, aligned(1))) MessageBusClient;
 */

public class MessageBusClient extends Structure {
	public static class ByReference extends MessageBusClient implements Structure.ByReference {
	}

	/**
	 * Layout mirrors a packed native struct; any added, removed or resized field shifts every
	 * later offset.
	 */
	public int magic;
	public final byte[] uuid = new byte[16];
	public int version;
	public int readPosition;
	/**
	 * OS dependent sizes come from StructSizes, set before this constructor runs via its static
	 * initializer.
	 */
	public final byte[] messageEvent;
	public int processId;
	public final byte[] lockMutex;
	public final byte[] lockMutexRef;
	public boolean shutdown;
	public boolean readingThread;
	public final byte[] readThread;
	public boolean readThreadEscaped;
	/**
	 * The array lengths here and the two native padding bytes must add up to the native size.
	 */
	public final byte[] reserved = new byte[199];

	/**
	 * Constructor that sets up the arrays for the defines in StructSizes that are OS dependent
	 */
	public MessageBusClient() {
		// Array fields must be sized before JNA computes the layout, hence assignment in the
		// constructor.
		super();
		messageEvent = new byte[StructSizes.EVENT_SIZE];
		lockMutex = new byte[StructSizes.MUTEX_SIZE];
		lockMutexRef = new byte[StructSizes.EVENT_PTR_SIZE];
		readThread = new byte[StructSizes.THREAD_SIZE];
	}

	protected List<String> getFieldOrder() {
		return Arrays.asList("magic", "uuid", "version", "readPosition", "messageEvent", "processId", "lockMutex", "lockMutexRef", "shutdown", "readingThread", "readThread", "readThreadEscaped", "reserved");
	}
}
