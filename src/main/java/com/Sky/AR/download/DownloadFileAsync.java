/*
 * doInBackground returns the written file or null, and onPostExecute passes on only a non-null
 * result, so the callback gets a file only after the copy loop has finished. Only the first
 * argument given to execute() is used. Progress goes to the log as whole percents, and only when
 * the server states a length.
 */
package com.Sky.AR.download;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the URL given to execute() into the file at destPath, off the main thread. When the
 * whole file is written, PostDownload.downloadDone gets it on the main thread; a failed download
 * is logged and calls nothing.
 */
public class DownloadFileAsync extends AsyncTask<String, Integer, File> {

    public interface PostDownload {
        void downloadDone(File file);
    }

    String LOG_TAG = getClass().getName();
    private String destPath;
    private PostDownload callback;

    public DownloadFileAsync(String destPath, Context ctx, PostDownload callback) {
        this.destPath = destPath;
        this.callback = callback;
    }

    @Override
    protected File doInBackground(String... urls) {
        File file = new File(destPath);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            // Redirects are followed within one protocol only, e.g. an archive link answering 302.
            connection.setInstanceFollowRedirects(true);
            connection.connect();
            // Any status other than 200 counts as failure, 206 and 304 included; nothing has been
            // opened yet, so an earlier file at destPath stays.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(LOG_TAG, "download failed :   " + connection.getResponseCode());
                return null;
            }
            // This is -1 when the server sends no length or the size does not fit an int; progress
            // is then not reported.
            int length = connection.getContentLength();
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            InputStream input = connection.getInputStream();
            OutputStream output = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long total = 0;
                int count;
                while ((count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                    total += count;
                    if (length > 0) {
                        // total is a long, so total * 100 cannot overflow on large files; 4,096 of
                        // 16,384 bytes gives 25.
                        publishProgress((int) (total * 100 / length));
                    }
                }
            } finally {
                output.close();
                input.close();
            }
            return file;
        } catch (IOException e) {
            Log.e(LOG_TAG, "download failed", e);
            // After an I/O failure, whatever is at destPath is deleted, whether a partial copy or
            // an earlier file.
            file.delete();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        Log.i(LOG_TAG, "progress :   " + progress[0] + "%");
    }

    @Override
    protected void onPostExecute(File file) {
        // A null file stands for every failure; with a null callback the file is simply left on
        // disk.
        if (file != null && callback != null) {
            callback.downloadDone(file);
        }
    }
}
