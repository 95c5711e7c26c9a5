/*
 * Owns the game's short sound effects and the explosion video, and routes play, pause, stop and
 * isPlaying for them. Four looping burst sounds load under the Wi-Fi download policy and get a
 * shared random pitch ratio once each is prepared. Five one-shot explosion sounds load with no
 * callback and no download, and one video element plays the explosion clip. All other media are
 * passed to the game's media manager. Construction sits in a single try, so a failure leaves the
 * later fields null.
 */
package media;

import app.BaseApplication;
import app.CoreApplication;

import display.gl.GLVideoTexture;

import game.BaseGame;
import game.GameHelper;
import game.elements.VideoElement;

import java.util.Locale;

import media.DownloadManager.DownloadType;
import media.MediaManager.Media;
import media.MediaPlayer.SelfRunnable;

public class MediaManagerSoundBank {
  private MediaPlayer
          soundLaserBurst1, soundLaserBurst2, soundPlasmaBurst1, soundPlasmaBurst2,
          explode1, explode2, explode3, explode4, explode5;
  private VideoElement
          videoExplode1;

  MediaManagerSoundBank() {
    try {
      // Drawn once, so all four bursts get the same ratio. A nextFloat of 0.75 gives 0.5, which
      // MediaPlayer.start turns into pitch 1.1.
      float ratio = CoreApplication.rand.nextFloat() * 2 - 1;
      // onLoadEffect is called once per player because each SelfRunnable holds a single player
      // reference.
      soundLaserBurst1 = new MediaPlayer(Media.FX_LASER_BURST1, onLoadEffect(ratio), DownloadType.WIFI);
      soundLaserBurst2 = new MediaPlayer(Media.FX_LASER_BURST2, onLoadEffect(ratio), DownloadType.WIFI);
      soundPlasmaBurst1 = new MediaPlayer(Media.FX_PLASMA_BURST1, onLoadEffect(ratio), DownloadType.WIFI);
      soundPlasmaBurst2 = new MediaPlayer(Media.FX_PLASMA_BURST2, onLoadEffect(ratio), DownloadType.WIFI);
      // With no callback and the default NO_DOWNLOAD policy, these load only if the media is an
      // asset or is already stored locally.
      explode1 = new MediaPlayer(Media.FX_EXPLODE_1, null);
      explode2 = new MediaPlayer(Media.FX_EXPLODE_2, null);
      explode3 = new MediaPlayer(Media.FX_EXPLODE_3, null);
      explode4 = new MediaPlayer(Media.FX_EXPLODE_4, null);
      explode5 = new MediaPlayer(Media.FX_EXPLODE_5, null);
      videoExplode1 = new VideoElement();
      SelfRunnable explodeVideoPrepared = new SelfRunnable() {
        @Override
        public void run() {
          // Runs after the video player is prepared. It does nothing if preparation has not
          // finished or no element is attached.
          MediaPlayer player = getThisPlayer();
          if (player.isPrepared() && player.getVideoElement() != null) {
            VideoElement videoFX = player.getVideoElement();
            int width = player.getVideoWidth();
            int height = player.getVideoHeight();
            GLVideoTexture vt = videoFX.getVideoTexture();
            // Fits the texture to the same 1000 by GAME_HEIGHT area that is given to the element's
            // size below.
            vt.expandSourceTextureToFitTarget(width, height, 1000f, GameHelper.GAME_HEIGHT);
            vt.setSourceTextureRatio(1f, 1f);
            videoFX.initRendering();
            player.setLooping(false);
            CoreApplication.logMsg(String.format(Locale.ENGLISH,
                    "MediaManagerSoundBank.onVideoPrepared(%s)", player.getFilePath()));
            // The player is started here only if the element already reports that it is playing.
            if (videoFX.isPlaying()) {
              player.start();
            }
          }
        }
      };
      videoExplode1.loadVideo(Media.VID_EXPLODE1, explodeVideoPrepared);
      videoExplode1.getPosition().set(500f, GameHelper.GAME_HEIGHT / 2);
      videoExplode1.setColor(0xffffffff);
      videoExplode1.getSize().set(1000f, GameHelper.GAME_HEIGHT);
      videoExplode1.setAlpha(1f);
      videoExplode1.setName("video-explode1-");
    } catch (Exception e) {
      BaseApplication.logMsg(String.format(Locale.ENGLISH, "MediaManagerSoundBank() err=%s", e.getMessage()));
    }
  }

