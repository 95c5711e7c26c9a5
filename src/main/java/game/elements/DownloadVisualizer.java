package game.elements;

import android.graphics.PointF;

import game.GameHelper;

import java.util.LinkedList;
import java.util.Queue;

import network.DownloadTask;

/**
 * A download progress marker that slides horizontally into a numbered slot along the bottom of the
 * game area and grows or shrinks toward a target scale. Callers set the slot with updateDimensions
 * and may jump there at once with forceUpdateDimensions; gameStep then moves and resizes it. Those
 * three methods lock on the instance, so slot changes from other threads don't interleave with a
 * step. The marker also carries the download task, a file name, initialized and finished flags,
 * and a FIFO queue of runnables for after the download.
 */
public class DownloadVisualizer extends ProgressVisualizer {

    private boolean initialized = false;

    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    private boolean finished = false;

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    private Queue<Runnable> postDownloadRunnables = new LinkedList<>();

    /**
     * This returns the live queue itself, so callers can poll queued runnables from it directly.
     */
    public Queue<Runnable> getPostDownloadRunnables() {
        return postDownloadRunnables;
    }

    public void addPostDownloadRunnable(Runnable runnable) {
        postDownloadRunnables.add(runnable);
    }

    public String filename = "";

    private DownloadTask downloadTask = null;

    public DownloadTask getDownloadTask() {
        return downloadTask;
    }

    public void setDownloadTask(DownloadTask downloadTask) {
        this.downloadTask = downloadTask;
    }

    private PointF intendedPosition = new PointF(0, 0);

    private PointF getIntendedPosition() {
        return intendedPosition;
    }

    private float currentSize = 0;
    private float intendedSize = 1;
    private float sizingSpeed = 0.2f;

    public void setSizing(float intendedSize, float sizingSpeed) {
        this.intendedSize = intendedSize;
        this.sizingSpeed = sizingSpeed;
    }

    /**
     * Slot x is PADDING + SIZE / 2 + (PADDING + SIZE) * counter, so counter 0 centres the marker
     * in the first slot. Only the target is set here; the marker slides there in gameStep.
     */
    public synchronized void updateDimensions(int counter) {
        float targetY = GameHelper.GAME_HEIGHT - PADDING - SIZE / 2.f;
        float targetX = PADDING + SIZE / 2.f + (PADDING + SIZE) * counter;
        getIntendedPosition().x = targetX;
        getIntendedPosition().y = targetY;
    }

    /**
     * Both x and y jump to the target. gameStep only ever animates x, so y reaches the target only
     * here.
     */
    public synchronized void forceUpdateDimensions() {
        getPosition().x = getIntendedPosition().x;
        getPosition().y = getIntendedPosition().y;
    }

    @Override
    public void gameStep(double elapsedTime) {
        synchronized (this) {
            super.gameStep(elapsedTime);

            // When the marker is more than one MOVE_SPEED away, its speed scales with the
            // distance, capped at twice MOVE_SPEED. For example, a gap of 1.5 times MOVE_SPEED
            // gives 1.5 times the speed. Each step is clamped so it never overshoots.
            double dif = getIntendedPosition().x - getPosition().x;
            float speed = MOVE_SPEED;
            float progress = (float) Math.abs(dif / speed);
            if (progress > 2) progress = 2;
            if (progress > 1) speed *= 1.0f * progress;
            if (dif < 0) {
                float curr = getPosition().x - (float) elapsedTime * speed;
                curr = curr < getIntendedPosition().x ? getIntendedPosition().x : curr;
                getPosition().x = curr;
            } else if (dif > 0) {
                float curr = getPosition().x + (float) elapsedTime * speed;
                curr = curr > getIntendedPosition().x ? getIntendedPosition().x : curr;
                getPosition().x = curr;
            }

            // The scale starts at 0, so a new marker grows from nothing. With the default target
            // of 1 and speed of 0.2, it reaches full SIZE after 5 units of elapsed time.
            dif = intendedSize - currentSize;
            if (dif < 0) {
                currentSize = currentSize - (float) elapsedTime * sizingSpeed;
                if (currentSize < intendedSize) {
                    currentSize = intendedSize;
                }
            } else if (dif > 0) {
                currentSize = currentSize + (float) elapsedTime * sizingSpeed;
                if (currentSize > intendedSize) {
                    currentSize = intendedSize;
                }
            }
            getSize().set(currentSize * SIZE, currentSize * SIZE);
        }
    }

}
