// Stand-in for Wikitude's AR view (com.wikitude.architect.ArchitectView; the engine is not
// available here). It renders nothing: it records the world URL it is asked to load and the
// JavaScript sent to that world, and follows the activity's lifecycle calls.
package com.wikitude.architect;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ArchitectView extends View {
    private static final String CACHE_DIRECTORY = "architect";

    private boolean destroyed;
    private String loadedUrl;
    private final List<String> javaScriptCalls = new ArrayList<>();

    public ArchitectView(Context context) {
        super(context);
    }

    public ArchitectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Deletes the engine's cache folder under the app's cache directory. */
    public static void deleteRootCacheDirectory(Context context) {
        delete(new File(context.getCacheDir(), CACHE_DIRECTORY));
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    public void onCreate() {
        destroyed = false;
    }

    public void onPostCreate() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        destroyed = true;
        loadedUrl = null;
    }

    /** Loads a world page: an asset path or a URL. */
    public void load(String url) {
        if (!destroyed) {
            loadedUrl = url;
            javaScriptCalls.clear();
        }
    }

    /** Runs a JavaScript statement in the loaded world; with no world loaded there is none to run it. */
    public void callJavaScript(String js) {
        if (loadedUrl != null) {
            javaScriptCalls.add(js);
        }
    }

    public String getLoadedUrl() {
        return loadedUrl;
    }

    public List<String> getJavaScriptCalls() {
        return Collections.unmodifiableList(javaScriptCalls);
    }
}
