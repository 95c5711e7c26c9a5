package network;

import android.os.AsyncTask;
import android.os.Environment;

import app.CoreApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Downloads one media file into the config folder (<external storage>/neonproject/<filename>).
 * The address is base URL + "/" + filename with each path segment URL-encoded, the base URL
 * being the setting "download_url";
 * without it nothing is downloaded. The progress callback and the
 * post-execute callback run on the main thread, the latter once, also when the download fails.
 */
public class DownloadTask extends AsyncTask<String, Long, Boolean> {

    public static final String DOWNLOAD_URL_SETTING = "download_url";

    private static final int TIMEOUT_MS = 15000;

    private static final Executor downloadExecutor = Executors.newSingleThreadExecutor();

    private Runnable onProgressCallback = null;
    private Runnable postExecuteCallback = null;
    private volatile long totalValue = 0;
    private volatile long progress = 0;

    public static Executor getDownloadExecutor() {
        return downloadExecutor;
    }

    public void setOnProgressCallback(Runnable onProgressCallback) {
        this.onProgressCallback = onProgressCallback;
    }

    public void setPostExecuteCallback(Runnable postExecuteCallback) {
        this.postExecuteCallback = postExecuteCallback;
    }

    public float getTotalValue() {
        return totalValue;
    }

    public float getProgress() {
        return progress;
    }

    @Override
    protected Boolean doInBackground(String... filenames) {
        String filename = filenames[0];
        String baseUrl = CoreApplication.instance().getPreferenceString(DOWNLOAD_URL_SETTING, "");
        if (baseUrl == null || baseUrl.isEmpty()) {
            CoreApplication.logMsg("DownloadTask: no " + DOWNLOAD_URL_SETTING + " set, " + filename + " not downloaded");
            return false;
        }
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/neonproject/" + filename);
        // The file gets its name only when complete, so a broken download never counts as present.
        File part = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            URL url = new URL(baseUrl.replaceAll("/+$", "") + new URI(null, null, "/" + filename, null).toASCIIString());
            CoreApplication.logMsg("DownloadTask: " + url + " -> " + file);
            connection = (HttpURLConnection) url.openConnection();
            // A server that stops answering ends the download too, so the callback still comes.
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                CoreApplication.logMsg("DownloadTask: " + url + " HTTP " + connection.getResponseCode());
                return false;
            }
            totalValue = connection.getContentLengthLong();
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    progress += n;
                    publishProgress(progress);
                }
            }
            // Without a Content-Length the total is known at the end.
            if (totalValue <= 0) totalValue = progress;
            publishProgress(progress);
            return part.renameTo(file);
        } catch (Exception e) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "DownloadTask: %s err=%s", filename, e));
            part.delete();
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        if (onProgressCallback != null) onProgressCallback.run();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        CoreApplication.logMsg("DownloadTask: finished, success=" + result);
        if (postExecuteCallback != null) postExecuteCallback.run();
    }
}
