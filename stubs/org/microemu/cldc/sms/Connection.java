// Stands in for MicroEmulator's sms:// connection (it has none): Connector.open("sms://NUMBER") gives this
// MessageConnection. SMS here is billing, so no message is ever sent: send() answers with an IOException,
// which GameCanvas.sendSms takes as "not sent".
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection c = new Connection();
        c.address = name;
        return c;
    }

    public Message newMessage(String type) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException(type);
        }
        return new Text();
    }

    public void send(Message msg) throws IOException {
        System.out.println("sms stand-in: not sent to " + address + ": " + ((TextMessage) msg).getPayloadText());
        throw new IOException("SMS not sent (billing stand-in)");
    }

    public void close() {
    }

    static class Text implements TextMessage {
        private String text;

        public void setPayloadText(String data) {
            text = data;
        }

        public String getPayloadText() {
            return text;
        }
    }
}
