final class RenderTask implements Runnable {
   private final int renderX;
   private final int renderY;
   private final int renderZ;
   private final int renderW;

   RenderTask(int x, int y, int z, int w) {
      this.renderX = x;
      this.renderY = y;
      this.renderZ = z;
      this.renderW = w;
   }

   public final void run() {
      GameCanvas.drawRender(this.renderX, this.renderY, this.renderZ);
      GameCanvas.loaderFailed = false;
   }
}
