// Stand-in for the Wireless Messaging API: a message carrying bytes.
package javax.wireless.messaging;

public interface BinaryMessage extends Message {

	byte[] getPayloadData();
}
