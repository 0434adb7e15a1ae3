/*
 * Robolectric tests of StorageHelper and LanguageHelper, each on a fresh application. Stored
 * strings, ints and objects read back, and Prefs writes land where StorageHelper reads. setLang
 * applies a code to the app's resources and stores it, falling back to EN for an unknown code.
 * init applies a stored code but, on a first start, only stores the code guessed from the locale.
 */
package helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.Sky.AR.R;
import com.Sky.AR.Until.Prefs;
import com.Sky.AR.settings.Config;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class StorageLanguageTest {
    Application app;

    @Before
    public void freshApp() {
        app = RuntimeEnvironment.getApplication();
        // The singletons keep the first context they saw; each test has a new application.
        StorageHelper.mHelper = null;
        LanguageHelper.mHelper = null;
    }

    @Test
    public void preferencesAndObjectsReadBackAndPrefsShareTheStore() {
        StorageHelper storage = StorageHelper.getInstance(app);
        // A key never written reads as an empty string, not null.
        assertEquals("", storage.getPrefsString(Config.latestView));
        storage.savePrefs(Config.latestView, "E");
        storage.savePrefs(Config.latestViewTs, 1700000000);
        assertEquals("E", storage.getPrefsString(Config.latestView));
        assertEquals(1700000000, storage.getPrefsInt(Config.latestViewTs));

        // An object never saved reads back as null.
        assertNull(storage.readObject(Config.coupon));
        List<String> ids = new ArrayList<>(Arrays.asList("101", "102"));
        storage.saveObject(Config.coupon, ids);
        // Compared with equals, so the read-back list needs the same elements in the same order.
        assertEquals(ids, storage.readObject(Config.coupon));

        Prefs.initPrefs(app);
        assertFalse(Prefs.getBoolean("RatingBox", false));
        // An unset key returns whichever default is passed.
        assertTrue(Prefs.getBoolean("RatingBox", true));
        Prefs.putBoolean("RatingBox", true);
        assertTrue(Prefs.getBoolean("RatingBox", false));
        // StorageHelper sees the value Prefs wrote, which shows both use one preference store.
        assertTrue(storage.getPrefsBoolean("RatingBox"));
    }

    @Test
    public void languageSwitchAppliesAndStoresTheCode() {
        LanguageHelper.getInstance(app).setLang("TC");
        assertEquals("TC", app.getString(R.string.lang));
        assertEquals("TC", StorageHelper.getInstance(app).getPrefsString(Config.lang));

        LanguageHelper.getInstance(app).setLang("FR");
        // FR is not supported, so both the resources and the stored code fall back to EN.
        assertEquals("EN", app.getString(R.string.lang));
        assertEquals("EN", StorageHelper.getInstance(app).getPrefsString(Config.lang));

        // A stored code is applied at start-up.
        StorageHelper.getInstance(app).savePrefs(Config.lang, "SC");
        LanguageHelper.getInstance(app).init();
        assertEquals("SC", app.getString(R.string.lang));
    }

    @Test
    public void firstStartOnlyStoresTheCodeGuessedFromTheCountry() {
        app.getResources().getConfiguration().locale = new Locale("zh", "HK");
        LanguageHelper.getInstance(app).init();
        assertEquals("TC", StorageHelper.getInstance(app).getPrefsString(Config.lang));
        // The locale zh-HK leads init to store TC, yet the resources still read EN, since nothing
        // was applied on this first start.
        assertEquals("EN", app.getString(R.string.lang));
    }
}
