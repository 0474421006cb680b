/**
 * Turns timestamps fed to tick into song time: start takes the last ticked time as its base, and
 * each tick while running sets elapsed to time since start less Assets.audioSyncOffset. nowMillis,
 * lastTime and speedScale are static, shared by every Clock.
 */
public final class Clock {

    public static long nowMillis = 0;
    public static int speedScale = 0;
    public static long lastTime = 0;
    private long startTime = 0;
    public int elapsed = 0;
    private boolean paused = true;

    public final void start() {
        startTime = nowMillis;
        lastTime = nowMillis;
        elapsed = 0;
        paused = false;
    }

    public final void pause() {
        elapsed = 0;
        paused = true;
        speedScale = 0;
    }

    public final void tick(long timeNow) {
        nowMillis = timeNow;
        if (!paused) {
            int deltaTime = (int) (nowMillis - lastTime);
            lastTime = nowMillis;

                speedScale = 65536 - Platform.fixedDiv(deltaTime, 1000);

            elapsed = (int) (nowMillis - startTime - Assets.audioSyncOffset);
        }
    }
}
