/*
 * Extends the platform media player with a per-media volume factor, an optional pitch shift,
 * lock-guarded loaded, prepared and downloading flags, and a load path that reads from external
 * storage or downloads first. Asset media are handed to the media manager. Other media try the
 * local file, and if it is absent and the policy allows, the filename goes to the download manager
 * with a callback that retries the file once the download ends. When preparation completes, the
 * listener marks the player prepared and posts the stored SelfRunnable, which already holds a
 * reference to this player.
 */
package media;

import android.media.PlaybackParams;
import android.media.VolumeShaper;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import app.BaseApplication;
import app.CoreApplication;

import game.BaseGame;
import game.elements.VideoElement;

import java.io.File;
import java.util.Locale;

import media.DownloadManager.DownloadType;
import media.MediaManager.Media;

public class MediaPlayer extends android.media.MediaPlayer {

  /**
   * myVolume is the media's own factor and currentVolume is the last level set through setVolume;
   * the platform receives their product. When both pitchRatio and speedRatio are 0, start() plays
   * normally without changing playback params.
   */
  private float
          myVolume, currentVolume,
          pitchRatio = 0, speedRatio = 0;
  private String filePath = null;
  private boolean
          loaded = false,
          error = false,
          prepared = false;
  private VideoElement videoElement = null;

  private SelfRunnable postPreparedCallback = null;
  private boolean downloading = false;

  public MediaPlayer() {
    currentVolume = 1f;
    setOnPreparedListener(new OnPreparedListener());
    // Records the failure for isError, and onPrepared clears it after a later successful prepare.
    // Returning false reports the error as unhandled, which the platform follows with its
    // completion callback.
    setOnErrorListener((mp, what, extra) -> {
      CoreApplication.logMsg(String.format(Locale.ENGLISH,
              "MediaPlayer().OnErrorListener() path=%s what=%d extra=%d",
              ((MediaPlayer) mp).getFilePath(), what, extra), true);
      error = true;
      return false;
    });
  }

  MediaPlayer(Media media, SelfRunnable preparedCallback) {
    this(media, preparedCallback, DownloadType.NO_DOWNLOAD);
  }

  MediaPlayer(Media media, SelfRunnable preparedCallback, DownloadType downloadType) {
    this();
    loadMedia(media, preparedCallback, downloadType);
  }

  /**
   * Asset media keep the callback and load through the media manager. Other media take the
   * file-or-download path with fromFile true and no error callback. In both cases the volume is
   * set before loading starts.
   */
  public void loadMedia(Media media, SelfRunnable preparedCallback, DownloadType downloadType) {
    if (media.isAsset()) {
      filePath = media.getPath();
      if (preparedCallback != null) {
        setPostPreparedCallback(preparedCallback);
      }
      setMyVolume(media.getVolume());
      BaseGame.mediaManager().loadAssetMedia(this, media);
    } else {
      filePath = media.getPath();
      setMyVolume(media.getVolume());
      loadMedia(filePath, downloadType, true, preparedCallback, null);
    }
  }

  public void setPitchRatio(float pitchRatio) {
    this.pitchRatio = pitchRatio;
  }

  public void setSpeedRatio(float speedRatio) {
    this.speedRatio = speedRatio;
  }

  public String getFilePath() {
    return filePath;
  }

  public synchronized boolean isLoaded() {
    return loaded;
  }

  private synchronized void setLoaded(boolean loaded) {
    this.loaded = loaded;
  }

  public boolean isError() {
    return error;
  }

  public synchronized boolean isPrepared() {
    return prepared;
  }

  private synchronized void setPrepared(boolean prepared) {
    this.prepared = prepared;
  }

  public VideoElement getVideoElement() {
    return videoElement;
  }

  public void setVideoElement(VideoElement videoElement) {
    this.videoElement = videoElement;
  }

  private void setPostPreparedCallback(SelfRunnable callback) {
    callback.setThisPlayer(this);
    this.postPreparedCallback = callback;
  }

  /**
   * Clears the flags as well, so callers that check isPrepared will not start this player until it
   * is prepared again.
   */
  @Override
  public void reset() {
    super.reset();
    setLoaded(false);
    setPrepared(false);
  }

  /**
   * File drops the trailing separator, so the result is the external storage root, then the fixed
   * folder, then the filename, with one slash between each.
   */
  private String getCompletePath(String filename) {
    return new File(Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/neonproject/") + "/" + filename;
  }

  private boolean sourceFileExists(String fullPath) {
    return new File(fullPath).exists();
  }

  /**
   * Returns true whenever the file exists, even if setting the source or the synchronous prepare
   * throws; false tells the caller to try a download. loaded is set before prepare, so it shows
   * that a source was attached.
   */
  private boolean setDataSourceFromFile(String filename) {
    String sourcePath = getCompletePath(filename);
    if (sourceFileExists(sourcePath)) {
      try {
        setDataSource(BaseApplication.instance().getBaseContext(), Uri.parse(sourcePath));
        setLoaded(true);
        prepare();
      } catch (Exception e) {
        BaseApplication.logMsg("MediaPlayer.setDataSourceFromFile(" + sourcePath + ") " + e.getMessage());
      }
      return true;
    }
    return false;
  }

  public synchronized boolean isDownloading() {
    return downloading;
  }

  private synchronized void setDownloading(boolean downloading) {
    this.downloading = downloading;
  }

  public float getMyVolume() {
    return myVolume;
  }

  /**
   * Reapplies the stored level with the new factor, which makes left and right equal. After
   * setVolume(1, 0.6), setMyVolume(0.5) sends 0.4 to both channels.
   */
  public void setMyVolume(float myVolume) {
    this.myVolume = myVolume;
    setVolume(currentVolume, currentVolume);
  }

  /**
   * Stores the average of the two levels and passes each level scaled by myVolume. For example,
   * myVolume 0.5 and (1, 0.6) give currentVolume 0.8 and platform volumes 0.5 and 0.3. myVolume
   * starts at 0, so any call before setMyVolume sends silence.
   */
  @Override
  public void setVolume(float leftVolume, float rightVolume) {
    currentVolume = (leftVolume + rightVolume) / 2f;
    super.setVolume(leftVolume * myVolume, rightVolume * myVolume);
  }

  public VolumeShaper getShaper() {
    return shaper;
  }

  /**
   * On API 26 and later, a shaper created through createVolumeShaper reports the volume in place
   * of the product. If reading it throws, the error is logged and the product is kept.
   */
  public float getVolume() {
    float vol = myVolume * currentVolume;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      try {
        if (getShaper() != null) {
          vol = getShaper().getVolume();
        }
      } catch (Exception e) {
        BaseApplication.logMsg("MediaPlayer.getVolume() " + e.getMessage());
      }
    }
    return vol;
  }

