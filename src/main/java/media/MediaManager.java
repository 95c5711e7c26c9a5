/*
 * Plays the game's audio over three paths: short samples through a SoundPool filled from packaged
 * assets, tones through a ToneGenerator, and longer tracks (background music, ambient noise and
 * the traffic sounds) through the package's own MediaPlayer wrapper. init() must run once before
 * any playback. It creates the tone generator and the SoundPool, loads the SoundPool-ready entries
 * of the Media table, and builds per-game player lists whose load callbacks choose the first music
 * and noise track and may start them. play, pause and stop switch on the Media constant: the two
 * background entries go to the current musicPlayer or noisePlayer, the Berlin traffic entries go
 * to mediaMap, and every other entry goes to the SoundPool, where the last stream id per entry is
 * remembered. Music moves from track to track through a completion listener, while
 * updateMusicOrNoise turns the two background channels on and off through flags that the load
 * callbacks also read.
 */
package media;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.ToneGenerator;
import android.media.VolumeShaper;
import android.os.Build;
import android.util.SparseArray;

import androidx.annotation.NonNull;

import app.BaseApplication;
import app.CoreApplication;

import game.BaseGame;
import game.elements.ProgressVisualizer;

import media.DownloadManager.DownloadType;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;

import static app.CoreApplication.logMsg;

/**
 * Besides the audio state it keeps a queue of reusable MediaManagerSoundBank objects, handed out
 * and taken back under the instance lock.
 */
public class MediaManager {

    /**
     * Default playback volume (0.0 to 1.0) shared by the many table entries that do not set their
     * own.
     */
    private final static float def = 0.43f;




    /**
     * Table of every sound, music track and video the game can ask for: display name, whether the
     * path is a packaged asset, whether it is loaded into the SoundPool at init, base volume, and
     * asset path.
     */
    public enum Media {

        /**
         * Has an empty path, so it is never loaded; play(NONE) falls to the SoundPool branch,
         * finds soundId -1 and only logs "unknown sound".
         */
        NONE(0, "", false, true, def, ""),
        BG_MUSIC(1, "BG_MUSIC", false, true, def, ""),
        BG_NOISE(2, "BG_NOISE", false, true, def, ""),

        // These Sounds are easy to load, they are samples.


        FX_BEER(3,              "FX_BEER",              true, true, def, "pacman_orig/pacman_eatghost.wav"),
        /**
         * Entries with asset and autoload both true and a non-empty path are loaded into the
         * SoundPool by loadSoundPoolAssets; play() then reaches them through their soundId.
         */
        FX_BEER_OUT(4,          "FX_BEER_OUT",          true, true, def, "startrek/scrsearch.mp3"),
        FX_DEATH(5,             "FX_DEATH",             true, true, def, "pacman_orig/pacman_death.wav"),
        FX_FRUIT(6,             "FX_FRUIT",             true, true, def, "pacman_orig/pacman_eatfruit.wav"),
        FX_START(7,             "FX_START",             true, true, def, "pacman_orig/pacman_ringtone.mp3"),
        FX_GAMEOVER(8,          "FX_GAMEOVER",          true, true, def, "pacman_orig/pacman_ringtone.mp3"),

        /**
         * The tone entries have no path; play() and stop() handle them with the ToneGenerator
         * instead of the SoundPool.
         */
        FX_TONE1(9,             "FX_TONE1",             false, true, def, ""),
        FX_TONE2(10,            "FX_TONE2",             false, true, def, ""),

        /**
         * The beeps use a quieter 0.23 volume; playBeep() picks one of these six at random.
         */
        FX_BEEP1(11,            "FX_BEEP1",             true, true, 0.23f, "startrek/computerbeep_24.mp3"),
        FX_BEEP2(12,            "FX_BEEP2",             true, true, 0.23f, "startrek/computerbeep_29.mp3"),
        FX_BEEP3(13,            "FX_BEEP3",             true, true, 0.23f, "startrek/computerbeep_68.mp3"),
        FX_BEEP4(14,            "FX_BEEP4",             true, true, 0.23f, "startrek/input_ok_1_clean.mp3"),
        FX_BEEP5(15,            "FX_BEEP5",             true, true, 0.23f, "startrek/input_ok_2_clean.mp3"),
        FX_BEEP6(16,            "FX_BEEP6",             true, true, 0.23f, "startrek/scrshow.mp3"),

        FX_AMBULANCE1(17,       "FX_AMBULANCE1",        true, true, def, "effects/ambulance-1.mp3"),
        FX_AMBULANCE2(18,       "FX_AMBULANCE2",        true, true, def, "effects/ambulance-1.mp3"),
        FX_AMBULANCE3(19,       "FX_AMBULANCE3",        true, true, def, "effects/ambulance-1.mp3"),

        /**
         * The three police variants share the display name "FX_POLICE", so log lines cannot tell
         * them apart; getSoundPoolId picks one of them when FX_POLICE is requested.
         */
        FX_POLICE1(20,          "FX_POLICE",            true, true, def, "effects/police-stop-1.mp3"),
        FX_POLICE2(21,          "FX_POLICE",            true, true, def, "effects/police-stop-2.mp3"),
        FX_POLICE3(22,          "FX_POLICE",            true, true, def, "effects/police-stop-3.mp3"),

        FX_CARLEFT1(23,         "FX_CARLEFT1",          true, true, def, "effects/car-leave1.mp3"),
        FX_CARLEFT2(24,         "FX_CARLEFT2",          true, true, def, "effects/car-leave2.mp3"),
        FX_CARLEFT3(25,         "FX_CARLEFT3",          true, true, def, "effects/car-leave3.mp3"),

        FX_GLASS1(26,           "FX_GLASS1",            true, true, def, "effects/glass1.mp3"),
        FX_GLASS2(27,           "FX_GLASS2",            true, true, def, "effects/glass2.mp3"),
        FX_GLASS3(28,           "FX_GLASS3",            true, true, def, "effects/glass3.mp3"),
        FX_GLASS4(29,           "FX_GLASS4",            true, true, def, "effects/glass4.mp3"),
        FX_GLASS5(30,           "FX_GLASS5",            true, true, def, "effects/glass5.mp3"),

        FX_MEDIKIT(31,          "FX_MEDIKIT",           true, true, 0.5f, "effects/medikit.wav"),
        FX_COCKTAIL(32,         "FX_COCKTAIL",          true, true, 1.0f, "effects/cocktail_1.mp3"),
        FX_DOLAR(33,            "FX_DOLAR",             true, true, 1.0f, "effects/powerup_1.mp3"),
        FX_ALERT1(34,           "FX_ALERT1",            true, true, 0.7f, "startrek/alert19.mp3"),

        FX_INFOTRON(35,         "FX_INFOTRON",          true, true, 0.7f, "supaplex/infotron.wav"),

        FX_SUPAPLEX1(36,        "FX_SUPAPLEX1",         true, true, 1.0f, "supaplex/base.wav"),
        FX_SUPAPLEX2(37,        "FX_SUPAPLEX2",         true, true, 1.0f, "supaplex/bug.wav"),
        FX_SUPAPLEX3(38,        "FX_SUPAPLEX3",         true, true, 1.0f, "supaplex/explosion.wav"),
        FX_SUPAPLEX4(39,        "FX_SUPAPLEX4",         true, true, 1.0f, "supaplex/push.wav"),
        FX_SUPAPLEX5(40,        "FX_SUPAPLEX5",         true, true, 1.0f, "supaplex/zonk.wav"),

        // inside this wrapper - only one of these sounds is played, to abstract the requested sound from the concrete sound played
        FX_AMBULANCE(41,        "FX_AMBULANCE",         false, true, 0.7f, ""),
        /**
         * The wrapper entries are not assets and carry no path, so they get no soundId of their
         * own; getSoundPoolId swaps each one for a loaded variant, and the volume used by play()
         * is the variant's, not this one's.
         */
        FX_POLICE(42,           "FX_POLICE",            false, true, 0.7f, ""),
        FX_CARLEFT(43,          "FX_CARLEFT",           false, true, 0.5f, ""),
        FX_GLASS(44,            "FX_GLASS",             false, true, 0.5f, ""),

        /**
         * autoload is false, so loadSoundPoolAssets skips these; played through play() they have
         * soundId -1 and are only logged.
         */
        FX_EXPLODE_1(45,        "FX_EXPLODE_1",         true, false, 1.0f, "effects/explode_muffled.mp3"),
        FX_EXPLODE_2(46,        "FX_EXPLODE_2",         true, false, 1.0f, "effects/explode_missile.mp3"),
        FX_EXPLODE_3(47,        "FX_EXPLODE_3",         true, false, 1.0f, "effects/explode_unfa.mp3"),
        FX_EXPLODE_4(48,        "FX_EXPLODE_4",         true, false, 0.5f, "effects/explode_gran.mp3"),
        FX_EXPLODE_5(49,        "FX_EXPLODE_5",         true, false, 1.0f, "effects/explode_miks.mp3"),

