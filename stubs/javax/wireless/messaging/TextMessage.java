// Stands in for the WMA (JSR 120) interface javax.wireless.messaging.TextMessage; only what GameCanvas.sendSms uses.
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String data);

    String getPayloadText();
}