  private VolumeShaper shaper = null;

  @Override
  public VolumeShaper createVolumeShaper(VolumeShaper.Configuration configuration) {
    shaper = super.createVolumeShaper(configuration);
    return shaper;
  }

  public void loadMedia(String filename, DownloadType downloadType, boolean fromFile, SelfRunnable preparedCallback, SelfRunnable onError) {
    filePath = filename;
    if (preparedCallback != null) {
      setPostPreparedCallback(preparedCallback);
    }
    if (setDataSourceFromFile(filename)) {
      return;
    }
    boolean download = false;
    // NO_DOWNLOAD matches no case, so download stays false.
    switch (downloadType) {
      case WIFI:
        download = BaseApplication.getWifiConnector().isWifiConnected();
        break;
      case INTERNET:
        download = true;
        break;
    }
    // If the policy forbids a download, or one is already running for this player, only onError is
    // posted, on the main looper. Otherwise the flag is set before connecting so a second load
    // cannot start another download. onPost retries the file, posts onError if the file is still
    // missing, and then clears the flag.
    if (download && !isDownloading()) {
      setDownloading(true);
      Runnable onPost = () -> {
        try {
          if (fromFile) {
            setDataSourceFromFile(filename);
          }
          if (!sourceFileExists(getCompletePath(filename)) && onError != null)
            new Handler().post(onError);
        } catch (Exception e) {
          BaseApplication.logMsg("MediaPlayer.loadMedia() setPostExecuteCallback new Runnable() " + filename + "; " + e.getMessage());
        }
        setDownloading(false);
      };
      BaseGame.downloadManager().connectDownloadVisualizer(filename, onPost);
    } else if (onError != null) {
      try {
        new Handler(Looper.getMainLooper()).post(onError);
      } catch (Exception e) {
        BaseApplication.logMsg("MediaPlayer.loadMedia() " + filename + "; " + e.getMessage());
      }
    }
  }

  @Override
  public void start() throws IllegalStateException {
    // Pitch maps a ratio in -1..1 linearly onto 0.8..1.2, so a ratio of 0.5 gives 0.2 × 0.5 + 1.0
    // = 1.1. Speed maps onto 1..1, so it stays 1 whatever speedRatio is. On API 23 and later this
    // branch applies the params in place of super.start; below that level it starts without them.
    if (pitchRatio == 0 && speedRatio == 0) {
      super.start();
    } else {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        float pmin = 0.8f, pmax = 1.2f;
        float smin = 1f, smax = 1f;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          PlaybackParams params = getPlaybackParams();
          float pitch = (((pmax - pmin) / 2f) * pitchRatio) + ((pmin + pmax) / 2f);
          float speed = (((smax - smin) / 2f) * speedRatio) + ((smin + smax) / 2f);
          params.setPitch(pitch);
          params.setSpeed(speed);
          setPlaybackParams(params);
        }
      } else {
        super.start();
      }
    }

  }

  public class OnPreparedListener implements android.media.MediaPlayer.OnPreparedListener {
    @Override
    public void onPrepared(android.media.MediaPlayer mp) {
      BaseApplication.logMsg(String.format(Locale.ENGLISH,
              "MediaPlayer.OnPreparedListener.onPrepared() length=%d name=%s",
              mp.getDuration(), ((MediaPlayer) mp).getFilePath()));
      // Flagged before the callback is posted, so isPrepared checks inside the callback pass. An
      // error left from an earlier attempt is cleared.
      setPrepared(true);
      if (error) {
        error = false;
      }
      try {
        if (postPreparedCallback != null) {
          new Handler().post(postPreparedCallback);
        }
      } catch (Exception e) {
        BaseApplication.logMsg("MediaPlayer.OnPreparedListener.onPrepared(" + filePath + ") " + e.getMessage());
      }
    }
  }

  /**
   * Lets a prepared callback reach its player, because setPostPreparedCallback stores the player
   * here before the callback is posted. It holds one player per instance, so each player needs its
   * own instance.
   */
  public static abstract class SelfRunnable implements Runnable {
    private MediaPlayer thisPlayer = null;

    public MediaPlayer getThisPlayer() {
      return thisPlayer;
    }

    public void setThisPlayer(MediaPlayer thisPlayer) {
      this.thisPlayer = thisPlayer;
    }
  }
}
