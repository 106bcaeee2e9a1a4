// Stand-in for the phone's SMS billing: MicroEmulator's Connector opens "sms://..." through the class
// org.microemu.cldc.sms.Connection. Every send answers unpaid (IOException) unless a test's own call
// has set Connection.paid; nothing in the game or in the run sets it. A paid send is kept in lastAddress / lastText.
package org.microemu.cldc.sms;

import java.io.IOException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class Connection implements org.microemu.cldc.ClosedConnection {
    public static boolean paid;
    public static String lastAddress, lastText;

    public javax.microedition.io.Connection open(final String name) throws IOException {
        return new MessageConnection() {
            public Message newMessage(String type) {
                if (!TEXT_MESSAGE.equals(type)) {
                    throw new IllegalArgumentException("only text messages: " + type);
                }
                return new TextMessage() {
                    String text;

                    public void setPayloadText(String t) {
                        text = t;
                    }

                    public String getPayloadText() {
                        return text;
                    }
                };
            }

            public void send(Message message) throws IOException {
                if (!paid) {
                    throw new IOException("unpaid");
                }
                lastAddress = name;
                lastText = ((TextMessage) message).getPayloadText();
            }

            // Sends still work after close here; WMA's send throws IOException once closed.
            public void close() {
            }
        };
    }
}
