/*
 * Hosts the game's main screen. onCreate sends control back to the loader when the game is not
 * initialized; otherwise it wires the game, score and control views to the global game state,
 * loads configuration and starts two handler timers that both drive iterate(). iterate() acts on
 * the static layout and score flags, blinks the Bluetooth-discoverable LED, runs the game state's
 * own iteration and invalidates views on fixed iteration counts. Lifecycle callbacks keep the
 * media-router presentation, battery receiver and orientation listener in step with visibility,
 * and report resume, pause and stop to the game state. Configuration round-trips through a
 * preferences file on external storage, with polygons stored under numbered keys.
 */
package app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.media.MediaRouter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.InputType;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ScrollView;

import androidx.preference.PreferenceManager;

import cz.broukpytlik.neonbase.R;

import display.GameGLRenderer;
import display.ProjectPresentation;

import game.BaseGame;
import game.ControlView;
import game.GameView;
import game.ScoreView;
import game.ServerPlayerInfo;
import game.geometry.Polygon;
import game.geometry.PolygonHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import network.BluetoothConnector;

public class BaseActivity extends CoreActivity {

	// iterate also while the activity is not visible
	public static boolean debugIterateOnPause;

	public static final boolean enableBitmapProjection = false;
	
	// in case the phone unable screen rotation, detect phone hw changes and rotate the view manually
	public static boolean enableReverseRotation = false;
	
	// logging motion
	public static final boolean debugLogMotion = false;
	
	// logging drawing of presentation
	public static final boolean debugLogDraw = false;
	
	// detetcing flipping over a device
	OrientationEventListener orientationEventListener = null;

	/**
	 * Maps the sensor angle to one of four quarter turns. On a change it requests the matching
	 * screen orientation and rotates the control view's parent. It does nothing unless
	 * enableReverseRotation is set.
	 */
	private class GameOrientationEventListener extends OrientationEventListener {
		GameOrientationEventListener(Context context, int rate) {
			super(context, rate);
		}

		@Override
		public void onOrientationChanged(int orientation) {
			// We keep the last known rotation in mLastRotation
			int rotation = mLastRotation;

			if (enableReverseRotation) {
				// At a boundary two ifs match and the later one wins: 45 gives 1, 135 gives 2, and
				// both 225 and 315 give 3. The unknown angle -1, for a device lying flat, matches
				// none and keeps mLastRotation.
				if (orientation >= 315 || (orientation <= 45 && orientation >= 0)) {
					rotation = 0;
				}
				if (orientation >= 45 && orientation <= 135) {
					rotation = 1;
				}
				if (orientation >= 135 && orientation <= 225) {
					rotation = 2;
				}
				if (orientation >= 225 && orientation <= 315) {
					rotation = 3;
				}

				// Only a change of quarter triggers the orientation request and relayout, so small
				// wobbles inside one sector do no work.
				if (rotation != mLastRotation) {
					switch (rotation) {
						case 0:
							BaseActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
							break;
						case 1:
							BaseActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
							break;
						case 2:
							BaseActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
							break;
						case 3:
							BaseActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
							break;
					}
					// Relies on the content view set in onCreate, which holds the control view
					// inside a ViewGroup.
					ControlView v = findViewById(R.id.control_view);
					ViewGroup p = (ViewGroup) v.getParent();
					if (rotation == 0 || rotation == 2) {
						p.setRotation(180f);
					}
					if (rotation == 1 || rotation == 3) {
						p.setRotation(180f);
					}
					// Only make a single layout call here for both orientation changes.
					p.requestLayout();
				}
				// Stored even when unchanged, so the next event compares against the latest
				// quarter.
				mLastRotation = rotation;
			}
		}
	}

	//
	// Handler for system messages
	//

	private static boolean updateMainLayout = false;
	/**
	 * Static flags that iterate() acts on, so code without an activity reference can ask for a
	 * relayout or a score repaint at the next iteration.
	 */
	private static boolean updateScoreView = false;
	
	public static void setUpdateMainLayout(boolean flag) {
		updateMainLayout = flag;
	}
	/**
	 * Only sets the flag. The score view is invalidated at the next iterate() call, which also
	 * clears it.
	 */
	public static void updateScoreView() {
		updateScoreView = true;
	}
	

