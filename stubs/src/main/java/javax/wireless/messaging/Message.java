// Stand-in for the Wireless Messaging API (no served package holds it): a received message.
package javax.wireless.messaging;

public interface Message {
}
