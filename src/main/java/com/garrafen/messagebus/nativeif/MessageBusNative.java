package com.garrafen.messagebus.nativeif;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

public interface MessageBusNative extends Library {
	/**
	 * Loaded once when the interface is first used; a missing native library makes class
	 * initialization fail.
	 */
	MessageBusNative INSTANCE = Native.loadLibrary("message-bus", MessageBusNative.class);

	/**
	 * MessageBus *message_bus_open(const char *name, size_t bufferSize, size_t maxClients, size_t maxMessages);
	 */
	MessageBus.ByReference message_bus_open(String name, int bufferSize, int maxClients, int maxMessages);

	/**
	 * bool message_bus_close(MessageBus *bus);
	 */
	boolean message_bus_close(Pointer bus);

	/**
	 * bool message_bus_send(MessageBus *bus, const uint8_t *dest, const void *buffer, size_t length);
	 */
	boolean message_bus_send(Pointer bus, byte[] dest, byte[] buffer, int length);

	/**
	 * bool message_bus_recv(MessageBus *bus, MessageBusMessage *msg, void *buffer, size_t length);
	 */
	boolean message_bus_recv(Pointer bus, MessageBusMessage msg, Pointer buffer, int length);

	/**
	 * const char *message_bus_get_last_error();
	 */
	String message_bus_get_last_error();

	/**
	 * bool message_bus_client_active(MessageBus *bus, const uint8_t *uuid);
	 */
	boolean message_bus_client_active(Pointer bus, byte[] uuid);

	/**
	 * void message_bus_set_snoop(MessageBus *bus, bool snoop);
	 */
	@SuppressWarnings("unused")
	void message_bus_set_snoop(Pointer bus, boolean snoop);

	/**
	 *   void message_bus_add_presence_listener(MessageBus *bus, void (*fPtr)(MessageBus *bus, const uint8_t *uuid, bool arrival));
	 */
	void message_bus_add_presence_listener(Pointer bus, PresenceCallback callback);

	/**
	 *   void message_bus_remove_presence_listener(MessageBus *bus, void (*fPtr)(MessageBus *bus, const uint8_t *uuid, bool arrival));
	 */
	void message_bus_remove_presence_listener(Pointer bus, PresenceCallback callback);

	/**
	 * JNA converts instances into native function pointers; the Java object must stay strongly
	 * reachable while registered.
	 */
	interface PresenceCallback extends Callback {
		void invoke(Pointer bus, Pointer uuid, boolean arrival);
	}
}
