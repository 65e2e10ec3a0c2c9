package com.garrafen.messagebus.nativeif;

public class StructSizes {
	/**
	 * OS dependent sizes, in bytes, of the native lock, event, event pointer and thread types
	 * embedded in the message bus structures. Unknown systems get zero-sized fields.
	 */

	public static int MUTEX_SIZE = 0;
	public static int EVENT_SIZE = 0;
	public static int EVENT_PTR_SIZE = 0;
	public static int THREAD_SIZE = 0;

	static {
		// Matching is by substring of the lowercased os.name; "win" is checked first, so any name
		// containing it is treated as Windows.
		String os = System.getProperty("os.name").toLowerCase();

		if (os.contains("win")) {
			MUTEX_SIZE = 8;
			EVENT_SIZE = 8;
			EVENT_PTR_SIZE = 8;
			THREAD_SIZE = 12;
		} else if (os.contains("mac")) {
			MUTEX_SIZE = 64;
			EVENT_SIZE = 113;
			EVENT_PTR_SIZE = 8;
			// These sizes must equal the native sizes on each OS or every later struct field is
			// misread.
			THREAD_SIZE = 8; // sizeof(pthread_t)
		} else if (os.contains("nux")) {
			MUTEX_SIZE = 40;
			EVENT_SIZE = 89;
			EVENT_PTR_SIZE = 8;
			THREAD_SIZE = 8; // sizeof(pthread_t)
		}
	}
}
