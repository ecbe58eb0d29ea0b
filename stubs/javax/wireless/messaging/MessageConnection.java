// Stands in for the WMA (JSR 120) interface javax.wireless.messaging.MessageConnection, opened by
// Connector.open("sms://NUMBER"); only what GameCanvas.sendSms uses.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
