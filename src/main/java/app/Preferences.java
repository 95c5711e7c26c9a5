package app;

import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Copies shared preferences to and from a text file, one entry per line as "type key=value",
 * type being int, long, float, boolean or String, so that each value keeps its type.
 */
public class Preferences {

    /**
     * Replaces the content of preferences with the file's entries. False on any failure.
     */
    public static boolean loadSharedPreferencesFromFile(SharedPreferences preferences, File file) {
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            SharedPreferences.Editor edit = preferences.edit();
            edit.clear();
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty()) continue;
                int space = line.indexOf(' ');
                int equals = line.indexOf('=', space);
                String type = line.substring(0, space);
                String key = line.substring(space + 1, equals);
                String value = line.substring(equals + 1);
                switch (type) {
                    case "int": edit.putInt(key, Integer.parseInt(value)); break;
                    case "long": edit.putLong(key, Long.parseLong(value)); break;
                    case "float": edit.putFloat(key, Float.parseFloat(value)); break;
                    case "boolean": edit.putBoolean(key, Boolean.parseBoolean(value)); break;
                    case "String": edit.putString(key, value); break;
                    default: throw new IOException("unknown type " + type);
                }
            }
            return edit.commit();
        } catch (Exception ex) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "Preferences.load %s err=%s", file, ex));
            return false;
        }
    }

    /**
     * Writes every entry of preferences to the file. Errors are only logged.
     */
    public static void saveSharedPreferencesToFile(SharedPreferences preferences, File file) {
        try (PrintWriter writer = new PrintWriter(file, "UTF-8")) {
            for (Map.Entry<String, ?> entry : new TreeMap<>(preferences.getAll()).entrySet()) {
                Object value = entry.getValue();
                String type = value instanceof Integer ? "int" : value instanceof Long ? "long"
                        : value instanceof Float ? "float" : value instanceof Boolean ? "boolean" : "String";
                writer.println(type + " " + entry.getKey() + "=" + value);
            }
        } catch (IOException ex) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "Preferences.save %s err=%s", file, ex));
        }
    }
}
