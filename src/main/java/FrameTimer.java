public final class FrameTimer {

    public static long currentTime = 0;
    public static int speedScale = 0;
    public static long lastTime = 0;
    private long startTime = 0;
    public int elapsedOffset = 0;
    private boolean paused = true;

    public final void resume() {
        startTime = currentTime;
        elapsedOffset = 0;
        paused = false;
    }

    public final void pause() {
        elapsedOffset = 0;
        paused = true;
        speedScale = 0;
    }

    /**
     * Stores the time in all cases; scale and elapsed time only move while running.
     */
    public final void update(long timeNow) {
        currentTime = timeNow;
        if (!paused) {
            int deltaTime = (int) (currentTime - lastTime);
            lastTime = currentTime;

                // Scale in 16.16 fixed point, reduced by the frame time over 1000.
                speedScale = 65536 - Platform.divide(deltaTime, 1000);

            // Song position in milliseconds since resume, shifted by the audio sync setting.
            elapsedOffset = (int) (currentTime - startTime - Config.audioSyncOffset);
        }
    }
}