        FX_BLAST_1_SHIVA(50,    "FX_BLAST_1_SHIVA",     true, false, 1.0f, "effects/explode_shiva.mp3"),

        /**
         * Volumes here are passed unchanged as both the left and right volume to SoundPool.play.
         */
        FX_LASER_ALIEN1(60,     "FX_LASER_ALIEN1",      true, true, 0.5f, "freesound/laser-alien-1.mp3"),
        FX_LASER_ALIEN2(61,     "FX_LASER_ALIEN2",      true, true, 0.3f, "freesound/laser-alien-2.mp3"),

        /**
         * The burst entries with asset false are skipped by loadSoundPoolAssets even though they
         * have a path; only the single-shot "S" variants end up in the SoundPool.
         */
        FX_LASER_BURST1(62,     "FX_LASER_BURST1",      false, true, 0.3f, "freesound/laser-burst-1.mp3"),
        FX_LASER_BURST1S(63,    "FX_LASER_BURST1S",     true, true, 0.3f, "freesound/laser-burst-1-single.mp3"),
        FX_LASER_BURST2(64,     "FX_LASER_BURST2",      false, true, 0.8f, "freesound/laser-burst-1.mp3"),
        FX_LASER_BURST2S(65,    "FX_LASER_BURST2S",     true, true, 0.8f, "freesound/laser-burst-1-single.mp3"),

        FX_PLASMA_BURST1(66,    "FX_PLASMA_BURST1",     false, true, 0.6f, "freesound/plasma-gen-burst.mp3"),
        FX_PLASMA_BURST1S(67,   "FX_PLASMA_BURST1S",    true, true, 0.6f, "freesound/laser-shot-3-bolt.mp3"),
        FX_PLASMA_BURST2(68,    "FX_PLASMA_BURST2",     false, true, 0.8f, "freesound/laser-burst-2-marklaser.mp3"),
        FX_PLASMA_BURST2S(69,   "FX_PLASMA_BURST2S",    true, true, 0.8f, "freesound/laser-burst-2-marklaser-single.mp3"),

        FX_LASER_SHOT1(70,      "FX_LASER_SHOT1",       true, true, 0.7f, "freesound/laser-shot-1.mp3"),
        FX_LASER_SHOT2(71,      "FX_LASER_SHOT2",       true, true, 0.7f, "freesound/laser-shot-2.mp3"),
        FX_LASER_SHOT3(72,      "FX_LASER_SHOT3",       true, true, 0.7f, "freesound/plasma-gen-burst-single.mp3"),
        FX_LASER_SHOT4(73,      "FX_LASER_SHOT4",       true, true, 0.7f, "freesound/laser-shot-4.mp3"),
        FX_LASER_SHOT5(74,      "FX_LASER_SHOT5",       true, true, 0.7f, "freesound/laser-shot-5.mp3"),
        FX_LASER_SHOT6(75,      "FX_LASER_SHOT6",       true, true, 0.7f, "freesound/laser-shot-6.mp3"),

        FX_PLASMA1(76,          "FX_PLASMA1",           true, true, 1.0f, "freesound/plasma-edo-sci-fi.mp3"),
        FX_PLASMA2(77,          "FX_PLASMA2",           true, true, 1.0f, "freesound/impact/hit-02.mp3"),
        FX_POWERDOWN(78,        "FX_POWERDOWN",         true, true, 0.6f, "freesound/sergenious-laser2.mp3"),

        /**
         * The "code" argument is not kept by the constructor, so numbers repeated here (such as 77
         * and 78 above) do not make entries collide.
         */
        FX_BONUS1(77,           "FX_BONUS1",            true, true, 0.6f, "freesound/menu-select-00.wav"),
        FX_BONUS2(78,           "FX_BONUS2",            true, true, 0.6f, "freesound/impact-cymbal.mp3"),
        FX_BONUS3(79,           "FX_BONUS3",            true, true, 0.6f, "freesound/impact-cymbal.mp3"),
        FX_BONUS4(80,           "FX_BONUS4",            true, true, 0.6f, "freesound/impact-cymbal.mp3"),
        FX_BONUS5(81,           "FX_BONUS5",            true, true, 0.6f, "freesound/impact-cymbal.mp3"),

        FX_BUBBLE1(90,          "FX_BUBBLE1",           true, true, 0.5f, "freesound/javierserrat_bubble.wav"),

        // general creature sounds -----------------------------------------------------------------------------------------------------------------

        FX_CREATURE_DINO1(130,  "FX_CREATURE_DINO1",    true, true, 0.2f, "freesound/creature/dinosaur-05.mp3"),
        /**
         * playDino() picks one of the six dinosaur entries and playSplt() one of the seven splat
         * entries.
         */
        FX_CREATURE_DINO2(131,  "FX_CREATURE_DINO2",    true, true, 0.2f, "freesound/creature/dinosaur-08.mp3"),
        FX_CREATURE_DINO3(132,  "FX_CREATURE_DINO3",    true, true, 0.2f, "freesound/creature/dinosaur-12.mp3"),
        FX_CREATURE_DINO4(133,  "FX_CREATURE_DINO4",    true, true, 0.2f, "freesound/creature/dinosaur-14.mp3"),
        FX_CREATURE_DINO5(134,  "FX_CREATURE_DINO5",    true, true, 0.2f, "freesound/creature/dinosaur-18.mp3"),
        FX_CREATURE_DINO6(135,  "FX_CREATURE_DINO6",    true, true, 0.2f, "freesound/creature/dinosaur-19.mp3"),
        FX_CREATURE_SPLT1(136,  "FX_CREATURE_SPLT1",    true, true, 0.2f, "freesound/creature/splat-01.mp3"),
        FX_CREATURE_SPLT2(137,  "FX_CREATURE_SPLT2",    true, true, 0.2f, "freesound/creature/splat-02.mp3"),
        FX_CREATURE_SPLT3(138,  "FX_CREATURE_SPLT3",    true, true, 0.2f, "freesound/creature/splat-07.mp3"),
        FX_CREATURE_SPLT4(139,  "FX_CREATURE_SPLT4",    true, true, 0.2f, "freesound/creature/splat-13.mp3"),
        FX_CREATURE_SPLT5(140,  "FX_CREATURE_SPLT5",    true, true, 0.2f, "freesound/creature/splat-15.mp3"),
        FX_CREATURE_SPLT6(141,  "FX_CREATURE_SPLT6",    true, true, 0.2f, "freesound/creature/splat-19.mp3"),
        FX_CREATURE_SPLT7(142,  "FX_CREATURE_SPLT7",    true, true, 0.2f, "freesound/creature/splat-20.mp3"),


        // sounds for Seattle Level ----------------------------------------------------------------------------------------------------------------

        FX_SEATTLE_HIT1(150,    "FX_SEATTLE_HIT1",      true, true, 0.7f, "freesound/impact/hit-01.mp3"),
        FX_SEATTLE_HIT2(151,    "FX_SEATTLE_HIT2",      true, true, 0.7f, "freesound/impact/hit-02.mp3"),
        FX_SEATTLE_HIT3(152,    "FX_SEATTLE_HIT3",      true, true, 0.7f, "freesound/impact/hit-03.mp3"),
        FX_SEATTLE_HIT4(153,    "FX_SEATTLE_HIT4",      true, true, 0.7f, "freesound/impact/hit-04.mp3"),
        /**
         * playHit() picks only from HIT1 to HIT4, so this entry is played only when asked for by
         * name.
         */
        FX_SEATTLE_HIT5(76,     "FX_SEATTLE_HIT5",      true, true, 0.6f, "freesound/speedenza-whoosh-laser-zap.mp3"),

        // sounds for Neon Jupiter game ------------------------------------------------------------------------------------------------------------

        BG_MUSIC_NEON1(50,          "BG_MUSIC_NEON1",       false, true, 0.333f, "music-test/project-neo-with-edita-130-bpm.mp3"),
        /**
         * Music entries are not assets, so the SoundPool never loads them; they play only through
         * the MediaPlayer wrappers built in loadSoundsFromStorage, which also take a download
         * type.
         */
        BG_MUSIC_NEON2(51,          "BG_MUSIC_NEON2",       false, true, 0.333f, "music-test/project-neo-with-edita-130-bpm-01.mp3"),
        BG_MUSIC_PSYTRANCE(52,      "BG_MUSIC_PSYTRANCE",   false, true, 0.377f, "music-test/Dj Ondrej Psyla - Blue Forest (Promo 2015).mp3"),

        // music for Seattle Level -----------------------------------------------------------------------------------------------------------------

