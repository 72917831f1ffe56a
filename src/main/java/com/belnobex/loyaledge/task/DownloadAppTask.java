/*
 * Downloads a file over HTTP GET from the saved program's update URL into a fixed file under a
 * folder and reports the outcome to a listener. Both listener callbacks are invoked from
 * doInBackground, so they run on the background thread, not the UI thread; the task defines no
 * onPostExecute.
 */
package com.belnobex.loyaledge.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.belnobex.loyaledge.persistence.LocalPersistence;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asynchronously downloads the most recent version of the app.
 */
public class DownloadAppTask extends AsyncTask<Void, Void, Void> {

    /**
     * Success receives the saved file; any exception in the download, including one thrown by the
     * success callback itself, leads to appUpdateError with the exception's message appended.
     */
    public interface UpdateAppTaskListener {
        void onAppUpdateDownloadSuccess(File downloadedFile);
        void appUpdateError(String message);
    }

    private static final String LOCAL_APP_DOWNLOAD_DIR = "kioskperks";
    private static final String LOCAL_APP_FILENAME = "kiosk_perks_update.apk";
    private static final String TAG = "DownloadAppTask";
    private final String updateUrl;
    private final File folder;
    private final UpdateAppTaskListener taskListener;

    /**
     * Requires a program already saved through LocalPersistence; otherwise getProgram returns null
     * and this constructor throws NullPointerException.
     */
    public DownloadAppTask(Context context, UpdateAppTaskListener taskListener) {
        // The app's private files, which other apps can't write to before the install.
        this(LocalPersistence.getProgram(context).getUpdateUrl(), new File(context.getFilesDir(), LOCAL_APP_DOWNLOAD_DIR), taskListener);
    }

    public DownloadAppTask(String updateUrl, File folder, UpdateAppTaskListener taskListener) {
        this.updateUrl = updateUrl;
        this.folder = folder;
        this.taskListener = taskListener;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        FileOutputStream output = null;
        InputStream input = null;
        try {
            URL url = new URL(updateUrl);
            HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
            httpUrlConnection.setRequestMethod("GET");
            httpUrlConnection.connect();

            // The status code is only logged; for error statuses, getInputStream below throws an
            // IOException, which goes to the catch block.
            Log.i(TAG, "HTTP status code when downloading APK: " + httpUrlConnection.getResponseCode());

            // The mkdirs result is not checked; if the folder can't be created, the
            // FileOutputStream below throws and the error path runs.
            folder.mkdirs();

            File file = new File(folder, LOCAL_APP_FILENAME);
            // Any earlier download at the same path is removed, so each run starts from an empty
            // file.
            if (file.exists()) {
                file.delete();
            }

            output = new FileOutputStream(file);

            input = httpUrlConnection.getInputStream();

            byte[] buffer = new byte[1024];
            int bufferLength = 0;

            // Copies in 1024-byte chunks, writing only the count that read returned for each
            // chunk; read returns -1 at end of stream.
            while ((bufferLength = input.read(buffer)) != -1) {
                output.write(buffer, 0, bufferLength);
            }

            Log.i(TAG, "Saving file to " + file.getAbsolutePath());

            taskListener.onAppUpdateDownloadSuccess(file);
        } catch (Exception ex){
            Log.e(TAG, "Download error", ex);
            taskListener.appUpdateError("An error occurred when downloading the latest update: " + ex.getMessage());
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ex) {
                    Log.e(TAG, "Error closing output stream", ex);
                }
            }

            if (input != null) {
                try {
                    input.close();
                } catch (IOException ex) {
                    Log.e(TAG, "Error closing download stream", ex);
                }
            }
        }
        return null;
    }
}
