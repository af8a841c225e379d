// Stand-in for the JSR-120 (Wireless Messaging API) interface
// javax.wireless.messaging.MessageConnection, with only the members the client calls.
package javax.wireless.messaging;

import java.io.IOException;

public interface MessageConnection extends javax.microedition.io.Connection {
	Message newMessage(String type);

	void send(Message message) throws IOException;
}
