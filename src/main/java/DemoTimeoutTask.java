import java.util.Timer;
import java.util.TimerTask;

public class DemoTimeoutTask extends TimerTask
{
    /**
     * Each call starts a new Timer thread; the task runs once after n milliseconds.
     */
    public static void schedule2(final long n) {
        new Timer().schedule(new DemoTimeoutTask(), n);
    }
    
    @Override
    public void run() {
        SmsWrapperCanvas.log("Demo Time ended!");
        GloftKOL3.started = false;
        SmsWrapperCanvas.demoExpired = true;
        SmsWrapperCanvas.canvasInstance.loadImages();
        SmsWrapperCanvas.canvasInstance.loadFonts();
        SmsWrapperCanvas.canvasInstance.setState(10, 0);
        SmsWrapperCanvas.canvasInstance.repaint();
    }
}
