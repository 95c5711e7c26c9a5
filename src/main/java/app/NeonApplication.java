/*
 * Application subclass for the Neon game that supplies its name, title, launch classes, icon,
 * config directory and listening port. initGameVariables builds the game in steps, setting the
 * loader's progress before each one.
 */
package app;

import cz.broukpytlik.core.R;

import game.GameScene;
import game.GameState;
import game.NeonGame;
import game.NeonGameController;
import game.NeonGameState;
import game.NeonServerGameHelper;

import java.util.Locale;

import network.ControlHandler;

public class NeonApplication extends BaseApplication {

    ///////////////////////////////////////////////////////////////////////////////////////////////
    /// Application information
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public String getAppName() {
        return getString(R.string.app_name_neon);
    }

    @Override
    public String getGameTitle() {
        return getString(R.string.game_title_neon);
    }

    @Override
    public CoreApplication.CoreAppInfo getAppInfo() {
        // The loader class runs first; NeonActivity is the main class that startNextActivity opens
        // once loading is done.
        return new CoreApplication.CoreAppInfo(LoaderActivity.class,
                                               NeonActivity.class,
                getResources().getString(R.string.app_name_neon),
                cz.broukpytlik.neonproject.R.drawable.supermuf_rainbow);
    }

    @Override
    public void initGameVariables(LoaderActivity loader) {
        try {
            NeonGame.setGameType(GameState.GameType.NEON);

            NeonGame.setApplicationType(ControlHandler.ApplicationType.NEON_PROJECT);

            NeonGame.polygonDrawModeAllowed = true;

            final NeonServerGameHelper helper = new NeonServerGameHelper();
            NeonGame.setHelper(helper);

            NeonGame.helper().setBackgroundResourceId(cz.broukpytlik.neonproject.R.drawable.eart_ny);

            // Progress is set before each phase, so a failure log names the phase that was
            // running: an error inside loadBitmaps is logged with LOAD_TEXTURES.
            loader.setProgress(LoaderActivity.Progress.LOAD_TEXTURES);
            helper.loadBitmaps(getBaseContext());

            loader.setProgress(LoaderActivity.Progress.GAME_SCENE);
            NeonGame.setScene(new GameScene());

            loader.setProgress(LoaderActivity.Progress.GAME_CONTROLLER);
            NeonGame.setGame(new NeonGameController());

            loader.setProgress(LoaderActivity.Progress.GAME_STATE);
            NeonGame.setState(new NeonGameState());
        } catch (Exception ex) {
            // The error is logged and shown on screen but not rethrown to the caller; steps after
            // the failing one are skipped.
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "NeonApplication.initGameVariables() loader state=%s err=%s",
                    loader.getProgress().getName(), ex.getMessage()), true);
        }
    }

    @Override
    public String getConfigDirectory() {
        return "neonproject";
    }

    @Override
    public int listeningPort() {
        return 1666;
    }
}
