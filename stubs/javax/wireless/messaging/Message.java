// Stands in for the WMA (JSR 120) interface javax.wireless.messaging.Message, which no registry serves;
// only what GameCanvas.sendSms uses.
package javax.wireless.messaging;

public interface Message {
}
