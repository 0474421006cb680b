/**
 * Ticks the watchdog (HO-WATCHDOG) once a second while the canvas is the running one, so that a
 * long stall of the device pauses the game.
 */
public final class CanvasMonitor implements Runnable {

    private final GameCanvas canvas;

    public CanvasMonitor(GameCanvas canvas) {
        this.canvas = canvas;
        if (Platform.watchdogEnabled) {
            new Thread(this).start();
        }
    }

    public final void run() {
        while (GameCanvas.getInstance() == canvas) {
            Platform.tick();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