	//
	// GLRenderer
	//

	private GameGLRenderer glRenderer = null;
	
	
	public GameGLRenderer getGlRenderer() {
		return(this.glRenderer);
	}
	
	public void setGlRenderer(GameGLRenderer renderer) {
		// Ties game textures to the renderer's life. Replacing one renderer with another drops
		// helper and game textures and rebuilds the game's. Clearing to null drops both, and a
		// first renderer builds the game's. Setting the same renderer again, or null over null,
		// changes nothing.
		if (glRenderer != renderer && glRenderer != null && renderer != null) {
			BaseApplication.logMsg("BaseActivity.setGlRenderer() overwriting previous glRenderer!");
			// cleanup both managers and reinitialize
			BaseGame.helper().deinitTextures();
			BaseGame.game().deinitTextures();
			BaseGame.game().initTextures();
		} else if (glRenderer != null && renderer == null) {
			// renderer released, clean up textures
			BaseGame.helper().deinitTextures();
			BaseGame.game().deinitTextures();
		} else if (glRenderer == null && renderer != null) {
			// new renderer, initialize textures
			BaseGame.game().initTextures();
		}
		this.glRenderer = renderer;
	}

	//
	// Display listener
	//
	
	DisplayManager.DisplayListener mDisplayListener = null;

	//
	// Iterating
	//
	
    public long timerIterTime = 0;
	
    // Runs one iteration each time it is posted
    private Handler timerIterateHandler = new Handler();
    /**
     * Runs one iterate() per post and does not repost itself, so each extra run needs a
     * postIterateHandler() call.
     */
    private Runnable timerIterateRunnable = new Runnable() {
		@Override
		public void run() {
			iterate();
		}
	};
	public void postIterateHandler(int delayMillis) {
		// Pending iterations are kept, this only adds one more.
		timerIterateHandler.postDelayed(timerIterateRunnable, delayMillis);
	}

    // Frequent iterating for control view
    private Handler timerCtlviewHandler = new Handler();
    /**
     * Reposts itself before iterating, which gives an iterate() about every 111 ms until onDestroy
     * removes it.
     */
    private Runnable timerCtlviewRunnable = new Runnable() {
		@Override
		public void run() {
			timerCtlviewHandler.postDelayed(this, 111);
			iterate();
		}
	};

	private GameView gameView = null;
	private ScoreView scoreView = null;
	private ControlView controlView = null;
	
	/**
	 * Last quarter turn chosen by the orientation listener, 0 to 3. It starts at 0, so a first
	 * reading in the 0 quarter triggers no change.
	 */
	private int mLastRotation = 0;

	/**
	 * Counts iterate() calls made while visible, or with debugIterateOnPause. The repaint and LED
	 * schedules are taken modulo this count.
	 */
	public int iterations = 0;
	/**
	 * Last seen discoverable state, used to restart the LED blink cycle when discovery turns on.
	 */
	private boolean oldBtDiscoverable = false;

