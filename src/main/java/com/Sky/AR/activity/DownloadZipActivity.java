package com.Sky.AR.activity;

import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import com.Sky.AR.R;
import com.Sky.AR.download.Decompress;
import com.Sky.AR.download.DownloadFileAsync;

import java.io.File;

/**
 * Starts a download of a zip archive when created, then unzips it.
 */
public class DownloadZipActivity extends BaseActivity {


    ImageView ivPhoto;
    DownloadFileAsync downloadFileAsync;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_zip);

        ivPhoto = (ImageView) findViewById(R.id.imageView);

        downloadAndUnzipContent();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A download still running is cancelled, so nothing is unzipped for a closed screen.
        downloadFileAsync.cancel(true);
    }

    private void downloadAndUnzipContent() {
        // The system property "sky.zip.url" points the screen at another server (e.g. a stand-in).
        final String path = System.getProperty("sky.zip.url", "https://github.com/NanoHttpd/nanohttpd/archive/master.zip");

        // The archive is written to the app's external files folder, which needs no storage
        // permission. Unzipping happens only inside downloadDone, once the file is complete.
        downloadFileAsync = new DownloadFileAsync(new File(getExternalFilesDir(null), "content.zip").getPath(), this, new DownloadFileAsync.PostDownload() {
            @Override
            public void downloadDone(File file) {
                Log.i(LOG_TAG, "file download completed");

                Decompress decompress = new Decompress(DownloadZipActivity.this, file);
                decompress.unzip();

                Log.i(LOG_TAG, "file unzip completed");

                Log.i(LOG_TAG, "file path :   " + decompress.getPath());
            }
        });

        // Starts the download. downloadAndUnzipContent returns at once and the callback runs
        // later.
        downloadFileAsync.execute(path);

    }

}