        BG_MUSIC_SEATTLE1(80,          "BG_MUSIC_SEATTLE1",     false, true, 0.33f, "music/loop-nothing-can-stop-progress-02.mp3"),
        BG_MUSIC_SEATTLE2(81,          "BG_MUSIC_SEATTLE2",     false, true, 0.33f, "music/loop-nothing-can-stop-progress-03.mp3"),
        BG_MUSIC_SEATTLE3(82,          "BG_MUSIC_SEATTLE3",     false, true, 0.21f, "music/loop-nothing-can-stop-progress-05.mp3"),
        BG_MUSIC_SEATTLE4(83,          "BG_MUSIC_SEATTLE4",     false, true, 0.21f, "music/loop-nothing-can-stop-progress-06.mp3"),
        BG_MUSIC_SEATTLE5(84,          "BG_MUSIC_SEATTLE5",     false, true, 0.21f, "music/loop-nothing-can-stop-progress-07.mp3"),
        BG_MUSIC_SEATTLE6(85,          "BG_MUSIC_SEATTLE6",     false, true, 0.21f, "music/loop-nothing-can-stop-progress-08.mp3"),
        BG_MUSIC_SEATTLE7(86,          "BG_MUSIC_SEATTLE7",     false, true, 0.21f, "music/loop-nothing-can-stop-progress-11.mp3"),
        BG_MUSIC_SEATTLE8(87,          "BG_MUSIC_SEATTLE8",     false, true, 0.21f, "music/loop-nothing-can-stop-progress-12.mp3"),
        /**
         * Shares the display name "BG_MUSIC_SEATTLE8" with the entry above, so log lines for the
         * two look alike although their paths differ.
         */
        BG_MUSIC_SEATTLE9(87,          "BG_MUSIC_SEATTLE8",     false, true, 0.21f, "music/loop-nothing-can-stop-progress-01.mp3"),

        // music for Berlin Level -----------------------------------------------------------------------------------------------------------------

        BG_MUSIC_BERLIN1(88,           "BG_MUSIC_BERLIN1",     false, true, 0.88f, "music/berlin-project-bg-classic.mp3"),
        /**
         * On Berlin, BERLIN2 is the only short music track and BERLIN1 is used as the ambient
         * noise track.
         */
        BG_MUSIC_BERLIN2(89,           "BG_MUSIC_BERLIN2",     false, true, 0.44f, "music/berlin-project-bg-electronic.mp3"),

        /**
         * These traffic entries are loaded into the SoundPool at init and also get their own
         * MediaPlayer on Berlin through addMediaToMap, which is the path used by playWithFading,
         * pause and stop.
         */
        FX_TRAFFIC_TUKTUK(91,       "FX_TRAFFIC_TUKTUK",    true, true, 0.5f, "berlin/transport-07020182-TUKTUK.mp3"),
        FX_TRAFFIC_KAEFER(92,       "FX_TRAFFIC_KAEFER",    true, true, 0.6f, "berlin/transport-07043005-KAEFER.mp3"),
        FX_TRAFFIC_KNECHT(93,       "FX_TRAFFIC_JEZDEC",    true, true, 0.3f, "berlin/transport-07039299-KNECHT.mp3"),
        FX_TRAFFIC_WAGEN(94,        "FX_TRAFFIC_POVOZ",     true, true, 0.3f, "berlin/transport-07039274-WAGEN.mp3"),
        FX_TRAFFIC_WAGEN2(95,       "FX_TRAFFIC_POVOZ2",    true, true, 0.3f, "berlin/transport-07039257-WAGEN2.mp3"),
        FX_TRAFFIC_TATRA(96,        "FX_TRAFFIC_TATRA",     true, true, 0.5f, "berlin/transport-Tatra T2 148.mp3"),
        FX_TRAFFIC_ZEPPELIN1(97,    "FX_TRAFF_ZEPPELIN1",   true, true, 1.0f, "berlin/transport-07035129-ZEPPELIN.mp3"),
        FX_TRAFFIC_ZEPPELIN2(98,    "FX_TRAFF_ZEPPELIN2",   true, true, 0.5f, "berlin/transport-07035084-ZEPPELIN.mp3"),

        // SciFi background noises
        BG_NOISE1(100,         "BG_NOISE1",           false, true, 1.0f, "startrek-test/tng_engine_1.mp3"),
        /**
         * Path-bearing noise entries are not assets, so loadSoundPoolAssets skips them, and
         * loadSoundsFromStorage does not add any of them to noisePlayers.
         */
        BG_NOISE2(101,         "BG_NOISE2",           false, true, 0.5f, "startrek-test/tos_lab_2.mp3"),
        BG_NOISE3(102,         "BG_NOISE3",           false, true, 1.0f, "startrek-test/tos_lab_4.mp3"),
        BG_NOISE4(103,         "BG_NOISE4",           false, true, 1.0f, "startrek-test/tos_ship_hum_2.mp3"),
        BG_NOISE5(104,         "BG_NOISE5",           false, true, 1.0f, "freesound/ambience-space-0.mp3"),
        BG_NOISE6(105,         "BG_NOISE6",           false, true, 1.0f, "startrek-test/tos_lab_9.mp3"),
        BG_NOISE7(106,         "BG_NOISE7",           false, true, 1.0f, "startrek-test/tos_atavacron.mp3"),

        // video files
        VID_EXPLODE1(200,       "VID_EXPLODE1",         true, false, 0.3f, "video/explode1.mp4"),
        /**
         * The video entries have autoload false, so the SoundPool skips them; their path and
         * volume are only read by code that plays them elsewhere.
         */
        VID_JUPITER(201,        "VID_JUPITER",          true, false, 0f, "video/Neon Jupiter177.mp4"),

        /**
         * The display name here differs from the constant name, which is what logs and toString
         * show.
         */
        VID_BERLIN_STEAM1(210,  "VID_STEAM1",         true, false, 0f, "berlin/vapours-bottom-05.mp4"),
        ;


        /**
         * Used in log lines and toString; it need not be unique, so nothing looks entries up by
         * it.
         */
        private final String name;                                                                                                          // name, may be different from enum name
        /**
         * Relative path inside the asset folder for SoundPool and loadAssetMedia; empty means
         * nothing to load.
         */
        private final String path;
        /**
         * With autoload, selects the entries loadSoundPoolAssets opens through the AssetManager.
         */
        private final boolean asset;
        /**
         * False keeps an asset out of the SoundPool at init, so play() cannot reach it through the
         * SoundPool branch.
         */
        private final boolean autoload;
        /**
         * Base volume from 0.0 to 1.0, used for SoundPool playback, as the peak of the fading
         * curve and as the fixed level when no fade is possible.
         */
        private final float volume;
        /**
         * SoundPool sample id set by loadSoundPoolAsset; it stays -1 when the entry was never
         * loaded or loading failed. Because it lives on the enum constant, it is shared by every
         * MediaManager instance.
         */
        private int soundId = -1;

        /**
         * The numeric first argument is not stored; constants are told apart by identity, and
         * their runtime id lives in soundId.
         */
        Media(int code, String name, boolean asset, boolean autoload, float volume, String path) {
            this.name = name;
            this.asset = asset;
            this.autoload = autoload;
            this.volume = volume;
            this.path = path;
        }

        public String getPath() {
            return path;
        }

        public boolean isAsset() {
            return asset;
        }

        public float getVolume() {
            return volume;
        }

        /**
         * Shows the display name with the path, e.g. "FX_GLASS1(effects/glass1.mp3)", which is
         * what log lines print when an entry is formatted.
         */
        @NonNull
        @Override
        public String toString() {
            return name + "(" + path + ")";
        }

    }

    // =================================================================================================================================

    private SoundPool soundPool;

    /**
     * Banks returned by returnSoundBank, waiting to be reused; loadSoundsFromStorage puts one here
     * in advance on Seattle.
     */
    private final Queue<MediaManagerSoundBank> mediaManagerSoundBanks = new LinkedList<>();

    /**
     * Hands out a queued bank if there is one, otherwise a new one; synchronized together with
     * returnSoundBank so poll and add on the shared LinkedList never interleave.
     */
    public synchronized MediaManagerSoundBank getSoundBank() {
        if (!mediaManagerSoundBanks.isEmpty()) {
            return mediaManagerSoundBanks.poll();
        }
        return new MediaManagerSoundBank();
    }

    /**
     * The bank is reset before it is queued, so the next getSoundBank caller always gets a cleared
     * bank; the caller must not keep using it after returning it.
     */
    public synchronized void returnSoundBank(@NonNull MediaManagerSoundBank mediaManagerSoundBank) {
        mediaManagerSoundBank.reset();
        mediaManagerSoundBanks.add(mediaManagerSoundBank);
    }