	/**
	 * Both forwarders do nothing until onCreate has found the control view.
	 */
	public void connectToPlayer(ServerPlayerInfo info) {
		if (controlView != null) {
			controlView.connectToPlayer(info);
		}
	}
	public void resetController() {
		if (controlView != null) {
			controlView.resetController();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		CoreApplication.logMsg("BaseActivity.onCreate()");

		// The initialization check and the activity registration run under the application
		// instance's lock, so other code holding that lock sees them together.
		synchronized (BaseApplication.instance()) {
			if (!BaseGame.isInitialized()) {
				BaseGame.setActivity(null);
				// Game is not initialized yet, so start the loader again.
				super.onCreate(savedInstanceState);
				// super.onCreate has already run above, because Android requires it even for an
				// activity that finishes at once. The loader then starts and this activity closes.
				LoaderActivity.startNextActivity(false);
				finish();
				return;
			}
			if (BaseApplication.loaderActivity() != null) {
				BaseApplication.setLoaderActivity(null);
			}

			BaseGame.setActivity(this);
		}

		// The locale is applied before the layout is inflated, so inflated strings use the chosen
		// language.
		BaseApplication.instance().changeLocaleBySettings(getBaseContext());

		super.onCreate(savedInstanceState);

		setFullscreen();
		
        setContentView(R.layout.activity_control); // base layout
        
        // Setup the scroll view for logging
    	final ScrollView sv = findViewById(R.id.log_scroll);
    	final EditText et = findViewById(R.id.log_text);
    	BaseApplication.logListAttach(sv, et);
    	et.setRawInputType(InputType.TYPE_NULL); // this means read-only finally!! (on some Android versions)
    	
    	// Init game view
    	gameView = findViewById(R.id.game_view);
    	gameView.firstDisplay = true;
    	gameView.initRenderer();
    	
        // Init score view
    	scoreView = findViewById(R.id.score_view);
    	scoreView.setVisibility(View.INVISIBLE); // hidden by default
    	// The score and control views each handle their own touches.
    	scoreView.setOnTouchListener(scoreView);

        // Init game's controller view and model
    	controlView = findViewById(R.id.control_view);
    	controlView.setOnTouchListener(controlView);
    	BaseApplication.getControlHandler().setGameController(BaseGame.game());

    	// Get the media router service.
    	mediaRouter = (MediaRouter) getSystemService(MEDIA_ROUTER_SERVICE);

        // device id check, the result is not used
        "0000000000000000".equals(getAndroidID());

        // Created here, but enabled only in onResume and disabled in onStop.
        orientationEventListener = new GameOrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL);

        // Run this thread at the highest priority of its group
        Thread ct = Thread.currentThread();
        ThreadGroup g = ct.getThreadGroup();
        // getThreadGroup can return null, hence the check. Otherwise the UI thread is raised to
        // its group's maximum priority.
        if (g != null) {
        	ct.setPriority(g.getMaxPriority());
        }


		listDisplays();  // log the available displays

        // load configuration
        loadConfiguration();
        
        // Sets the layout flag, so the first iterate() applies mainLayout().
        requestMainLayout();
        
        // The demo starts only once per process, because the static flag is cleared first and a
        // recreated activity skips it.
        if (BaseApplication.firstTime) {
        	BaseApplication.firstTime = false;
        	
        	BaseGame.state().startDemo();
        }
        
        afterOnCreate();
        
        // Start timer iterate handler after everything else is initialized
        timerIterateHandler.postDelayed(timerIterateRunnable, 0);
        
        // Frequent ctlview repaint
        timerCtlviewHandler.postDelayed(timerCtlviewRunnable, 666);
    }

    //
    // Battery level
    //

    private float batteryLevel = 0;
	private boolean batteryCharging = false;
	
