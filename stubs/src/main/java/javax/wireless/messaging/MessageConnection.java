// Stand-in for the Wireless Messaging API: a connection that messages are received from.
package javax.wireless.messaging;

import java.io.IOException;

public interface MessageConnection {

	Message receive() throws IOException;
}
