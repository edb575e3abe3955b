// Stand-in for the Wireless Messaging API: told when a message waits on a connection.
package javax.wireless.messaging;

public interface MessageListener {

	void notifyIncomingMessage(MessageConnection conn);
}