    /**
     * Created in init(); until then it is null, so play or stop of FX_TONE1/FX_TONE2 before init()
     * cannot work.
     */
    private ToneGenerator toneGenerator;

    /**
     * Timestamp format for the log lines written by playWithFading, pause and stop; millisecond
     * resolution shows how fades and pauses line up.
     */
    private final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);

    /**
     * When false, changeNoise returns at once and noisePlayer keeps whatever it held.
     */
    private boolean enableNoise = true;

    /**
     * Built in loadSoundPoolAssets; play() attaches it to the music player it starts, and
     * changeMusic detaches it from the track being replaced, so only the current track can advance
     * the playlist.
     */
    private android.media.MediaPlayer.OnCompletionListener musicCompletionListener = null;
    /**
     * Current music track: one of the prepared short players or the longplay player; it stays null
     * until a track is ready.
     */
    private MediaPlayer musicPlayer = null;
    /**
     * Every configured short music player, keyed by slot number; the ascending key order is the
     * playlist order.
     */
    private final SparseArray<MediaPlayer> musicPlayerShort = new SparseArray<>();
    /**
     * The prepared subset of musicPlayerShort under the same keys; changeMusic cycles through it
     * by index.
     */
    private final SparseArray<MediaPlayer> musicPlayerShortPrepared = new SparseArray<>();
    /**
     * Built with the no-argument constructor in each game branch; only Neon ever chooses it in
     * changeMusic, and isLongMusicUnused reads it without a null check.
     */
    private MediaPlayer musicPlayerLongplay = null;

    /**
     * Current ambient track, chosen at random by changeNoise from the prepared entries of
     * noisePlayers.
     */
    private MediaPlayer noisePlayer = null;

    /**
     * Kept so that play() can apply the level to whichever track becomes musicPlayer later, not
     * only the one playing when setMusicVolume was called.
     */
    private float musicVolume = 1.0f;

    /**
     * Candidate noise tracks; each game branch adds exactly one.
     */
    private final List<MediaPlayer> noisePlayers = new ArrayList<>();

    /**
     * Per-entry players for the Berlin traffic sounds; the entries play through playWithFading and
     * are paused or stopped one by one through this map.
     */
    private final Map<Media, MediaPlayer> mediaMap = new HashMap<>();
    private final Map<Media, Integer> soundPoolStreams = new HashMap<>();                                                                    // last SoundPool stream started for each media, for pause and stop
    private final Map<Media, MediaVolumeProgressVisualizer> mediaVisualisersMap = new HashMap<>();                                           // while showing diagnosis it is easier to show visualisation

    /**
     * Guards init() so assets and players are created once per instance.
     */
    private boolean initialized = false;

    /**
     * loads sounds once; further calls do nothing
     */
    public void init() {
        // A second call only logs and returns; it neither reloads nor rebuilds players.
        if (initialized) {
            logMsg("MediaManager.init() sounds already loaded", true);
            return;
        }
        // Set before loading starts, so later calls return even if some asset fails to load below.
        initialized = true;

        logMsg("MediaManager.init() loading sounds", true);

        // The tone generator plays on the music stream at its maximum level.
        toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
        // Must run before loadSoundsFromStorage: it also creates musicCompletionListener, which
        // onLoadMusic passes to play(BG_MUSIC), so reversing the order could start the first track
        // with no listener and the playlist would not advance.
        loadSoundPoolAssets();
        loadSoundsFromStorage();
    }

    /**
     * Read when the manager is constructed, so the application instance must already exist at that
     * point; loadSoundPoolAsset uses it, while loadAssetMedia fetches the AssetManager again.
     */
    private final AssetManager assetManager = BaseApplication.instance().getAssets();

    /**
     * create music and noise players for the current game
     */
    private void loadSoundsFromStorage() {
        // Handed to every short music player; getThisPlayer() gives the player it belongs to. Each
        // call refreshes the prepared array so the newly ready track joins the rotation, but only
        // the first call, while musicPlayer is still null, chooses a track and may start it.
        MediaPlayer.SelfRunnable onLoadMusic = new MediaPlayer.SelfRunnable() {
            @Override
            public void run() {
                MediaPlayer player = getThisPlayer();
                logMsg(String.format(Locale.ENGLISH, "MediaManager.loadSoundsFromStorage().onLoadMusic name=%s", player.getFilePath()));
                changeMusicPrepareArray();                                                                                                      // prepare array with prepared players
                if (musicPlayer == null) {                                                                                                      // no music track selected yet, select first one
                    changeMusic();
                    logMsg(String.format(Locale.ENGLISH, "MediaManager.loadSoundsFromStorage().onLoadMusic first change -> name=%s", musicPlayer == null ? "null" : musicPlayer.getFilePath()));
                    // playingMusic holds the last updateMusicOrNoise request, so a track that
                    // becomes ready after music was turned on starts right away instead of waiting
                    // for the next toggle.
                    if (playingMusic) {
                        play(Media.BG_MUSIC);
                    }
                }
            }
        };

        // Shared by the noise players; as with music, it picks a track only while noisePlayer is
        // still null.
        MediaPlayer.SelfRunnable onLoadNoise = new MediaPlayer.SelfRunnable() {
            @Override
            public void run() {
                // Later ready noise players do not replace the current one; they only become
                // candidates for a later changeNoise call.
                if (noisePlayer == null) {                                                                                                      // no noise track selected yet, select first one
                    MediaPlayer player = getThisPlayer();
                    logMsg(String.format(Locale.ENGLISH, "MediaManager.loadSoundsFromStorage().onLoadNoise name=%s", player.getFilePath()));
                    changeNoise();
                    logMsg(String.format(Locale.ENGLISH, "MediaManager.loadSoundsFromStorage().onLoadNoise first change -> name=%s", noisePlayer == null ? "null" : noisePlayer.getFilePath()));
                    if (playingNoise) {
                        play(Media.BG_NOISE);
                    }
                }
            }
        };

        // The game checks are separate ifs, not else-ifs. Neon uses keys 0 and 1, Seattle keys 1
        // to 9 and Berlin key 1, and the ascending key order sets the track order.
        if (BaseGame.isNeon()) {
            musicPlayerShort.append(0, new MediaPlayer(Media.BG_MUSIC_NEON1, onLoadMusic, DownloadType.INTERNET));
            musicPlayerShort.append(1, new MediaPlayer(Media.BG_MUSIC_NEON2, onLoadMusic, DownloadType.WIFI));
            // Neon gets a long track player with no media; changeMusic prefers it for the first
            // choice once it reports prepared.
            musicPlayerLongplay = new MediaPlayer();
            noisePlayers.add(new MediaPlayer(Media.BG_MUSIC_PSYTRANCE, onLoadNoise, DownloadType.WIFI));
        }

        // Seattle starts its playlist at key 1; changeMusic skips prepared index 0 when wrapping
        // around, so SEATTLE1 plays only as the first choice.
        if (BaseGame.isSeattle()) {
            musicPlayerShort.append(1, new MediaPlayer(Media.BG_MUSIC_SEATTLE1, onLoadMusic, DownloadType.WIFI));
            musicPlayerShort.append(2, new MediaPlayer(Media.BG_MUSIC_SEATTLE2, onLoadMusic, DownloadType.WIFI));
            musicPlayerShort.append(3, new MediaPlayer(Media.BG_MUSIC_SEATTLE3, onLoadMusic, DownloadType.WIFI));
            musicPlayerShort.append(4, new MediaPlayer(Media.BG_MUSIC_SEATTLE4, onLoadMusic, DownloadType.WIFI));
            musicPlayerShort.append(5, new MediaPlayer(Media.BG_MUSIC_SEATTLE5, onLoadMusic, DownloadType.WIFI));
            musicPlayerShort.append(6, new MediaPlayer(Media.BG_MUSIC_SEATTLE6, onLoadMusic, DownloadType.WIFI));
            musicPlayerShort.append(7, new MediaPlayer(Media.BG_MUSIC_SEATTLE7, onLoadMusic, DownloadType.WIFI));
            musicPlayerShort.append(8, new MediaPlayer(Media.BG_MUSIC_SEATTLE8, onLoadMusic, DownloadType.WIFI));
            musicPlayerShort.append(9, new MediaPlayer(Media.BG_MUSIC_SEATTLE9, onLoadMusic, DownloadType.WIFI));
            musicPlayerLongplay = new MediaPlayer();
            noisePlayers.add(new MediaPlayer(Media.BG_MUSIC_PSYTRANCE, onLoadNoise, DownloadType.WIFI));
            
            // Seeds the bank pool, so the first getSoundBank call on Seattle reuses this bank
            // instead of creating one.
            mediaManagerSoundBanks.add(new MediaManagerSoundBank());
        }

        // Berlin uses the classic track as looping noise and the electronic track as its single
        // music track.
        if (BaseGame.isBerlin()) {
            musicPlayerShort.append(1, new MediaPlayer(Media.BG_MUSIC_BERLIN2, onLoadMusic, DownloadType.WIFI));
            musicPlayerLongplay = new MediaPlayer();
            noisePlayers.add(new MediaPlayer(Media.BG_MUSIC_BERLIN1, onLoadNoise, DownloadType.WIFI));

            // Each traffic sound gets its own player and visualizer, so several can fade in and
            // out on their own and be paused by name.
            addMediaToMap(Media.FX_TRAFFIC_ZEPPELIN1);
            addMediaToMap(Media.FX_TRAFFIC_ZEPPELIN2);
            addMediaToMap(Media.FX_TRAFFIC_TUKTUK);
            addMediaToMap(Media.FX_TRAFFIC_KAEFER);
            addMediaToMap(Media.FX_TRAFFIC_KNECHT);
            addMediaToMap(Media.FX_TRAFFIC_WAGEN);
            addMediaToMap(Media.FX_TRAFFIC_WAGEN2);
            addMediaToMap(Media.FX_TRAFFIC_TATRA);
        }
    }

    /**
     * Builds a player with no load callback, stores it by media entry, and attaches a debug
     * visualizer that playWithFading adds to the scene.
     */
    private void addMediaToMap(Media media) {
        MediaPlayer mediaPlayer = new MediaPlayer(media, null, DownloadType.WIFI);
        mediaMap.put(media, mediaPlayer);
        MediaVolumeProgressVisualizer visualizer = new MediaVolumeProgressVisualizer(mediaPlayer);
        // Placed after put, so the size already counts this entry: the first traffic visualizer
        // sits at x=150, the second at 250, the eighth at 850, all at y=200.
        visualizer.getPosition().set(50+mediaMap.size()*100, 200);
        mediaVisualisersMap.put(media, visualizer);
    }

    /**
     * Fills the SoundPool from the Media table and creates the music completion listener.
     */
    private void loadSoundPoolAssets() {
        // Allows at most 13 streams at once on the music stream; the last argument is the
        // sample-rate-converter quality, set to 0.
        soundPool = new SoundPool(13, AudioManager.STREAM_MUSIC, 0);
        // Loading runs asynchronously; this listener only logs each finished sample with its
        // status.
        soundPool.setOnLoadCompleteListener((soundPool, sampleId, status) -> logMsg("MediaManager.onLoadComplete() called with: soundPool = [" + soundPool + "], sampleId = [" + sampleId + "], status = [" + status + "]"));

        // Goes over every Media constant and loads those with a non-empty path and both the asset
        // and autoload flags set.
        for (Media media : Media.values()) {
            if (!media.path.isEmpty() && media.isAsset() && media.autoload) {
                loadSoundPoolAsset(media);
            }
        }

        // On each track end it logs and hands over to musicCompleted, which rewinds, picks the
        // next track and plays it.
        musicCompletionListener = player -> {
            logMsg(String.format(Locale.ENGLISH, "MediaManager.musicCompletionListener.onCompleted() name=%s", ((MediaPlayer) player).getFilePath()));
            musicCompleted();
        };
    }

    /**
     * Opens the asset through the AssetManager and stores the returned SoundPool sample id on the
     * enum constant.
     */
    private void loadSoundPoolAsset(Media media) {
        String filename = media.path;
        int id = -1;
        try {
            AssetFileDescriptor assetFileDescriptor = assetManager.openFd(filename);
            // Priority 1 is passed as SoundPool's load priority; the returned id is what
            // SoundPool.play needs.
            id = soundPool.load(assetFileDescriptor, 1);
            assetFileDescriptor.close();
        } catch (IOException e) {
            logMsg(String.format(Locale.ENGLISH, "MediaManager.loadSoundPoolAsset() finename=%s err=%s", filename, e.getMessage()));
        }
        // Stays -1 when opening the asset throws, so play() later logs "unknown sound" instead of
        // calling the SoundPool.
        media.soundId = id;
    }

    /**
     * Prepares a wrapper player synchronously from a packaged asset; an IOException is printed and
     * logged, and the player is not prepared by this call.
     */
    void loadAssetMedia(MediaPlayer mediaPlayer, Media media) {
        try {
            AssetFileDescriptor assetFileDescriptor = BaseApplication.instance().getAssets().openFd(media.getPath());
            // openFd gives a descriptor over the whole package file, so the start offset and
            // length mark where this asset's bytes lie within it.
            long startOffset = assetFileDescriptor.getStartOffset();
            long length = assetFileDescriptor.getLength();
            mediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(), startOffset, length);
            assetFileDescriptor.close();
            // prepare() blocks until the data is ready, which lets getDuration below report the
            // real length.
            mediaPlayer.prepare();
            int duration = mediaPlayer.getDuration();
            logMsg(String.format(Locale.ENGLISH, "MediaManager.loadAssetMedia(%s) prepared, length=%d", media.getPath(), duration));
        } catch (IOException e) {
            e.printStackTrace();
            logMsg("MediaManager.loadAssetMedia() error: " + e.getMessage());
        }
    }

    /**
     * select a random prepared noise player if noise is enabled
     */
    public void changeNoise() {
        // Returning here leaves noisePlayer unchanged.
        if (!enableNoise) {
            return;
        }

        // Two passes pick uniformly among prepared players only: with [A unprepared, B prepared, C
        // prepared], count is 2, and select=1 skips A, passes B at i=0 and chooses C.
        int count = 0;
        for (MediaPlayer player : noisePlayers) {
            if (player != null && player.isPrepared()) {
                count++;
            }
        }

        // With no prepared candidate the previous noisePlayer stays selected, which may be null.
        if (count > 0) {
            int select = CoreApplication.rand.nextInt(count);
            int i = 0;
            for (MediaPlayer player : noisePlayers) {
                if (player != null && player.isPrepared()) {
                    if (i == select) {
                        noisePlayer = player;
                        break;
                    }
                    i++;
                }
            }

            // Only tracks longer than five minutes are moved; shorter ones keep their current
            // position.
            if (noisePlayer != null && noisePlayer.isPrepared()) {
                if (BaseGame.isNeon() || BaseGame.isSeattle() || BaseGame.isBerlin()) {
                    // Example: a 600000 ms track gets pos in [0.1, 0.9) and is sought to somewhere
                    // between 60000 and 540000 ms.
                    if (noisePlayer.getDuration() > 300 * 1000) {                                                                               // length > 5 minutes
                        float pos = (float) Math.random() * 0.8f + 0.1f;                                                                        // random position in mp3, not too close to beginning or end
                        noisePlayer.seekTo((int) (pos * noisePlayer.getDuration()));
                    }
                }
                logMsg(String.format(Locale.ENGLISH, "MediaManager.changeNoise() select=%d length=%d %s", select, noisePlayer.getDuration(), noisePlayer.getFilePath()));
            }

        }
    }

    /**
     * Copies every prepared short player into musicPlayerShortPrepared under its own key.
     */
    private void changeMusicPrepareArray() {
        // SparseArray keeps keys sorted, so the prepared array follows slot order whatever order
        // the tracks finished in; keys already present are skipped, so repeated callbacks never
        // add a player twice.
        for (int i = 0; i < musicPlayerShort.size(); i++) {
            MediaPlayer player = musicPlayerShort.valueAt(i);
            if (player.isPrepared()) {
                int key = musicPlayerShort.keyAt(i);
                if (musicPlayerShortPrepared.get(key) == null) {
                    musicPlayerShortPrepared.append(key, player);
                }
            }
        }

    }

    /**
     * select next music track
     */
    private void changeMusic() {
        // Chooses the next track, keeps the listener only on the new one, and pauses the one it
        // replaces.
        logMsg(String.format(Locale.ENGLISH, "MediaManager.changeMusic() start "));
        MediaPlayer oldMusicPlayer = musicPlayer;
        String filePath = oldMusicPlayer != null ? oldMusicPlayer.getFilePath() : "-";
        logMsg(String.format(Locale.ENGLISH, "MediaManager.changeMusic() old musicPlayer=%s", filePath));

        // Only Neon's first choice can pick the longplay player, and only if it is already
        // prepared; the random seek follows the same 10% to 90% rule as changeNoise.
        if (BaseGame.isNeon() && musicPlayer == null) {                                                                                         // choose first time which type of music initially
            if (musicPlayerLongplay != null && musicPlayerLongplay.isPrepared()) {
                logMsg(String.format(Locale.ENGLISH, "MediaManager.changeMusic() 2 "));
                musicPlayer = musicPlayerLongplay;
                float pos = (float) Math.random() * 0.8f + 0.1f;                                                                                // random position in mp3, not too close to beginning or end
                musicPlayer.seekTo((int) (pos * musicPlayer.getDuration()));
                filePath = "longplay";
            }
        }

        // Once longplay is the current track this block is skipped, so the same player is kept on
        // every later call.
        if (musicPlayer == null || musicPlayer != musicPlayerLongplay) {
            logMsg(String.format(Locale.ENGLISH, "MediaManager.changeMusic() 3 "));
            int index = 0;
            if (musicPlayer != null){
                logMsg(String.format(Locale.ENGLISH, "MediaManager.changeMusic() 4 "));
                // SparseArray.indexOfValue compares with ==; a current track that is not in the
                // prepared array gives -1, so index becomes 0.
                index = musicPlayerShortPrepared.indexOfValue(musicPlayer) + 1;
                // Wraps to the start: with 3 prepared tracks and the current one at index 2, index
                // becomes 3 % 3 = 0.
                index = index % musicPlayerShortPrepared.size();
                if (BaseGame.isSeattle()) {
                    if (index == 0) {                                                                                                             // Seattle skips the first track when cycling
                        logMsg(String.format(Locale.ENGLISH, "MediaManager.changeMusic() 5 "));
                        index++;
                        index = index % musicPlayerShortPrepared.size();
                    }
                }
            }

            // With no prepared track, index 0 is not below size 0, so musicPlayer stays as it was
            // and may remain null.
            if (index < musicPlayerShortPrepared.size()) {
                musicPlayer = musicPlayerShortPrepared.valueAt(index);
            }
            filePath = musicPlayer != null ? musicPlayer.getFilePath() : "-";
        }
        logMsg(String.format(Locale.ENGLISH, "MediaManager.changeMusic() new musicPlayer=%s", filePath));

        // Nothing to switch to; the old track keeps its listener and state.
        if (musicPlayer == null) {
            return;
        }

        if (!musicPlayer.isPrepared()) {
            return;
        }

        // Clears the old track's listener so its own completion cannot trigger another change; it
        // is paused, not stopped or rewound, so it can resume when chosen again.
        if (musicPlayer != oldMusicPlayer) {
            if (oldMusicPlayer != null && oldMusicPlayer.isPrepared()) {
                oldMusicPlayer.setOnCompletionListener(null);
                if (oldMusicPlayer.isPlaying()) {
                    oldMusicPlayer.pause();
                }
            }
        }

        logMsg(String.format(Locale.ENGLISH, "MediaManager.changeMusic() length=%d name=%s", musicPlayer.getDuration(), filePath));

        // Looping stays off for music so playback reaches its end and the completion listener can
        // advance the playlist.
        musicPlayer.setLooping(false);
    }

    /**
     * this code is called when music track is completed - to load next music file
     */
    private void musicCompleted() {
        // Any exception from rewinding, switching or starting is caught and logged, so a failed
        // track change does not propagate out of the listener.
        try {
            if (musicPlayer != null) {
                // Rewinds the finished track so that when the rotation returns to it, it starts
                // from the beginning.
                musicPlayer.seekTo(0);
            }
            // changeMusic picks the next prepared track; play then starts it with the listener and
            // volume attached.
            changeMusic();
            play(Media.BG_MUSIC);
        } catch (Exception e) {
            if (musicPlayer == null) {
                logMsg("MediaManager.changeMusic() musicPlayer==null");
            } else {
                logMsg(String.format(Locale.ENGLISH, "MediaManager.changeMusic() length=%d path=%s err=%s", musicPlayer.getDuration(), musicPlayer.getFilePath(), e.getMessage()));
            }
        }
    }

    /**
     *
     * @param media - sound to play
     * @return SoundPool sound id
     */
    private int getSoundPoolId (Media media) {
        // Maps each wrapper entry to one concrete loaded variant; every other entry keeps its own
        // soundId.
        switch (media) {
            // The ambulance wrapper always resolves to its first variant, with no random choice.
            case FX_AMBULANCE:
                media = Media.FX_AMBULANCE1;
                break;

            // nextInt(3) returns 0 to 2, so one of the three cases is always taken and the wrapper
            // is always replaced.
            case FX_CARLEFT: {
                int choose = CoreApplication.rand.nextInt(3);
                switch (choose) {
                    case 0: media = Media.FX_CARLEFT1; break;
                    case 1: media = Media.FX_CARLEFT2; break;
                    case 2: media = Media.FX_CARLEFT3; break;
                }
                break;
            }

            case FX_POLICE: {
                int choose = CoreApplication.rand.nextInt(3);
                switch (choose) {
                    case 0: media = Media.FX_POLICE1; break;
                    case 1: media = Media.FX_POLICE2; break;
                    case 2: media = Media.FX_POLICE3; break;
                }
                break;
            }

            case FX_GLASS: {
                int choose = CoreApplication.rand.nextInt(5);
                switch (choose) {
                    case 0: media = Media.FX_GLASS1; break;
                    case 1: media = Media.FX_GLASS2; break;
                    case 2: media = Media.FX_GLASS3; break;
                    case 3: media = Media.FX_GLASS4; break;
                    case 4: media = Media.FX_GLASS5; break;
                }
                break;
            }
        }

        // Returns -1 when the resolved entry was never loaded into the SoundPool.
        return media.soundId;
    }

    /**
     * play chosen music
     * @param media - music to play
     */
    public void play(@NonNull Media media) {
        // Tones, the two background channels and SoundPool samples each take a separate branch.
        switch (media) {
            case FX_TONE1:
                // Tone lengths are in milliseconds: 77 ms for TONE1, 50 ms for TONE2.
                toneGenerator.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 77);
                break;
            case FX_TONE2:
                toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP, 50);
                break;

            case BG_MUSIC:
            case BG_NOISE: {
                MediaPlayer player = media == Media.BG_MUSIC ? musicPlayer : noisePlayer;

                if (player!= null) {
                    // Noise repeats forever, while music must stop at its end so the completion
                    // listener can switch tracks.
                    player.setLooping(media == Media.BG_NOISE);                                                                                 // noise has configured loop - repeat forever

                    // On Neon, noise of five minutes or less restarts from the beginning on every
                    // play; longer noise resumes where changeNoise sought it.
                    if (media == Media.BG_NOISE) {
                        if (BaseGame.isNeon()) {
                            if (player.getDuration() <= 300 * 1000) {
                                player.seekTo(0);
                            }
                        }
                    }

                    // An errored player is stopped and the break leaves the whole switch, so the
                    // "after start" line is not logged in that case.
                    if (player.isError()) {
                        player.stop();
                        logMsg(String.format(Locale.ENGLISH, "MediaManager.play(%s) isError; length=%.2f name=%s", media.name, player.getDuration() / 1000.0f, player.getFilePath()));
                        break;
                    } else if (player.isPrepared() && !player.isPlaying()) {
                        logMsg(String.format(Locale.ENGLISH, "MediaManager.play(%s) length=%.2f name=%s", media.name, player.getDuration() / 1000.0f, player.getFilePath()));
                        // The listener and the saved volume go only to music, and they are set
                        // again on every start because changeMusic may have cleared the listener.
                        if (player == musicPlayer) {
                            player.setOnCompletionListener(musicCompletionListener);
                            player.setVolume(musicVolume, musicVolume);
                        }

                        player.start();
                    } else {
                        logMsg(String.format(Locale.ENGLISH, "MediaManager.play(%s) not play name=%s", media.name, player.getFilePath()));
                    }
                    logMsg(String.format(Locale.ENGLISH, "MediaManager.play(%s) after start name=%s", media.name, player.getFilePath()));
                } else {
                    logMsg(String.format(Locale.ENGLISH, "MediaManager.play(%s) player==null", media.name));
                }
                break;
            }

            // Wrapper entries are resolved to a concrete variant first, and that variant's volume
            // is the one played.
            default:
                int soundPoolId = getSoundPoolId(media);
                if (soundPoolId >= 0) {
                    // Same volume on both channels, priority 0, no loop, normal rate; the returned
                    // stream id replaces any earlier one for this entry, so pause and stop reach
                    // only the latest stream.
                    soundPoolStreams.put(media, soundPool.play(soundPoolId, media.volume, media.volume, 0, 0, 1));
                } else {
                    logMsg(String.format(Locale.ENGLISH, "MediaManager.play(%s) unknown sound", media.name));
                }
                break;
        }
    }

    /**
     * play a mapped sound with fading in and out, if it is prepared and not already playing
     */
    public void playWithFading(Media media, int duration) {
        // Any failure is caught and logged, so a bad mapped player never reaches the caller.
        try {
            MediaPlayer mediaPlayer = mediaMap.get(media);
            // Does nothing for entries missing from mediaMap (everything outside the Berlin
            // traffic set), for unprepared players and for players already playing.
            if (mediaPlayer != null && mediaPlayer.isPrepared() && !mediaPlayer.isPlaying()) {
                int startPosition = 0;
                // Starts at a random point when the track is more than 5 s longer than the fade:
                // for 20000 ms and a duration of 10000, nextInt(7000) gives a start of 0 to 6999
                // ms, leaving at least 3 s of track after the fade.
                if (mediaPlayer.getDuration()-duration > 5000) {
                    startPosition = CoreApplication.rand.nextInt(mediaPlayer.getDuration() - 3000 - duration);
                }

                // The fade never lasts longer than the track itself.
                float durationFading = Math.min(duration, mediaPlayer.getDuration());

                float[] time;
                float[] volume;

                // VolumeShaper needs strictly increasing times; the third point (d-4000)/d only
                // exceeds 3000/d when d > 7000, which is why this threshold picks the six-point
                // curve.
                if (durationFading > 7000f) {
                    float interval = mediaPlayer.getDuration();
                    // Example, d=10000 and volume 0.5: times 0, 0.21, 0.3, 0.6, 0.72, 1 with
                    // volumes 0, 0.45, 0.5, 0.5, 0.45, 0, so it rises over 3 s, holds, then falls
                    // over the last 4 s.
                    time = new float[]      {0f, 2100f / durationFading, 3000f / durationFading, (durationFading-4000f) / durationFading, (durationFading-2800f) / durationFading, 1f};
                    volume = new float[]    {0f, media.getVolume() * 0.9f, media.getVolume(), media.getVolume(), media.getVolume() * 0.9f, 0f};
                } else {
                    // Short fades start at full level 1 and fall to 0 over the fade, not scaled by
                    // the entry's volume.
                    time = new float[]      {0f, 1f};
                    volume = new float[]    {1f, 0f};
                }

                // VolumeShaper exists from API 26 (Android O) onward.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    VolumeShaper.Configuration configuration = new VolumeShaper.Configuration.Builder()
                            .setDuration((int) durationFading)
                            .setCurve(time, volume)
                            .setInterpolatorType(VolumeShaper.Configuration.INTERPOLATOR_TYPE_CUBIC)
                            .build();

                    logMsg(String.format(Locale.ENGLISH, "%s MediaManager.playWithFading() %s {%s}", dateFormat.format(new Date()), media.name, configuration.toString()), true);

                    // The player is sought and started first, and the shaper is then created and
                    // applied to it while it plays.
                    mediaPlayer.seekTo(startPosition);
                    mediaPlayer.start();

                    // The shaper runs the curve over durationFading ms and ends at volume 0,
                    // leaving a silent but still playing player until pause or stop.
                    VolumeShaper volumeShaper = mediaPlayer.createVolumeShaper(configuration);
                    volumeShaper.apply(VolumeShaper.Operation.PLAY);

                    // The visualizer is added to the scene here and removed again in pause().
                    if (BaseGame.SHOW_DEBUG_INFO_VIS) {
                        MediaVolumeProgressVisualizer mediaVolumeProgressVisualizer = mediaVisualisersMap.get(media);
                        if (mediaVolumeProgressVisualizer != null) {
                            mediaVolumeProgressVisualizer.initRendering();
                            BaseGame.scene().addElement(mediaVolumeProgressVisualizer);
                        }
                    }

                } else {                                                                                                                        // without VolumeShaper, no fading
                    // Older devices play at a fixed level from the random start with no fade,
                    // until pause or stop.
                    mediaPlayer.setMyVolume(media.volume);
                    mediaPlayer.seekTo(startPosition);
                    mediaPlayer.start();
                }
            }

        } catch (Exception e) {
            logMsg(String.format(Locale.ENGLISH, "MediaManager.playWithFading() %s err=%s", media.name, e.getMessage()), true);
        }
    }

    /**
     * pause some music
     * @param media - music to pause
     */
    public void pause(@NonNull Media media) {
        // Stays null for entries without a MediaPlayer, which routes them to the SoundPool below.
        MediaPlayer player = null;

        // Only the background channels and the listed traffic entries resolve to a MediaPlayer.
        // Everything else falls through to the SoundPool stream that play() last started for it.
        switch (media) {
            case BG_MUSIC:
            case BG_NOISE: {
                player = media == Media.BG_MUSIC ? musicPlayer : noisePlayer;
                if (player != null && player.isPrepared() && player.isPlaying()) {
                    logMsg(String.format(Locale.ENGLISH, "MediaManager.pause(%s) %.2f/%.2fs name=%s", media.name, player.getCurrentPosition() / 1000.0f, player.getDuration() / 1000.0f, player.getFilePath()));
                    player.pause();
                }
                break;
            }

            case FX_TRAFFIC_ZEPPELIN1:
            case FX_TRAFFIC_ZEPPELIN2:
            case FX_TRAFFIC_TUKTUK:
            case FX_TRAFFIC_KAEFER:
            case FX_TRAFFIC_KNECHT:
            case FX_TRAFFIC_WAGEN:
            case FX_TRAFFIC_WAGEN2:
            case FX_TRAFFIC_TATRA: {
                player = mediaMap.get(media);
                break;
            }

        }

        // Also reached for BG_MUSIC or BG_NOISE while their player is null; no stream is stored
        // for them, so only "unknown stream" is logged.
        if (player == null) {
            // get rather than remove, so a later stop() can still end the paused stream.
            Integer streamId = soundPoolStreams.get(media);
            if (streamId != null) {
                soundPool.pause(streamId);
            } else {
                logMsg(String.format(Locale.ENGLISH, "MediaManager.pause(%s) unknown stream", media.name));
            }
        } else {
            // Removes the traffic visualizer that playWithFading added; background players have
            // none in the map.
            if (BaseGame.SHOW_DEBUG_INFO_VIS) {
                MediaVolumeProgressVisualizer mediaVolumeProgressVisualizer = mediaVisualisersMap.get(media);
                if (mediaVolumeProgressVisualizer != null) {
                    BaseGame.scene().removeElement(mediaVolumeProgressVisualizer);
                }
            }

            // Pausing a player that is not playing is skipped, which also covers a background
            // track that the switch above already paused.
            if (player.isPrepared() && player.isPlaying()) {
                logMsg(String.format(Locale.ENGLISH, "%s MediaManager.pause(%s) vol=%.2f posi/dura=%.1f/%.1fs name=%s", dateFormat.format(new Date()), media.name, player.getVolume(), player.getCurrentPosition() / 1000.0f, player.getDuration() / 1000.0f, player.getFilePath()));
                player.pause();
            }
        }
    }

    /**
     * stop some music
     * @param media == music to stop
     */
    public void stop(Media media) {
        // Same routing as pause(), plus the tone entries.
        MediaPlayer player = null;

        switch (media) {
            case BG_MUSIC:
            case BG_NOISE: {
                player = media == Media.BG_MUSIC ? musicPlayer : noisePlayer;
                break;
            }

            // After stopping the tone, player stays null, so the tone entry also goes through the
            // stream lookup below and logs "unknown stream".
            case FX_TONE1:
            case FX_TONE2: {
                toneGenerator.stopTone();
                break;
            }

            case FX_TRAFFIC_ZEPPELIN1:
            case FX_TRAFFIC_ZEPPELIN2:
            case FX_TRAFFIC_TUKTUK:
            case FX_TRAFFIC_KAEFER:
            case FX_TRAFFIC_KNECHT:
            case FX_TRAFFIC_WAGEN:
            case FX_TRAFFIC_WAGEN2:
            case FX_TRAFFIC_TATRA: {
                player = mediaMap.get(media);
                break;
            }
        }

        if (player == null) {
            // remove, so after stop the entry has no stream and a later pause or stop only logs.
            Integer streamId = soundPoolStreams.remove(media);
            if (streamId != null) {
                soundPool.stop(streamId);
            } else {
                logMsg(String.format(Locale.ENGLISH, "MediaManager.stop(%s) unknown stream", media.name));
            }
        } else {
            // Only a prepared, playing player is stopped; otherwise nothing changes.
            if (player.isPrepared() && player.isPlaying()) {
                logMsg(String.format(Locale.ENGLISH, "%s MediaManager.stop(%s) length=%.2f name=%s", dateFormat.format(new Date()), media.name, player.getDuration() / 1000.0f, player.getFilePath()));
                player.stop();
            }
        }
    }

    /**
     * Reports only the two background channels; SoundPool samples, tones and traffic players
     * always give false.
     */
    public boolean isPlaying(Media media) {
        switch (media) {
            case BG_MUSIC:
            case BG_NOISE: {
                MediaPlayer player = media == Media.BG_MUSIC ? musicPlayer : noisePlayer;
                if (player != null && player.isPlaying()) {
                    return true;
                }
                break;
            }

        }

        return false;
    }

    // ----------------------------------------------------------------------------------------------------------------------------------------

    public void setMusicVolume(float volume) {
        // The value is saved so play() can apply it to tracks chosen later.
        musicVolume = volume;
        if (musicPlayer != null) {
            musicPlayer.setVolume(volume, volume);
        }
    }

    // ----------------------------------------------------------------------------------------------------------------------------------------

    private boolean isLongMusicUnused(){
        // True when the current music is not the longplay player and longplay is ready; it expects
        // musicPlayerLongplay to be set, which each game branch of loadSoundsFromStorage does.
        return musicPlayer != musicPlayerLongplay && musicPlayerLongplay.isPrepared();
    }

    /**
     * Pauses a short track once the longplay player is ready, selects again from scratch, and then
     * applies the game-state flags.
     */
    public void updateMusicLongplay() {
        logMsg("MediaManager.updateMusicLongplay()");
        // False when longplay is already current or not yet prepared, so the current selection is
        // left as is.
        if (isLongMusicUnused()) {
            logMsg("MediaManager.updateMusicLongplay() pause(MediaManager.Sound.BG_MUSIC);");
            pause(Media.BG_MUSIC);
            // Clearing musicPlayer makes changeMusic take its first-choice path, which on Neon
            // picks longplay.
            musicPlayer = null;
            changeMusic();                                                                                                                      // select the music track again from scratch
        }

        // The new track only starts here if the computed flags differ from
        // playingMusic/playingNoise; the two-argument overload does nothing when they match.
        updateMusicOrNoise();
    }

    // ----------------------------------------------------------------------------------------------------------------------------------------

    public void playBeep() {
        // nextInt(6) yields 0 to 5, so every value maps to a beep and NONE is never played.
        playBeep(CoreApplication.rand.nextInt(6));
    }

    /**
     * Maps 0 to 5 onto FX_BEEP1 to FX_BEEP6; any other value leaves NONE, which play() only logs.
     */
    private void playBeep(int rnd) {
        MediaManager.Media media = MediaManager.Media.NONE;
        switch (rnd) {
            case 0: media = MediaManager.Media.FX_BEEP1; break;
            case 1: media = MediaManager.Media.FX_BEEP2; break;
            case 2: media = MediaManager.Media.FX_BEEP3; break;
            case 3: media = MediaManager.Media.FX_BEEP4; break;
            case 4: media = MediaManager.Media.FX_BEEP5; break;
            case 5: media = MediaManager.Media.FX_BEEP6; break;
        }

        // Plays through BaseGame.mediaManager() rather than this instance, so it reaches whichever
        // manager the game holds.
        BaseGame.mediaManager().play(media);
    }

    // ----------------------------------------------------------------------------------------------------------------------------------------

    public void playDino() {
        // Six dinosaur sounds, so the bound 6 covers them all.
        playDino(CoreApplication.rand.nextInt(6));
    }

    private void playDino(int rnd) {
        MediaManager.Media media = MediaManager.Media.NONE;
        switch (rnd) {
            case 0: media = MediaManager.Media.FX_CREATURE_DINO1; break;
            case 1: media = MediaManager.Media.FX_CREATURE_DINO2; break;
            case 2: media = MediaManager.Media.FX_CREATURE_DINO3; break;
            case 3: media = MediaManager.Media.FX_CREATURE_DINO4; break;
            case 4: media = MediaManager.Media.FX_CREATURE_DINO5; break;
            case 5: media = MediaManager.Media.FX_CREATURE_DINO6; break;
        }

        BaseGame.mediaManager().play(media);
    }

    // ----------------------------------------------------------------------------------------------------------------------------------------

    public void playSplt() {
        // Seven splat sounds, so the bound here is 7.
        playSplt(CoreApplication.rand.nextInt(7));
    }

    private void playSplt(int rnd) {
        MediaManager.Media media = MediaManager.Media.NONE;
        switch (rnd) {
            case 0: media = MediaManager.Media.FX_CREATURE_SPLT1; break;
            case 1: media = MediaManager.Media.FX_CREATURE_SPLT2; break;
            case 2: media = MediaManager.Media.FX_CREATURE_SPLT3; break;
            case 3: media = MediaManager.Media.FX_CREATURE_SPLT4; break;
            case 4: media = MediaManager.Media.FX_CREATURE_SPLT5; break;
            case 5: media = MediaManager.Media.FX_CREATURE_SPLT6; break;
            case 6: media = MediaManager.Media.FX_CREATURE_SPLT7; break;
        }

        BaseGame.mediaManager().play(media);
    }

    // ----------------------------------------------------------------------------------------------------------------------------------------

    public void playHit() {
        // Four hit sounds; FX_SEATTLE_HIT5 is not in this rotation.
        playHit(CoreApplication.rand.nextInt(4));
    }

    private void playHit(int rnd) {
        MediaManager.Media media = MediaManager.Media.NONE;
        switch (rnd) {
            case 0: media = MediaManager.Media.FX_SEATTLE_HIT1; break;
            case 1: media = MediaManager.Media.FX_SEATTLE_HIT2; break;
            case 2: media = MediaManager.Media.FX_SEATTLE_HIT3; break;
            case 3: media = MediaManager.Media.FX_SEATTLE_HIT4; break;
        }

        BaseGame.mediaManager().play(media);
    }

