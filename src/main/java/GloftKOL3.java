/**
 * Gates the game behind SmsWrapperCanvas.isDemoAllowed(). When it returns true, each lifecycle
 * call goes to CanvasMidlet. Otherwise startApp shows a lazily created SmsWrapperCanvas, and pause
 * and destroy do nothing.
 */
public class GloftKOL3 extends CanvasMidlet {
   public static GloftKOL3 instance;
   public static boolean started = false;
   private boolean initialized = false;
   private static SmsWrapperCanvas loader;

   public GloftKOL3() {
      this.init();
   }

   public void init() {
      if (this.initialized) {
         return;
      }
      this.initialized = true;
      GloftKOL3.instance = this;
   }

   @Override
   public void startApp() {
      if (SmsWrapperCanvas.isDemoAllowed()) {
         super.startApp();
      } else {
         // The loader is static, so the same instance is shown again on each blocked start.
         if (GloftKOL3.loader == null) {
            GloftKOL3.loader = new SmsWrapperCanvas();
         }

         GloftKOL3.loader.showOnDisplay();
      }
   }

   @Override
   public void pauseApp() {
      if (SmsWrapperCanvas.isDemoAllowed()) {
         // Any exception from the parent pause is swallowed, so it does not reach the platform.
         try {
            super.pauseApp();
         } catch (Exception e) {
         }
      }
   }

   @Override
   public void destroyApp( boolean unconditional) {
      if (SmsWrapperCanvas.isDemoAllowed()) {
         try {
            // Passes true whatever unconditional was.
            super.destroyApp(true);
         } catch (Exception e) {
         }
      }
   }
}
