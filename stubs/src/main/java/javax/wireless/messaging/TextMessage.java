// Stand-in for JSR-120 (Wireless Messaging API): only the types SmsSender uses; see org.microemu.cldc.sms.Connection.
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String text);

    String getPayloadText();
}
