// Stand-in for an SMS implementation of the "sms" scheme in MicroEmulator: Connector.open("sms://NUMBER")
// loads this class by name. Nothing is sent; each text is recorded as one line on System.out and
// appended to the file named by the system property sms.log (default target/sms.log).
package org.microemu.cldc.sms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {

	private String number;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
		String address = name.startsWith("sms://") ? name.substring("sms://".length()) : name;
		if (!address.matches("\\+?[0-9]+")) {
			throw new IOException("Not a phone number: " + address);
		}
		number = address;
		return this;
	}

	public Message newMessage(String type) {
		// JSR-120 also accepts "binary"; this stub rejects every type but "text".
		if (!"text".equals(type)) {
			throw new IllegalArgumentException("Only text messages: " + type);
		}
		Text message = new Text();
		message.setAddress("sms://" + number);
		return message;
	}

	public void send(Message message) throws IOException {
		String to = message.getAddress() == null ? number : message.getAddress().replaceFirst("^sms://", "");
		String text = ((TextMessage) message).getPayloadText();
		String line = "SMS to " + to + ": " + String.valueOf(text).replace("\r", "").replace("\n", "\\n");
		System.out.println(line);
		File log = new File(System.getProperty("sms.log", "target/sms.log"));
		if (log.getAbsoluteFile().getParentFile() != null) {
			log.getAbsoluteFile().getParentFile().mkdirs();
		}
		OutputStream out = new FileOutputStream(log, true);
		try {
			out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
		} finally {
			out.close();
		}
	}

	public void close() {
	}

	static class Text implements TextMessage {
		private String address, text;

		public void setAddress(String address) {
			this.address = address;
		}

		public String getAddress() {
			return address;
		}

		public void setPayloadText(String text) {
			this.text = text;
		}

		public String getPayloadText() {
			return text;
		}
	}
}
