package com.garrafen.messagebus;

import java.util.UUID;

/**
 * Told when another client opens or closes the bus it listens on.
 */
public interface MessageBusPresenceListener {
	/**
	 * Called with the other client's id, as its getUuid returns.
	 */
	void clientArrived(UUID uuid);

	void clientDeparted(UUID uuid);
}