    /**
     * Tracks charging from the connect and disconnect broadcasts and from the battery status
     * extra. It also recomputes the percentage from any intent that carries level and scale.
     */
    private class PowerConnectionReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A null action would make the equals calls below throw.
			if (intent.getAction() ==  null) return; 
			if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
				batteryCharging = true;
			}
			if (intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {
				batteryCharging = false;
			}
			if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
				int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1); 
				batteryCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING) || 
								  (status == BatteryManager.BATTERY_STATUS_FULL);
			}
			// When level or scale is missing, the -1 defaults skip the update. Example: level 37
			// of scale 50 gives (37*100)/50 = 74.0.
			int rawlevel = intent.getIntExtra("level", -1);
			int scale = intent.getIntExtra("scale", -1);
			if (rawlevel >= 0 && scale > 0) {
				batteryLevel = (float) (rawlevel * 100) / scale;
			}
		}
    }
    private final PowerConnectionReceiver powerConnectionReceiver = new PowerConnectionReceiver();
    
    /**
     * Stays 0 until the first battery broadcast with level and scale arrives.
     */
    public float getBatteryLevel() { return batteryLevel; }
    public boolean isBatteryCharging() { return batteryCharging; }
    
    public void listDisplays() {
    	// Only logs each display's index and description.
    	DisplayManager dm = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
		Display[] displays = dm.getDisplays();
		for (int i = 0; i < displays.length; i++) {
			Display d = displays[i];
			String s = String.format(Locale.ENGLISH, "Display %d: %s\n", i, d.toString());
			CoreApplication.logMsg(s, true);
		}
    }

    //
    // Connection to projection displays
    //

    private MediaRouter mediaRouter;
	/**
	 * Non-null while a presentation exists for the selected live-video route's display. The
	 * dismiss listener and the lifecycle methods reset it.
	 */
	private ProjectPresentation mPresentation;

	/**
	 * Every route event rebuilds the presentation state from the selected route, not from the
	 * event arguments.
	 */
	private final MediaRouter.SimpleCallback mediaRouterCallback = new MediaRouter.SimpleCallback() {
		@Override
		public void onRouteSelected(MediaRouter router, int type, MediaRouter.RouteInfo info) {
			CoreApplication.logMsg("onRouteSelected: type=" + type + ", info=" + info);
			updatePresentation();
		}
		@Override
		public void onRouteUnselected(MediaRouter router, int type, MediaRouter.RouteInfo info) {
			CoreApplication.logMsg("onRouteUnselected: type=" + type + ", info=" + info);
			updatePresentation();
		}
		@Override
		public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo info) {
			CoreApplication.logMsg("onRoutePresentationDisplayChanged: info=" + info);
			updatePresentation();
		}
	};

	/**
	 * Brings the presentation in line with the selected live-video route. One on another display
	 * is dismissed, a missing one is created for a new display, and updateContents() then shows it
	 * or falls back to the game view.
	 */
	private void updatePresentation() {
		// Get the current route and its presentation display.
		MediaRouter.RouteInfo route = mediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO);
		Display presentationDisplay = route != null ? route.getPresentationDisplay() : null;
		
		// Dismiss the current presentation if the display has changed.
		if (mPresentation != null && mPresentation.getDisplay() != presentationDisplay) {
			CoreApplication.logMsg("Dismissing presentation because the current route no longer "
					+ "has a presentation display.");
			mPresentation.dismiss();
			mPresentation = null;
		}
		
		// Create a new presentation if needed, it is shown in updateContents().
		if (mPresentation == null && presentationDisplay != null) {
			CoreApplication.logMsg("Showing presentation on display: " + presentationDisplay);
			mPresentation = new ProjectPresentation(this, presentationDisplay);
			mPresentation.setOnDismissListener(mOnDismissListener);
		}

		updateContents();
	} 

	// Listens for when presentations are dismissed.
	private final DialogInterface.OnDismissListener mOnDismissListener =
			new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			// Ignores dismissals of presentations that have already been replaced, which would
			// otherwise null the current one.
			if (dialog == mPresentation) {
				CoreApplication.logMsg("Presentation was dismissed.");
				mPresentation = null;
				updateContents();
			}
		}
	};

	/**
	 * True as soon as a presentation exists, even before it has been shown.
	 */
	public boolean isPresentation() {
		return(mPresentation != null);
	}
	
	// Updates the content of the main activity when the presentation's content changes.
	private void updateContents() {
		// Show either the content in the main activity or the content in the
		// presentation.

		// Switch views
		if (mPresentation != null) {
			// With a presentation, the local game view is hidden and its GL thread paused, so only
			// the presentation's surface renders.
			gameView.setVisibility(View.INVISIBLE);
			gameView.onPause();

			try {
				mPresentation.show();
			} catch (WindowManager.InvalidDisplayException ex) {
				// Show fails when the display vanished between the route lookup and show. Dropping
				// the reference lets the next route event create a fresh presentation.
				CoreApplication.logMsg("Couldn't show presentation!  Display was removed in the meantime." + ex.getMessage());
				mPresentation = null; 
			}
			if (mPresentation != null) {
				mPresentation.getSurfaceView().setVisibility(View.VISIBLE);
				mPresentation.getSurfaceView().onResume();
			}
			// The score view ends up visible in both branches.
			scoreView.setVisibility(View.VISIBLE);
		} else {
			scoreView.setVisibility(View.VISIBLE);
			gameView.setVisibility(View.VISIBLE);
			gameView.onResume();
		}
			
		// Each content switch also schedules a relayout for the next iteration.
		requestMainLayout();
	}
    
    /**
     * Dismisses any presentation and hides and pauses the game view.
     */
    public void stopProjection()
    {
		if (mPresentation != null) {
			CoreApplication.logMsg("Dismissing presentation because the activity ends.");
			mPresentation.dismiss();
			mPresentation = null;
		}
		gameView.setVisibility(View.INVISIBLE);
		gameView.onPause();
    }
    
	@Override
    protected void onResume() {
        CoreApplication.logMsg("BaseActivity.onResume()");

    	super.onResume();

        // Listen for changes in the display settings.
        mediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, mediaRouterCallback);
        // Update the displays based on the routes.
        updatePresentation();
    	
        // batteryLevel
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
        // battery state at once.
        registerReceiver(powerConnectionReceiver, filter);
     	
		// Activate orientation event listener
		if (orientationEventListener.canDetectOrientation()) {
			// Enabled only when a sensor can report orientation; the listener still acts only with
			// enableReverseRotation.
			orientationEventListener.enable();
		} else {
			orientationEventListener.disable();
		}

		// now our state is resumed for the other objects 
		BaseGame.state().activityResume();
		
    }
    
    @Override
    protected void onPause() 
    {
        CoreApplication.logMsg("BaseActivity.onPause()");

		// Route callbacks stop while paused. onResume adds them again and re-runs
		// updatePresentation().
		mediaRouter.removeCallback(mediaRouterCallback);
 	
		updateContents();
		// the game view's GL thread pauses with the activity; a presentation is dismissed at onStop
		if (mPresentation == null) gameView.onPause();

		// now our state is paused for the other objects 
		BaseGame.state().activityPause();

		super.onPause();
    }

    @Override
    protected void onStop() {
        CoreApplication.logMsg("BaseActivity.onStop()");

        // Pairs with the registration in onResume.
        unregisterReceiver(powerConnectionReceiver);

        orientationEventListener.disable();
        
        // now our state is stopped for the other objects 
        BaseGame.state().activityStop();
        
        // save SharedPreferences
        saveConfiguration();
        
        // Presentations are dismissed only here, so one keeps showing while the activity is merely
        // paused.
        if (mPresentation != null) {
			CoreApplication.logMsg("Dismissing presentation because the activity is no longer visible.");
			mPresentation.dismiss();
			mPresentation = null;
        }

		super.onStop();
    	
    }

    @Override
    protected void onDestroy() {
        CoreApplication.logMsg("BaseActivity.onDestroy()");
        
        // Clears the game's activity reference and removes pending timer posts, so no iterate()
        // runs on a destroyed activity.
        BaseGame.setActivity(null);
        timerIterateHandler.removeCallbacks(timerIterateRunnable);
        timerCtlviewHandler.removeCallbacks(timerCtlviewRunnable);

        super.onDestroy();
    }

	/**
	 * Applies the log visibility setting and requests a layout of the control view. It locks this
	 * activity, like iterate()'s flag checks.
	 */
	public synchronized void mainLayout()
	{
		EditText txt = findViewById(R.id.log_text);
		if (txt != null) {
			txt.setVisibility(BaseApplication.enableLogVisibility ? View.VISIBLE : View.INVISIBLE); 
		}

		ControlView c = findViewById(R.id.control_view);
		ViewGroup parent = null;
		if (c != null) parent = (ViewGroup) c.getParent();

		if (c != null) c.requestLayout();
	}
	
	/**
	 * Same effect as setUpdateMainLayout(true), for callers holding an instance.
	 */
	public synchronized void requestMainLayout()
	{
		updateMainLayout = true;
	}

	/**
	 * Called by both timers and by postIterateHandler posts, all through handlers created on the
	 * UI thread. It handles the layout and score flags, runs the LED logic and the game's
	 * iteration, then schedules repaints.
	 */
	public void iterate()
	{
		synchronized (this) {
			if (updateMainLayout) // was requested via public static setUpdateMainLayout()
			{
				mainLayout();
        	}
        }
        synchronized (this) {
			if (updateScoreView) // was requested via public static updateScoreView()
			{
				// The flag is cleared after invalidating, so several updateScoreView() calls
				// before one iteration cause a single repaint.
				scoreView.invalidate();
				updateScoreView = false;
        	}
        }
        
        if (isActivityVisible() || debugIterateOnPause) {

        	iterations ++;
        	
    		// bluetoothDiscovering
    		if (BaseApplication.getBluetoothConnector() != null) {
    			if (oldBtDiscoverable != BaseApplication.getBluetoothConnector().isDiscoverable()) {
    				// Turning discoverable on resets the count to 0, so the blink cycle starts
    				// with the LED on. Turning it off leaves the count as it is.
    				if (oldBtDiscoverable ==  false ) iterations = 0;
    				oldBtDiscoverable = BaseApplication.getBluetoothConnector().isDiscoverable();
    			}
    			boolean ledOn = false;
    			if (BaseApplication.getBluetoothConnector().isDiscoverable()) {
        			if ((iterations % 161) < 7) ledOn = true; // LED blinks on for 7 of 161 iterations
        		}
        		// The control view is repainted only when the LED state flips, not on every
        		// iteration.
        		if (BluetoothConnector.bluetoothDiscoveringLEDState != ledOn) {
        			BluetoothConnector.bluetoothDiscoveringLEDState = ledOn;
        			if (controlView != null) controlView.invalidate();
        		}
    		}
        }
    	
		
    	// Main iteration
		
		BaseGame.state().iterate();
		
		//
		// Handling of view painting.
		//
		
		if (iterations % 7 == 0) scoreView.invalidate();
		
		// The control view repaints on every 7th iteration, or on every 3rd while the game is
		// paused or over. Iteration 21 always repaints, 9 repaints only when paused or over, and
		// 10 never does.
		if ((iterations % 7 == 0) // MAIN repaint call
		 || ((iterations % 3 == 0)
		 	&& (BaseGame.state().isGamePaused()
			|| BaseGame.state().isGameOver())))   
		{
			controlView.invalidate();
		}
		
	}

  // Repaints the control view.
  public void repaintControlView() {
    controlView.invalidate();
  }

  public ControlView getControlView() {
	  return controlView;
  }

	//
	// Configuration
	// 

	public String getConfigPath() {
		// External storage root plus the application's config directory, ending in a slash so file
		// names can be appended.
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + BaseApplication.instance().getConfigDirectory() + "/";
		return path;
	}
	public File getConfigFilename() {
		String path = getConfigPath() + "preferences.txt";
		File file = new File(path);
		return file;
	}
	
	public File getBackupFilename() {
		File root = Environment.getExternalStorageDirectory();
		// Named by date and hour, so all saves within one hour overwrite the same backup. It is
		// written to a fixed folder under the storage root, not under getConfigPath().
		String filename = String.format("backup-%s.txt", new SimpleDateFormat("yyyy-MM-dd_HH", Locale.ENGLISH).format(new Date()));

		String path = root.getAbsolutePath() + "/neonproject/" + filename;
		File file = new File(path);
		return file;
	}
	
	public void backupConfig() {
        // Copies the preferences file in 1 KB chunks. A missing source or any IO error only prints
        // a stack trace, leaving a partial backup or none.
        try (InputStream ins = new FileInputStream(getConfigFilename());
             OutputStream out = new FileOutputStream(getBackupFilename()))
        {
            byte[] buf = new byte[1024];
            int len;
            while ((len = ins.read(buf)) > 0)
            {
                out.write(buf, 0, len);
            }
        }
        catch(IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns preferences filled from the config file, seeding that file from the bundled default
	 * resource on first use. On failure it falls back to the default shared preferences.
	 */
	private SharedPreferences loadPreferences() {
		File file = getConfigFilename();
        if (!file.exists()) {
        	// err records the last step reached, so the logged value shows where seeding failed:
        	// err=2 means the first read threw, err=3 a write.
        	int err = 0;
            try {
            	// Make sure that the directory in which to copy a default preferences file exists:
            	File dir = new File(getConfigPath());
            	if (!dir.exists()) dir.mkdirs();

            	// Create empty preferences file
    			file.createNewFile();
    			FileOutputStream fOut = new FileOutputStream(file);

    			// Copy in default preferences
    			InputStream fIn = getResources().openRawResource(R.raw.default_preferences);
    			err = 1;
    			byte[] buffer = new byte[1024];
    			err = 2;
    			int size = 0;
    			while ((size = fIn.read(buffer)) != -1)
    			{
    				err = 3;
    		        fOut.write(buffer, 0, size);
    		        err = 4;
    			}
    			fIn.close();
    			fOut.close();
    			err = 5;
    			// Loads into the activity's private preferences, or uses the app defaults when the
    			// file cannot be loaded.
    			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE); // default
    			if (!Preferences.loadSharedPreferencesFromFile(preferences, file)) {
                    preferences = PreferenceManager.getDefaultSharedPreferences(this); // fallback
                }
    			err = 6;
    			SharedPreferences.Editor edit = preferences.edit();
    			// Removing version and shortcutAdded makes loadConfiguration() add the shortcut,
    			// whatever the default file holds.
    			edit.remove("version");
    			edit.remove("shortcutAdded");
    			edit.apply();
    			err = 7;
				// The seeded file is rewritten from these preferences, so it no longer carries the
				// two removed keys.
				Preferences.saveSharedPreferencesToFile(preferences, file);
				return(preferences);
            }
            catch (Exception e) {
            	CoreApplication.logMsg(String.format(Locale.ENGLISH, "Reading file preferences: err=%d, %s", err, e.getMessage()));
            	try {
            		err = 8;
            		return PreferenceManager.getDefaultSharedPreferences(this); // fallback to default
            	} catch (Exception e2) {
            		CoreApplication.logMsg(String.format(Locale.ENGLISH, "Reading default shared preferences: err=%d, %s", err, e2.getMessage()));
            	}
            }
		}

		// For an existing file, err 9 means getting the private preferences failed and 10 means
		// loading the file failed.
		int err = 9;
		try {
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			err = 10;
			if (!Preferences.loadSharedPreferencesFromFile(preferences, file)) {
					preferences = PreferenceManager.getDefaultSharedPreferences(this); // fallback to default
			}
			return(preferences);
		} catch (Exception e) {
			CoreApplication.logMsg(String.format(Locale.ENGLISH, "Reading default shared preferences (2): err=%d, %s", err, e.getMessage()));
			return PreferenceManager.getDefaultSharedPreferences(this); // fallback
		}
	}
	
	/**
	 * Marker files are read before preferences. Both polygon files are checked in order, so if
	 * both exist, polygon mode ends up allowed.
	 */
	public void loadConfiguration()
	{
		// Marker files in the config directory switch some features
		String s = getConfigPath() +
				   "polygon-disable.txt";
		File f = new File(s);
		if (f.exists()) {
			BaseGame.polygonDrawModeAllowed = false;
		}
		
		s = getConfigPath() +
			"polygon-enable.txt";
		f = new File(s);
		if (f.exists()) {
			BaseGame.polygonDrawModeAllowed = true;
		}
		
		s = getConfigPath() +
			"disable-moon.txt";
		f = new File(s);
		if (f.exists()) {
			BaseGame.ENABLE_MOON = false;
		}
		
		s = getConfigPath() +
			"polygon-stay-longer.txt";
		f = new File(s);
		if (f.exists()) {
			BaseGame.SCENE_POLY_DELAY_MULTIPLE = 3.0f;
		}
		
		SharedPreferences pref = loadPreferences();
		
		// The run counter goes up on every load and is saved back in saveConfiguration().
		setAppRuns(pref.getInt("appRuns", 0) + 1);
    	CoreApplication.logMsg("BaseActivity: appRuns=" + getAppRuns());
        String lastVersion = pref.getString("version", "");
        boolean shortcutAdded = pref.getBoolean("shortcutAdded", false);
        setShortcutAdded(shortcutAdded);

        // Add the shortcut once per app version
        if (!shortcutAdded || !lastVersion.equals(getAppVersion())) {
        	addShortcut();
        	setShortcutAdded(true);
        }
               
        boolean localPlayerEnabled = pref.getBoolean("localPlayerEnabled", false); // default no player
        BaseGame.state().setLocalPlayer(localPlayerEnabled);
        
        // Polygons are rebuilt from scratch on every load.
        BaseGame.polygonHelper().getPolygons().clear();
        
        // Keys are 1-based: PolygonCount 2 reads Polygon1 and Polygon2 with their places and type.
        // Entries with empty points are skipped, and non-neon games read none.
        int polygonCount = BaseGame.isNeon() ? pref.getInt("PolygonCount", 0) : 0;
        for (int i = 1;i <= polygonCount; i++) {
        	String polyPointName = "Polygon" + i;
        	String polyPlacesName = "PolygonPlaces" + i;
        	String polyTypeName = "PolygonType" + i;
        	String polyPoints = pref.getString(polyPointName, "");
        	String polyPlaces = pref.getString(polyPlacesName, "none");
        	int polyType = pref.getInt(polyTypeName, 0);
        	if (!polyPoints.isEmpty()) {
        		BaseGame.polygonHelper().addPolygonFromString(polyPoints, polyPlaces, polyType);
        	}
        }
        // Falls back to the single legacy polyPoints key, used only when no numbered polygon
        // loaded.
        if (BaseGame.polygonHelper().getPolygons().isEmpty()) { // upgrade from older version?
        	String polyPointName = "polyPoints";
        	if (pref.contains(polyPointName)) {
	        	String polyPoints = pref.getString(polyPointName, "none");
	        	if (!polyPoints.isEmpty()) {
	        		BaseGame.polygonHelper().addPolygonFromString(polyPoints, "", 0);
	        	}
        	}
        }
			
		// Ensures at least one polygon, so setActivePolygon(0) below has a target. A new one
		// starts in vertex-adding mode.
		if (BaseGame.polygonHelper().getPolygons().size() == 0) {
			BaseGame.polygonHelper().addNewPolygon(); // add just 1 polygon even w/o data
			BaseGame.polygonHelper().setCommand(PolygonHelper.Command.ADD_VERTEX);
		}
		BaseGame.polygonHelper().setActivePolygon(0);

    	BaseGame.GAME_LEVEL = pref.getInt("gameLevel", 0);
    	
    	// user settings
		
		loadConfigPreferences();
	}
	
	/**
	 * Copies the display and debug switches from the app's user settings into BaseGame's static
	 * flags. It runs at the end of every configuration load.
	 */
	public void loadConfigPreferences()
	{
        BaseGame.SHOW_CROSS_MARKS = CoreApplication.instance().getPreferenceBoolean("cross_marks", true);
        BaseGame.SHOW_PROJECTION_BACKGROUND = CoreApplication.instance().getPreferenceBoolean("secondary_display_background", false);
        BaseGame.SHOW_DEBUG_INFO = CoreApplication.instance().getPreferenceBoolean("debug_info", false);
        BaseGame.SHOW_DEBUG_INFO_VIS = CoreApplication.instance().getPreferenceBoolean("debug_info_vis", false);
        BaseGame.SHOW_TARGET_VIS = CoreApplication.instance().getPreferenceBoolean("target_vis", false);
	}

    /**
     * The configuration is put into the default preferences beside the user's settings, which
     * stay, and all of them are exported to the file.
     */
    public void saveConfiguration() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
    	
		SharedPreferences.Editor edit = pref.edit();

		edit.putString("version", getAppVersion());
		edit.putBoolean("shortcutAdded", getShortcutAdded());
		edit.putInt("appRuns", getAppRuns());
		
    	// Polygons
		edit.putInt("PolygonCount", BaseGame.polygonHelper().getPolygons().size());
    	int polyNum = 1;
    	for (Polygon poly : BaseGame.polygonHelper().getPolygons()) {
    		String polyPointName = "Polygon" + polyNum;
    		String polyPlacesName = "PolygonPlaces" + polyNum;
    		String polyTypeName = "PolygonType" + polyNum;
    			
    		String polyPoints = poly.getPointsString();
    		String polyPlaces = poly.getPlacesString();
    		int polyType = poly.getTypeBits();
    		edit.putString(polyPointName, polyPoints);
    		edit.putString(polyPlacesName, polyPlaces);
    		edit.putInt(polyTypeName, polyType);
    		polyNum ++;
    	}
    	edit.putBoolean("localPlayerEnabled", BaseGame.state().isLocalPlayer());
        edit.putInt("gameLevel", BaseGame.GAME_LEVEL);

        // The projection-background setting is the only user setting written back here.
        edit.putBoolean("secondary_display_background", BaseGame.SHOW_PROJECTION_BACKGROUND);

		// commit() writes synchronously, so the file export below starts after the store is
		// updated.
		edit.commit();

		Preferences.saveSharedPreferencesToFile(pref, getConfigFilename());
		// A backup is taken only when polygon data changed since the last save, after which the
		// flag is cleared.
		if (BaseGame.polygonHelper().isDataModified()) backupConfig();
		BaseGame.polygonHelper().setDataModified(false);
    }

    /**
     * Empty hook called at the end of onCreate, just before the timers are posted.
     */
    public void afterOnCreate()
    {
    }
}
