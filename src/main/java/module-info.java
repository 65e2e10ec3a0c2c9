/**
 * Module exporting both packages and passing the JNA dependency on to its users.
 */
module MessageBusJava {
	requires transitive jna;

	exports com.garrafen.messagebus;
	exports com.garrafen.messagebus.nativeif;
}
