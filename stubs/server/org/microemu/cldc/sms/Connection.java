/*
 * Stand-in for the phone's SMS service: the emulator's "sms://" connection.
 * MicroEmulator's Connector opens a URL "scheme:..." through the class org.microemu.cldc.<scheme>.Connection.
 * Nothing leaves the machine: each sent message is printed to stdout and kept in SENT for tests.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public final class Connection implements MessageConnection, ConnectionImplementation {

    /** Every message sent in this JVM, oldest first, as String[] {address, text}. */
    public static final Vector SENT = new Vector();

    /** How many connections are open (opened and not yet closed). */
    public static volatile int open;

    private String url;

    private boolean closed;

    public final javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
        url = name;
        open++;
        return this;
    }

    public final Message newMessage(String type) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("only text messages: " + type);
        }
        Text message = new Text();
        message.address = url;
        return message;
    }

    public final void send(Message message) throws IOException {
        if (closed) {
            throw new IOException("connection closed");
        }
        Text text = (Text) message;
        // Unlike JSR-120, whose send throws IllegalArgumentException for an incomplete message,
        // this stub records a missing address or text as null.
        String[] record = new String[] {text.address, text.payload};
        SENT.addElement(record);
        System.out.println("SMS to " + record[0] + ": " + record[1]);
    }

    public final void close() {
        if (!closed) {
            open--;
        }
        closed = true;
    }

    private static final class Text implements TextMessage {

        String address;

        String payload;

        public final void setAddress(String address) {
            this.address = address;
        }

        public final void setPayloadText(String text) {
            payload = text;
        }
    }
}
