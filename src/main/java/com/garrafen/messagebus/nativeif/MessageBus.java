package com.garrafen.messagebus.nativeif;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * typedef struct
 * {
 * struct SharedMemory sharedMemory;           // Pointer to shared memory structure
 * struct MessageBusShared * shared;           // Pointer to memory mapped shared structure
 * struct MessageBusClient * client;           // Pointer to memory mapped client structure
 * struct MessageBusClientList * clientList;   // Pointer to memory mapped client list structure
 * struct MessageBusMessageList * messageList; // Pointer to memory mapped client list structure
 * uint8_t * buffer;                           // Pointer to memory mapped buffer used for storing messages
 * void * osPrivate;                           // Pointer to OS specific structure
 * } MessageBus;
 */
public class MessageBus extends Structure {
	/**
	 * ByReference lets JNA map a returned struct pointer directly onto this type.
	 */
	public static class ByReference extends MessageBus implements Structure.ByReference {
	}

	/**
	 * Field types and order must match the native struct exactly; JNA computes offsets from
	 * getFieldOrder.
	 */
	public SharedMemory.ByReference sharedMemory;
	/**
	 * These pointers map the shared memory, so reading their fields sees live data written by
	 * other processes.
	 */
	public MessageBusShared.ByReference shared;
	public MessageBusClient.ByReference client;
	public Pointer clientList;
	public Pointer messageList;
	public Pointer buffer;
	public Pointer osPrivate;

	protected List<String> getFieldOrder() {
		return Arrays.asList("sharedMemory", "shared", "client", "clientList", "messageList", "buffer", "osPrivate");
	}
}
