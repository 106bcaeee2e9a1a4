import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends one SMS off the calling thread; smsPending is cleared and a repaint requested whether
 * sending succeeded or failed.
 */
class SmsSender extends Thread {
    private final SmsWrapperCanvas owner;
    
    SmsSender(final SmsWrapperCanvas owner) {
        this.owner = owner;
    }
    
    public void run() {
        MessageConnection open = null;
        try {
            String s = "";
            final String s2 = "sms://";
            // A debug number, when set, is used instead of the selected profile's number.
            if (SmsWrapperCanvas.getDebugNumber() != null) {
                s = new StringBuffer().append(s2).append(SmsWrapperCanvas.getDebugNumber()).toString();
            }
            else {
                s = new StringBuffer().append(s2).append(SmsWrapperCanvas.profilesData[SmsWrapperCanvas.getSelectedProfile()][10]).toString();
            }
            SmsWrapperCanvas.log(new StringBuffer().append("smsAdress: ").append(s).toString());
            open = (MessageConnection)Connector.open(s);
            SmsWrapperCanvas.log(new StringBuffer().append("Connection opened - conn: ").append(open).toString());
            final TextMessage textMessage = (TextMessage)open.newMessage("text");
            SmsWrapperCanvas.log(new StringBuffer().append("TextMessage created - msg: ").append(textMessage).toString());
            textMessage.setPayloadText(SmsWrapperCanvas.getSmsContent());
            try {
                sleep(200L);
            }
            catch (Exception ex) {}
            open.send(textMessage);
            SmsWrapperCanvas.log("Message sent!");
            // Reached only if send returned without throwing, so the records are written only
            // after a send.
            SmsWrapperCanvas.setSmsEnabled(true);
            SmsWrapperCanvas.writeRecord("rmsSMS", "1");
            SmsWrapperCanvas.writeRecord("rmsCode", SmsWrapperCanvas.getUnlockCode());
            try {
                sleep(100L);
            }
            catch (Exception ex2) {}
        }
        catch (Exception ex3) {
            // Any failure, from opening the connection to sending, disables SMS and cancels the
            // pending URL open.
            SmsWrapperCanvas.setSmsEnabled(false);
            SmsWrapperCanvas.setPendingOpenUrl(false);
            SmsWrapperCanvas.log("SMS sent failed!");
            ex3.printStackTrace();
        }
        // Runs on both paths; a close failure is only logged.
        try {
            open.close();
            SmsWrapperCanvas.log("Connection closed!");
        }
        catch (Exception ex4) {
            ex4.printStackTrace();
            SmsWrapperCanvas.log("Failed to close connection!");
        }
        SmsWrapperCanvas.smsPending = false;
        SmsWrapperCanvas.setNeedsRepaint(true);
        SmsWrapperCanvas.log("SMS Thread ended!");
    }
}
