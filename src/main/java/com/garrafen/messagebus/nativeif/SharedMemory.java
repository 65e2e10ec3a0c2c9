package com.garrafen.messagebus.nativeif;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * struct SharedMemory
 * {
 * SharedHandle_t handle;   // Handle to shared memory location
 * char* name;              // Public name of shared memory location
 * size_t size;             // Size of shared memory space
 * void *buffer;            // Pointer to local address space of shared memory
 * bool firstAccess;        // Signals that this is the first time that the shared memory has been mapped into local address space
 * };
 */

public class SharedMemory extends Structure {
	public static class ByReference extends SharedMemory implements Structure.ByReference {
	}

	/**
	 * Fixed 8 bytes for the OS handle; size is size_t natively but declared int here.
	 */
	public byte[] handle = new byte[8];
	public Pointer name;
	public int size;
	public Pointer buffer;
	/**
	 * Field order must match the native struct for JNA offsets to line up.
	 */
	public boolean firstAccess;

	protected List<String> getFieldOrder() {
		return Arrays.asList("handle", "name", "size", "buffer", "firstAccess");
	}
}