  /**
   * Rewinds only the four burst sounds, and only those that are playing. Pause plus seekTo(0)
   * keeps each one prepared, whereas the platform's stop would require a new prepare before
   * starting again. A null field throws, and the catch then skips the remaining players.
   */
  void reset() {
    try {
      if (soundLaserBurst1.isPlaying()) {
        soundLaserBurst1.pause();
        soundLaserBurst1.seekTo(0);
      }
      if (soundLaserBurst2.isPlaying()) {
        soundLaserBurst2.pause();
        soundLaserBurst2.seekTo(0);
      }
      if (soundPlasmaBurst1.isPlaying()) {
        soundPlasmaBurst1.pause();
        soundPlasmaBurst1.seekTo(0);
      }
      if (soundPlasmaBurst2.isPlaying()) {
        soundPlasmaBurst2.pause();
        soundPlasmaBurst2.seekTo(0);
      }
    } catch (Exception e) {
      BaseApplication.logMsg(String.format(Locale.ENGLISH, "PlayerSoundBank.reset() err=%s", e.getMessage()));
    }
  }

  /**
   * Returns a fresh SelfRunnable on each call. It stores the ratio as both the pitch and the speed
   * ratio of its player, and MediaPlayer.start reads them when the sound next starts.
   */
  SelfRunnable onLoadEffect(final float ratio) {
    return new SelfRunnable() {
      @Override
      public void run() {
        BaseApplication.logMsg(String.format(Locale.ENGLISH,
                "MediaManagerSoundBank.onLoadEffect(%s) ratio=%.2f", getThisPlayer().getFilePath(), ratio));
        getThisPlayer().setPitchRatio(ratio);
        getThisPlayer().setSpeedRatio(ratio);
      }
    };
  }

  public void play(Media media) {
    switch (media) {
      case FX_LASER_BURST1:
      case FX_LASER_BURST2:
      case FX_PLASMA_BURST1:
      case FX_PLASMA_BURST2:
        // Each later test also fires while mp is still null, so the requested player wins. If that
        // field is null, the next non-null field down the chain is taken; for example,
        // FX_LASER_BURST1 with soundLaserBurst1 null resolves to soundLaserBurst2.
        MediaPlayer mp = null;
        if (media == Media.FX_LASER_BURST1) {
          mp = soundLaserBurst1;
        }
        if (media == Media.FX_LASER_BURST2 || mp == null) {
          mp = soundLaserBurst2;
        }
        if (media == Media.FX_PLASMA_BURST1 || mp == null) {
          mp = soundPlasmaBurst1;
        }
        if (media == Media.FX_PLASMA_BURST2 || mp == null) {
          mp = soundPlasmaBurst2;
        }
        // Bursts loop until paused or stopped. The prepared and not-playing checks turn a repeat
        // call while the sound plays into a no-op rather than a restart.
        if (mp != null && mp.isPrepared() && !mp.isPlaying()) {
          mp.setLooping(true);
          mp.start();
        }
        break;
      case FX_EXPLODE_1:
      case FX_EXPLODE_2:
      case FX_EXPLODE_3:
      case FX_EXPLODE_4:
      case FX_EXPLODE_5:
        mp = null;
        if (media == Media.FX_EXPLODE_1) {
          mp = explode1;
        }
        if (media == Media.FX_EXPLODE_2 || mp == null) {
          mp = explode2;
        }
        if (media == Media.FX_EXPLODE_3 || mp == null) {
          mp = explode3;
        }
        if (media == Media.FX_EXPLODE_4 || mp == null) {
          mp = explode4;
        }
        if (media == Media.FX_EXPLODE_5 || mp == null) {
          mp = explode5;
        }
        // Explosions play once, and a call while the same explosion is still playing is ignored.
        if (mp != null && mp.isPrepared() && !mp.isPlaying()) {
          mp.setLooping(false);
          mp.start();
        }
        break;
      default:
        BaseGame.mediaManager().play(media);
        break;
    }
  }

  public void pause(Media media) {
    switch (media) {
      case FX_LASER_BURST1:
      case FX_LASER_BURST2:
      case FX_PLASMA_BURST1:
      case FX_PLASMA_BURST2:
      case FX_EXPLODE_1:
      case FX_EXPLODE_2:
      case FX_EXPLODE_3:
      case FX_EXPLODE_4:
      case FX_EXPLODE_5:
        // Same chain as in play, extended over all nine players. For an explosion media, mp first
        // picks up soundLaserBurst2 through the null test, and the exact match further down then
        // overwrites it.
        MediaPlayer mp = null;
        if (media == Media.FX_LASER_BURST1) {
          mp = soundLaserBurst1;
        }
        if (media == Media.FX_LASER_BURST2 || mp == null) {
          mp = soundLaserBurst2;
        }
        if (media == Media.FX_PLASMA_BURST1 || mp == null) {
          mp = soundPlasmaBurst1;
        }
        if (media == Media.FX_PLASMA_BURST2 || mp == null) {
          mp = soundPlasmaBurst2;
        }
        if (media == Media.FX_EXPLODE_1 || mp == null) {
          mp = explode1;
        }
        if (media == Media.FX_EXPLODE_2 || mp == null) {
          mp = explode2;
        }
        if (media == Media.FX_EXPLODE_3 || mp == null) {
          mp = explode3;
        }
        if (media == Media.FX_EXPLODE_4 || mp == null) {
          mp = explode4;
        }
        if (media == Media.FX_EXPLODE_5 || mp == null) {
          mp = explode5;
        }
        // Pausing keeps the playback position, unlike stop below.
        if (mp != null && mp.isPlaying()) {
          mp.pause();
        }
        break;
      default:
        BaseGame.mediaManager().pause(media);
        break;
    }
  }

