/*
 * Checks that generated R ids resolve under Robolectric: the lang string reads "EN", and the
 * download-zip layout inflates with an ImageView at R.id.imageView.
 */
package com.Sky.AR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void readsStringAndInflatesLayoutThroughR() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("EN", app.getString(R.string.lang));
        // With a null root, no parent layout parameters are applied; only the inflated view tree
        // is checked.
        View root = LayoutInflater.from(app).inflate(R.layout.activity_download_zip, null);
        assertTrue(root.findViewById(R.id.imageView) instanceof ImageView);
    }
}
