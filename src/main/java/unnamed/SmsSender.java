/*
 * Sends text messages on one background thread, which the first send call creates and which then
 * stays alive. Later calls overwrite the number and text and wake the thread. If several calls
 * arrive while a message is going out, only the latest number and text are sent next.
 */
package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender extends Thread {

	private String number = "";

	private String text = "";

	private static SmsSender instance = null;

	/**
	 * False while the worker is sending, so send only notifies a worker that may be waiting.
	 */
	private static volatile boolean ready = true;

	// a message asked for that the worker has not taken up yet
	private static volatile boolean pending = false;

	private SmsSender(String number, String text) {
		this.number = number;
		this.text = text;
	}

	public static void send(String number, String text) {
		if (instance == null) {
			instance = new SmsSender(number, text);
			instance.start();
		} else {
			// the worker takes the number and the text together
			synchronized (SmsSender.class) {
				instance.number = number;
				instance.text = text;
			}
			// pending is set before ready is checked, so a request that arrives during a send
			// makes the worker loop again instead of waiting.
			pending = true;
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
		} finally {
			try {
				if (messageConn != null) {
					messageConn.close();
				}
			} catch (Exception e) {
			}
		}

		return result;
	}

	/**
	 * Loops forever. Each pass reads the number and text together, sends, then waits on instance
	 * unless a new request arrived. Because the instance lock is held while sending, a notify in
	 * send blocks until the worker waits.
	 */
	public final void run() {
		while (true) {
			synchronized (instance) {
				ready = false;
				pending = false;

				String to;
				String body;
				synchronized (SmsSender.class) {
					to = number;
					body = text;
				}
				sendSms(to, body);

				ready = true;

				try {
					if (!pending) {
						instance.wait();
					}
				} catch (Exception e) {
				}
			}
		}
	}

}
