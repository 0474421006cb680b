/**
 * Ticks the watchdog (HO-WATCHDOG) four times per timeout while the canvas is the running one, so
 * that a stall of the device as long as the timeout pauses the game.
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
                Thread.sleep(Platform.watchdogTimeout / 4);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
