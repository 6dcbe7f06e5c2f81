package lib.common.io.util;

import java.io.Closeable;
import java.io.IOException;

/**
 * Stream helpers.
 */
public class StreamUtils {
	
	/**
	 * Closes the stream, ignoring a null stream and any error on close.
	 */
	public static void close(Closeable stream) {
		if(stream == null) {
			return;
		}
		try {
			// The close error is dropped, so a close in a finally block never replaces the
			// caller's own exception.
			stream.close();
		}
		catch(IOException e) {
		}
	}

}
