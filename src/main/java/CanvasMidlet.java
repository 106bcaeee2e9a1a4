/*
 * Shows a single GameCanvas and runs it on its own thread on first start; later starts show it
 * again and resume it if paused, pauseApp pauses the game before reporting, and destroyApp clears
 * the display and drops the canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CanvasMidlet extends MIDlet {
   private boolean initialized = false;
   static CanvasMidlet instance;
   static GameCanvas canvas = null;
   static Display display = null;

   public void startGame() {
      // Prevents a second canvas and thread from being created, because startApp can be called
      // again after every pause.
      if (this.initialized) {
         return;
      }

      this.initialized = true;
      instance = this;
      canvas = new GameCanvas();
      Display.getDisplay(this).setCurrent(canvas);
      new Thread(canvas).start();
   }

   @Override
   public void startApp() {
      this.startGame();

      if (display == null) {
         display = Display.getDisplay(this);
      }

      display.setCurrent(canvas);

      if (GameCanvas.paused) {
         GameCanvas.resumeGame();
      }
   }

   @Override
   public void pauseApp() {
      GameCanvas.pauseGame();
      this.notifyPaused();
   }

   @Override
   public void destroyApp( boolean unconditional) {
      Display.getDisplay(this).setCurrent(null);
      this.notifyDestroyed();
      canvas = null;
   }
}
