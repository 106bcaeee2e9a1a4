final class RenderTask implements Runnable {
   private final int step;
   private final int steps;
   private final int textId;
   private final int renderW;

   RenderTask(int step, int steps, int textId, int w) {
      this.step = step;
      this.steps = steps;
      this.textId = textId;
      this.renderW = w;
   }

   /**
    * loadingPending is cleared only after this step's loading screen is drawn.
    */
   public final void run() {
      GameCanvas.drawLoadingScreen(this.step, this.steps, this.textId);
      GameCanvas.loadingPending = false;
   }
}
