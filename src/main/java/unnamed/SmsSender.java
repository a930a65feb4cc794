package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender extends Thread {

	private String number = "";

	private String text = "";

	private static SmsSender instance = null;

	private static boolean ready = true;

	private SmsSender(String number, String text) {
		this.number = number;
		this.text = text;
	}

	public static void send(String number, String text) {
		if (instance == null) {
			instance = new SmsSender(number, text);
			instance.start();
		} else {
			instance.number = number;
			instance.text = text;
			if (ready) {

				synchronized (instance) {
					instance.notify();
				}
			}
		}
	}

	private static boolean sendSms(String destinationAddress, String payloadText) {
		boolean result = false;

		destinationAddress = "sms://" + destinationAddress;
		MessageConnection messageConn = null;
		TextMessage txtMsg = null;
		try {
			messageConn = (MessageConnection) Connector
					.open(destinationAddress);

			txtMsg = (TextMessage) messageConn.newMessage(MessageConnection.TEXT_MESSAGE);

			txtMsg.setAddress(destinationAddress);
			txtMsg.setPayloadText(payloadText);

			messageConn.send(txtMsg);

			result = true;
		} catch (Exception e) {
			result = false;
		}

		return result;
	}

	public final void run() {
		while (true) {
			synchronized (instance) {
				ready = false;

				sendSms(number, text);

				ready = true;

				try {
					instance.wait();
				} catch (Exception e) {
				}
			}
		}
	}

}