  /**
   * Same routing as pause, but it calls the platform stop on the resolved player.
   */
  public void stop(Media media) {
    switch (media) {
      case FX_LASER_BURST1:
      case FX_LASER_BURST2:
      case FX_PLASMA_BURST1:
      case FX_PLASMA_BURST2:
      case FX_EXPLODE_1:
      case FX_EXPLODE_2:
      case FX_EXPLODE_3:
      case FX_EXPLODE_4:
      case FX_EXPLODE_5:
        MediaPlayer mp = null;
        if (media == Media.FX_LASER_BURST1) {
          mp = soundLaserBurst1;
        }
        if (media == Media.FX_LASER_BURST2 || mp == null) {
          mp = soundLaserBurst2;
        }
        if (media == Media.FX_PLASMA_BURST1 || mp == null) {
          mp = soundPlasmaBurst1;
        }
        if (media == Media.FX_PLASMA_BURST2 || mp == null) {
          mp = soundPlasmaBurst2;
        }
        if (media == Media.FX_EXPLODE_1 || mp == null) {
          mp = explode1;
        }
        if (media == Media.FX_EXPLODE_2 || mp == null) {
          mp = explode2;
        }
        if (media == Media.FX_EXPLODE_3 || mp == null) {
          mp = explode3;
        }
        if (media == Media.FX_EXPLODE_4 || mp == null) {
          mp = explode4;
        }
        if (media == Media.FX_EXPLODE_5 || mp == null) {
          mp = explode5;
        }
        if (mp != null && mp.isPlaying()) {
          mp.stop();
        }
        break;
      default:
        BaseGame.mediaManager().stop(media);
        break;
    }
  }

  public boolean isPlaying(Media media) {
    switch (media) {
      case FX_LASER_BURST1:
      case FX_LASER_BURST2:
      case FX_PLASMA_BURST1:
      case FX_PLASMA_BURST2:
      case FX_EXPLODE_1:
      case FX_EXPLODE_2:
      case FX_EXPLODE_3:
      case FX_EXPLODE_4:
      case FX_EXPLODE_5:
        MediaPlayer mp = null;
        if (media == Media.FX_LASER_BURST1) {
          mp = soundLaserBurst1;
        }
        if (media == Media.FX_LASER_BURST2 || mp == null) {
          mp = soundLaserBurst2;
        }
        if (media == Media.FX_PLASMA_BURST1 || mp == null) {
          mp = soundPlasmaBurst1;
        }
        if (media == Media.FX_PLASMA_BURST2 || mp == null) {
          mp = soundPlasmaBurst2;
        }
        if (media == Media.FX_EXPLODE_1 || mp == null) {
          mp = explode1;
        }
        if (media == Media.FX_EXPLODE_2 || mp == null) {
          mp = explode2;
        }
        if (media == Media.FX_EXPLODE_3 || mp == null) {
          mp = explode3;
        }
        if (media == Media.FX_EXPLODE_4 || mp == null) {
          mp = explode4;
        }
        if (media == Media.FX_EXPLODE_5 || mp == null) {
          mp = explode5;
        }
        // False when the resolved player is null as well as when it is silent.
        return (mp != null && mp.isPlaying());
      default:
        return BaseGame.mediaManager().isPlaying(media);
    }
  }

  /**
   * Only VID_EXPLODE1 is handled, and any other media returns null. The element is returned even
   * when its player is not prepared, in which case nothing starts. Seeking to 0 after start
   * replays the clip from the beginning on each call.
   */
  public VideoElement videoPlay(Media media) {
    VideoElement videoFX = null;
    switch (media) {
      case VID_EXPLODE1:
        videoFX = videoExplode1;
        if (videoFX != null && videoFX.getMediaPlayer().isPrepared()) {
          videoFX.start();
          videoFX.getMediaPlayer().seekTo(0);
        }
        break;
    }
    return videoFX;
  }
}