// ----------------------------------------------------------------------------------------------------------------------------------------

    private boolean playingMusic = false;
    /**
     * These two flags hold the requested state of the background channels; updateMusicOrNoise
     * writes them and the load callbacks read them to decide whether a newly ready track should
     * start.
     */
    private boolean playingNoise = false;

    /**
     * start or stop listed music or noise; do nothing if not changed
     * @param musicOn - true -> music on, false -> music off
     * @param ambientOn - true -> noise on, false -> noise off
     */
    public void updateMusicOrNoise(boolean musicOn, boolean ambientOn) {
        // Nothing happens unless one flag changes; when either changes, both channels that were on
        // are paused before the new flags are applied.
        if (playingMusic != musicOn || playingNoise != ambientOn) {
            // Example: music on and noise switched on pauses the music, sets both flags, then
            // calls play for both, so music continues and noise starts.
            if (playingMusic) {
                pause(Media.BG_MUSIC);
            }

            if (playingNoise) {
                pause(Media.BG_NOISE);
            }

            // The flags are updated even when the players are still null, so tracks that finish
            // loading later follow the new request.
            playingMusic = musicOn;
            playingNoise = ambientOn;

            // play() only starts a prepared player that is not already playing.
            if (playingMusic) {
                play(Media.BG_MUSIC);
            }

            if (playingNoise) {
                play(Media.BG_NOISE);
            }

        }
    }

    /**
     * start or stop music or noise according to the game state
     */
    public void updateMusicOrNoise() {
        // Music plays only during an active game whose activity is not stopped.
        boolean musicOn = BaseGame.state().isGameActive() && !BaseGame.state().isStoppedActivityOnStop();
        // Noise plays outside the game while the activity runs, or whenever settings are shown;
        // with settings open during a game, both channels are on.
        boolean ambientOn = (!BaseGame.state().isGameActive() && !BaseGame.state().isStoppedActivityOnStop()) || BaseGame.state().isSettingsFragmentActive();

        updateMusicOrNoise(musicOn, ambientOn);
    }

    // ----------------------------------------------------------------------------------------------------------------------------------------

    private static class MediaVolumeProgressVisualizer extends ProgressVisualizer{

        /**
         * Debug ring for one traffic player: the outer ring shows volume relative to the player's
         * own level, and the inner ring shows playback progress while playing.
         */
        private final MediaPlayer player;

        /**
         * Progress runs from 0 to the total of 1.0 and starts empty and opaque.
         */
        MediaVolumeProgressVisualizer(MediaPlayer player) {
            this.player = player;
            setTotalValue(1.0f);
            setProgress(0.0f);
            setAlpha(1.0f);

            setStep(10f);
            setHauptFarbe(Color.DKGRAY);
        }

        /**
         * Draws up to two rings per frame with the same element by changing its color, size and
         * progress between super.render() calls.
         */
        @Override
        public void render() {
            // ARGB colors: half-transparent green while playing, opaque red when not.
            setHauptFarbe(player.isPlaying() ? 0x8000ff00 : 0xffff0000);
            // Current volume divided by the level set through setMyVolume, capped at 1: for
            // example 0.45 out of 0.5 shows 0.9.
            float volumeRatio = player.getVolume() / player.getMyVolume();
            setProgress((volumeRatio > 1.0f) ? 1.0f : volumeRatio);
            getSize().set(90, 90);
            updateGraphic();
            super.render();

            // The inner 70-pixel blue ring shows how far playback has got, as current position
            // over duration.
            if (player.isPlaying()) {
                setHauptFarbe(Color.BLUE);
                setProgress((float) player.getCurrentPosition() / (float) player.getDuration());
                getSize().set(70, 70);
                updateGraphic();
                super.render();
            }
        }
    }

}
