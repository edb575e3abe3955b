// Stand-in for the Wireless Messaging API: a message carrying text.
package javax.wireless.messaging;

public interface TextMessage extends Message {

	String getPayloadText();
}
