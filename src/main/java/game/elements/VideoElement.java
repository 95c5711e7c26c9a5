/*
 * Plays video through a media.MediaPlayer that feeds a GLVideoTexture, which becomes the element's
 * GL element. The element keeps its own playing flag apart from the player's state. start sets the
 * flag, posts any pre-start callback to the main thread and starts the player only once it is
 * prepared; pause and completion clear the flag. Player errors are logged, set the error flag and
 * make the element leave. Every loadVideo variant hands off to the player's loadMedia and logs
 * exceptions instead of throwing them.
 */
package game.elements;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import app.BaseApplication;
import app.CoreApplication;

import display.gl.GLVideoTexture;

import game.GameStepObject;
import game.RenderableObject;

import java.util.Locale;

import media.DownloadManager;
import media.MediaManager;

public class VideoElement extends SceneElement
						  implements RenderableObject, GameStepObject {

	private final GLVideoTexture videoTexture;
	private final media.MediaPlayer mediaPlayer;
	/**
	 * -1 until a scheduler assigns a priority through the RenderableObject and GameStepObject
	 * setters.
	 */
	private int renderPrio = -1;
	private int gameStepPrio = -1;
	private boolean error = false;
	private boolean trackPlaying = false;
	media.MediaPlayer.SelfRunnable preStartCallback = null;

	public VideoElement() {
		super();

		setName("video");

		mediaPlayer = new media.MediaPlayer();
		// This back-link lets the error listener find the owning element from the player.
		mediaPlayer.setVideoElement(this);

		this.videoTexture = new GLVideoTexture();
		videoTexture.setMediaPlayer(mediaPlayer);
		setGlElement(videoTexture);
		setAlpha(1.0f);

		mediaPlayer.setOnErrorListener((mp, what, extra) -> {
			VideoElement videoElement = mediaPlayer.getVideoElement();
			CoreApplication.logMsg(String.format(Locale.ENGLISH,
					"VideoElement(%s).mediaPlayer.OnErrorListener() path=%s what=%d extra=%d",
					videoElement.getName(), mediaPlayer.getFilePath(),
					what, extra),
					true);

			videoElement.error = true;
			// Sets the flag that isError reports, then begins the element's leave with the
			// argument 2.0.
			videoElement.elementLeave(2.0);
			return false;
		});
	}

	@Override
	public int getRenderPrio() {
		return renderPrio;
	}

	@Override
	public void setRenderPrio(int prio) {
		this.renderPrio = prio;
	}

	@Override
	public int getGameStepPrio() {
		return gameStepPrio;
	}

	@Override
	public void setGameStepPrio(int prio) {
		this.gameStepPrio = prio;
	}

	@Override
	public void setName(String name) {
		super.setName(name);
		// The guard is needed because the constructor calls setName("video") before setGlElement,
		// when the GL element is still null.
		if (getGlElement() != null)
			getGlElement().setName(name);
	}

	@Override
	public void onRemove() {
		super.onRemove();
		// Pauses only when the player is really playing, and logs the file path, or "null", as it
		// does.
		if (mediaPlayer.isPlaying()) {
			String filePath = mediaPlayer.getFilePath();
			CoreApplication.logMsg(String.format(Locale.ENGLISH, "VideoElement.onRemove() pause() filename=%s",
					filePath == null ? "null" : filePath));
			pause();
		}
	}

	public GLVideoTexture getVideoTexture() {
		return videoTexture;
	}

	public media.MediaPlayer getMediaPlayer() { return this.mediaPlayer; }

	public boolean isError() {
		return error;
	}

	public boolean isPlaying() {
		return trackPlaying;
	}
	private void setPlaying(boolean value) {
		this.trackPlaying = value;
	}

	protected void setPreStartCallback(media.MediaPlayer.SelfRunnable callback) {
		// Binds the callback to this element's player before storing it.
		callback.setThisPlayer(mediaPlayer);
		preStartCallback = callback;
	}

	public void start() {
		// The trackPlaying check makes a repeated start do nothing until pause or completion
		// clears the flag.
		if (!isPlaying()) {
			setPlaying(true);
			if (getMediaPlayer().isPrepared()) {
				try {
					if (preStartCallback != null) {
						// The callback runs later on the main looper and may run after the player
						// has started. The catch covers only creating the handler and posting.
						Handler mainHandler = new Handler(Looper.getMainLooper());
						mainHandler.post(preStartCallback);
					}
				} catch (Exception e) {
					// An error in the callback is handled as non-critical
					BaseApplication.logMsg("VideoElement.start() preStartCallback ("
							+ mediaPlayer.getFilePath() + ") " + e.getMessage());
				}
				// The completion listener is installed before each start, so the end of playback
				// resets trackPlaying.
				getMediaPlayer().setOnCompletionListener(videoCompletion);
				getMediaPlayer().start();
			}
			else
				startWhenNotPrepared();
		}
	}

	/**
	 * Called when start comes before the player is prepared; trackPlaying is already true at that
	 * point. It does nothing here.
	 */
	public void startWhenNotPrepared() {}

	public void pause() {
		// The flag is cleared even when the player is not prepared, so a later start tries again.
		if (isPlaying()) {
			setPlaying(false);
			if (getMediaPlayer().isPrepared()) {
				if (getMediaPlayer().isPlaying()) {
					getMediaPlayer().pause();
				}
			}
		}
	}

	private void resetPlayer() { }

	/**
	 * Internal completion handler: it logs, clears the playing flag and then forwards to the
	 * listener set through setOnCompletionListener, if any.
	 */
	private MediaPlayer.OnCompletionListener videoCompletion = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			String filePath = mediaPlayer.getFilePath();
			CoreApplication.logMsg(String.format(Locale.ENGLISH,
					"VideoElement.videoCompletion.onCompletion() filename=%s",
					filePath == null ? "null" : filePath));
			setPlaying(false);
			if (playerCompletion != null)
				playerCompletion.onCompletion(mp);
		}
	};

	private MediaPlayer.OnCompletionListener playerCompletion = null;
	public void setOnCompletionListener(MediaPlayer.OnCompletionListener completionListener) {
		this.playerCompletion = completionListener;
	}

	/**
	 * Media objects load with NO_DOWNLOAD, and failures are logged with the media's name and path.
	 */
	public void loadVideo(MediaManager.Media media, media.MediaPlayer.SelfRunnable callback) {
		try {
			mediaPlayer.loadMedia(media, callback, DownloadManager.DownloadType.NO_DOWNLOAD);
		} catch (Exception e) {
			CoreApplication.logMsg(
					String.format("VideoElement.loadVideo(%s) path=%s err=%s",
							media.name(), media.getPath(), e.getMessage()), true);
		}
	}

	public void loadVideo(String videoFile) {
		loadVideo(videoFile, DownloadManager.DownloadType.NO_DOWNLOAD);
	}

	void loadVideo(String videoFile, DownloadManager.DownloadType downloadType) {
		// Convenience path: it adds to the cache and passes no success or error callbacks.
		loadVideo(videoFile, downloadType, true, null, null);
	}

	protected void loadVideo(String videoFile,
			DownloadManager.DownloadType downloadType,
			boolean addToCache,
			media.MediaPlayer.SelfRunnable callback,
			media.MediaPlayer.SelfRunnable errorCallback) {
		try {
			mediaPlayer.loadMedia(videoFile, downloadType, addToCache, callback, errorCallback);
		} catch (Exception e) {
			CoreApplication.logMsg(
					String.format("VideoElement.loadVideo(%s) err=%s",
							(videoFile == null ? "null" : videoFile), e.getMessage()), true);
		}
	}

}
