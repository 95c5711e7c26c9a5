/*
 * Main Neon game activity. It records the installed version name before the base activity is
 * created. After the base configuration loads, it changes game constants when marker files exist
 * in the config directory.
 */
package app;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import game.NeonGame;
import game.elements.PoliceAction;

import java.io.File;

public class NeonActivity extends BaseActivity {

    public NeonActivity() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CoreApplication.logMsg("NeonActivity.onCreate()");

        try {
            PackageInfo pInfo = getBaseContext().getPackageManager().getPackageInfo(getPackageName(), 0);
            String currentVer = pInfo.versionName;
            // Done before super.onCreate so the version is already set when the base activity
            // starts; if the package lookup fails, the version stays unset.
            setAppVersion(currentVer);
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public void loadConfiguration() {
        super.loadConfiguration();

        // read default game state configuration

        String filePath = getConfigPath() + "game-defaults.txt";
        File file = new File(filePath);
        // Only the file's presence matters and its contents are not read; game-defaults.txt sets
        // lives and rooms to 3 each.
        if (file.exists()) {
            // modify NeonGame state
            NeonGame.PLAYER_LIVES = 3;
            NeonGame.MAXROOM = 3;
        }

        // read police configuration

        filePath = getConfigPath() + "more-cops.txt";
        file = new File(filePath);
        // If more-cops.txt is present, the police limit is raised to 4.
        if (file.exists()) {
            // modify PoliceAction
            PoliceAction.MAXPOLICEMEN = 4;
        }
    }
}
