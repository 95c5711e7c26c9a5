/*
 * Tracks one download per filename, each shown by an on-screen progress visualizer.
 * connectDownloadVisualizer is the entry point. The first call for a filename creates its
 * visualizer and DownloadTask, and later calls only queue their callback. When the task finishes,
 * every queued callback is posted through a Handler and the visualizer is removed from the queue,
 * the map and the slot numbering. The queue and map are guarded by this manager's lock, and
 * per-download state by each visualizer's own lock.
 */
package media;

import android.os.Handler;

import app.BaseApplication;
import app.CoreApplication;

import game.BaseGame;
import game.elements.DownloadVisualizer;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;

import network.DownloadTask;

public class DownloadManager {
  /**
   * Download policy read by MediaPlayer.loadMedia: NO_DOWNLOAD never fetches, WIFI fetches only
   * when a Wi-Fi connection is reported, and INTERNET always fetches. toString returns the same
   * text as the constant's name, and getValue gives 0, 1 or 2.
   */
  public enum DownloadType {
    NO_DOWNLOAD(0, "NO_DOWNLOAD"),
    WIFI(1, "WIFI"),
    INTERNET(2, "INTERNET");

    private final int value;
    private final String name;

    DownloadType(int value, String name) {
      this.value = value;
      this.name = name;
    }

    @Override
    public String toString() {
      return name;
    }

    public int getValue() {
      return value;
    }
  }

  /**
   * Queue order sets each visualizer's slot, and the map finds a visualizer by filename. Both
   * change together under this manager's lock, so a filename is in the map exactly when its
   * visualizer is queued.
   */
  private final Queue<DownloadVisualizer> visualizers = new LinkedList<>();
  private final Map<String, DownloadVisualizer> visualizersMap = new HashMap<>();

  /**
   * Renumbers from 0 in queue order, so after a removal the remaining visualizers move up one
   * slot. Each one is added to the scene only if it is not already there. The queue is copied
   * under the lock, and the slots are set on the copy outside it.
   */
  public void updateVisualizers() {
    int idx = 0;
    final DownloadVisualizer[] queued;
    synchronized (this) {
      queued = visualizers.toArray(new DownloadVisualizer[0]);
    }
    for (DownloadVisualizer v : queued) {
      v.updateDimensions(idx++);
      if (!BaseGame.scene().triangleElements.contains(v))
        BaseGame.scene().triangleElements.add(v);
    }
  }

  /**
   * Holding the lock across the check and the insert keeps two concurrent callers from creating
   * two visualizers for the same file.
   */
  private synchronized DownloadVisualizer getDownloadVisualizer(String filename) {
    if (visualizersMap.containsKey(filename)) {
      return visualizersMap.get(filename);
    } else {
      DownloadVisualizer visualizer = new DownloadVisualizer();
      visualizer.filename = filename;
      visualizersMap.put(filename, visualizer);
      visualizers.add(visualizer);
      return visualizer;
    }
  }

  void connectDownloadVisualizer(final String filename, final Runnable postDownloadCallback) {
    BaseApplication.logMsg("MediaPlayer.connectDownloadVisualizer() get " + filename);
    final DownloadVisualizer v = getDownloadVisualizer(filename);
    // Decided under the visualizer's lock so that exactly one caller starts the task. The task
    // wiring then happens outside that lock.
    final boolean initialize;
    synchronized (v) {
      if (!v.isInitialized()) {
        initialize = true;
        v.setInitialized(true);
        v.filename = filename;
        BaseApplication.logMsg("MediaPlayer.connectDownloadVisualizer() initialize " + filename);
        v.setDownloadTask(new DownloadTask());
        // getDownloadVisualizer has already queued the new visualizer, so this gives it its slot.
        // updateVisualizers takes the manager lock while this visualizer's lock is held, so code
        // that holds the manager lock must not wait on a visualizer lock.
        updateVisualizers();
        v.forceUpdateDimensions();
      } else {
        initialize = false;
      }
      // Checked under the same lock that the post-execute callback uses to set finished. A
      // callback is therefore either posted now or added before the list is walked.
      if (v.isFinished()) {
        try {
          CoreApplication.logMsg(String.format(Locale.ENGLISH,
                  "DownloadManager.connectDownloadVisualizer() visualizer.isFinished() call postDownloadCallback %s", filename));
          new Handler().post(postDownloadCallback);
        } catch (Exception e) {
          CoreApplication.logMsg(String.format(Locale.ENGLISH,
                  "DownloadManager.connectDownloadVisualizer() call postDownloadCallback err=%s", e.getMessage()));
        }
      } else {
        BaseApplication.logMsg("MediaPlayer.connectDownloadVisualizer() add postDownloadCallback");
        v.addPostDownloadRunnable(postDownloadCallback);
      }
    }
    if (initialize) {
      CoreApplication.logMsg("DownloadManager.connectDownloadVisualizer() setupDownloadTask");
      final DownloadTask download = v.getDownloadTask();
      download.setOnProgressCallback(new Runnable() {
        @Override
        public void run() {
          v.setTotalValue(download.getTotalValue());
          v.setProgress(download.getProgress());
          v.updateGraphic();
        }
      });
      download.setPostExecuteCallback(new Runnable() {
        @Override
        public void run() {
          // Set before walking the runnables, so a connect arriving from now on posts its callback
          // directly instead of adding to a list that is already being read.
          synchronized (v) {
            v.setFinished(true);
          }
          CoreApplication.logMsg(String.format(Locale.ENGLISH,
                  "DownloadManager.connectDownloadVisualizer() visualizer.setFinished(true) postDownloadRunnables.size=%d %s", v.getPostDownloadRunnables().size(), filename));
          int c = 0;
          for (Runnable r : v.getPostDownloadRunnables()) {
            try {
              CoreApplication.logMsg(String.format(Locale.ENGLISH,
                      "DownloadManager.connectDownloadVisualizer() call postDownloadCallback[%d]", ++c));
              new Handler().post(r);
            } catch (Exception e) {
              CoreApplication.logMsg(String.format(Locale.ENGLISH,
                      "DownloadManager.connectDownloadVisualizer() call postDownloadCallback err=%s", e.getMessage()));
            }
          }
          // Runs after all callbacks are posted, and renumbers the remaining visualizers.
          removeDownloadVisualizer(filename);
        }
      });
      CoreApplication.logMsg("DownloadManager.connectDownloadVisualizer() execute");
      download.executeOnExecutor(DownloadTask.getDownloadExecutor(), filename);
      CoreApplication.logMsg("DownloadManager.connectDownloadVisualizer() executed");
    }
  }

  private void removeDownloadVisualizer(String filename) {
    BaseApplication.logMsg("DownloadManager.removeDownloadVisualizer() " + filename);
    DownloadVisualizer visualizer = getDownloadVisualizer(filename);
    visualizer.setSizing(2, 0.25f);
    visualizer.elementLeave(4);
    visualizer.updateGraphic();
    removeVisualizer(visualizer);
  }

  private void removeVisualizer(DownloadVisualizer v) {
    synchronized (this) {
      visualizers.remove(v);
      visualizersMap.remove(v.filename);
    }
    updateVisualizers();
  }
}
