package app;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import cz.broukpytlik.neonproject.R;

import game.BaseGame;

/**
 * The user's settings screen. The preferences are written to the default shared preferences,
 * where CoreApplication.getPreference* reads them.
 */
public class SettingsHelper {

    public static class SettingsActivity extends Activity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (savedInstanceState == null) {
                getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
            }
        }

        /**
         * Closing the screen applies the settings and lets the ambient sound follow the game
         * again (BaseApplication.openSettings set the flag).
         */
        @Override
        protected void onPause() {
            super.onPause();
            if (!isFinishing()) return;
            BaseGame.state().setSettingsFragmentActive(false);
            BaseApplication.instance().changeLocaleBySettings(BaseApplication.instance());
            if (BaseGame.activity() != null) BaseGame.activity().loadConfigPreferences();
            BaseGame.mediaManager().updateMusicOrNoise();
        }
    }

    public static class SettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings);
        }
    }
}
