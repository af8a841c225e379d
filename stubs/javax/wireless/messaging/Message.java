// Stand-in for the JSR-120 (Wireless Messaging API) interface javax.wireless.messaging.Message,
// with only the members the client and the SMS connection stand-in use.
package javax.wireless.messaging;

public interface Message {
	void setAddress(String address);

	String getAddress();
}
