/*
 * The start command (README): stands in for the phone and its user. Under Robolectric it starts the
 * stand-in servers on loopback and points the app at them, plays the device (Bluetooth on, the
 * services the app starts run, its GPS reports the deck once permitted, storage is mounted, the back
 * camera is PhoneCamera's), launches the manifest's
 * LAUNCHER activity, runs the main looper with real-time pauses so network answers arrive, follows
 * every activity the app starts, and for each screen prints its visible texts and saves a
 * screenshot under target/screens/. Steps, separated by ';' in -Dsteps, drive it:
 *   tap:<id or text>[#n] (the n-th such)  type:<id>:<text> (\n presses Enter)  slide:<id> (a SeekBar to its end)
 *   swipe:<id> (a drag from its right edge to its left: a pager's next page)
 *   back  wait:<seconds>  relaunch (every screen closed, then the app opened again from the launcher)
 *   grant:<permission>  deny:<permission> (the answer to the app's pending request)
 *   beacon:<uuid>:<major>:<minor> (one iBeacon advertisement)
 *   geofence:enter|exit:<id> (Play services' transition at the deck)  link:<url> (the page on screen follows a link)
 * Run: mvn -B -q test -Dtest=StartApp -Dsteps="tap:iv_menu;back"
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.elderex.sdk.ElderexSDK;
import com.wikitude.architect.ArchitectView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = {PhoneCamera.Session.class, PhoneCamera.Reader.class})
public class StartApp {
    private static final long TICK = 100;
    private static final String ASK = "android.content.pm.action.REQUEST_PERMISSIONS";
    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<Intent, Activity> asked = new LinkedHashMap<>();
    private int shots, toasts;
    private final LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    private final Location venue = new Location(LocationManager.GPS_PROVIDER);
    private Intent launcher;

    @Test
    public void start() throws Exception {
        AppServer appServer = new AppServer().start();
        ElderexServer elderex = new ElderexServer().start();
        System.setProperty("sky.api.base", appServer.baseUrl());
        System.setProperty(ElderexSDK.BASE_URL_PROPERTY, elderex.baseUrl());
        System.setProperty(ElderexSDK.NAMESPACE_PROPERTY, "sky-ar");
        ElderexDevice.bluetoothOn(app);
        // the phone is online: whoever listens for connectivity hears so at once
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Every run reports this one fixed ANDROID_ID, where a real phone reports its own value.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5ca1ab1e0ddba11a");
        venue.setLatitude(22.3034);
        venue.setLongitude(114.1602);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // what the back camera sees: sky over a grey harbour front, as its sensor (turned 90 degrees) takes it
        Bitmap view = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        view.eraseColor(0xff87ceeb);
        Paint ground = new Paint();
        ground.setColor(0xff556070);
        new Canvas(view).drawRect(320, 0, 640, 480, ground);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        view.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        PhoneCamera.install(app, jpeg.toByteArray());
        try {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            ResolveInfo info = app.getPackageManager().queryIntentActivities(main, 0).get(0);
            launcher = main.setClassName(info.activityInfo.packageName, info.activityInfo.name);
            open(new Intent(launcher));
            for (String step : System.getProperty("steps", "").split(";")) {
                if (!step.trim().isEmpty()) step(step.trim());
            }
            settle(20000, 5000);
            showTop();
        } finally {
            appServer.stop();
            elderex.stop();
        }
    }

    private void step(String step) throws Exception {
        System.out.println("> " + step);
        follow();
        if (stack.isEmpty() && !step.equals("relaunch")) return;
        String[] p = step.split(":", 3);
        try {
            switch (p[0]) {
                case "tap": touch(find(step.substring(4)), 0.5f, 0.5f); break;
                case "type": type(find(p[1]), p[2].replace("\\n", "\n")); break;
                case "slide": { View bar = find(p[1]); drag(bar, bar.getPaddingLeft(), bar.getWidth()); break; }
                case "swipe": { View pager = find(p[1]); drag(pager, pager.getWidth() * 0.9f, pager.getWidth() * 0.1f); break; }
                case "relaunch":
                    for (ActivityController<? extends Activity> c : stack) c.get().finish();
                    reap();
                    asked.clear();
                    open(new Intent(launcher));
                    break;
                case "back": back(); break;
                case "wait": settle((long) (Double.parseDouble(p[1]) * 1000), 0); showTop(); return;
                case "grant": answer(p[1], true); break;
                case "deny": answer(p[1], false); break;
                case "beacon": ElderexDevice.advertise(app, p[1], Integer.parseInt(p[2].split(":")[0]), Integer.parseInt(p[2].split(":")[1]), -59, -65); break;
                case "geofence": ElderexDevice.geofenceTransition(app, "enter".equals(p[1]) ? 1 : 2, venue, p[2]); break;
                case "link": {
                    WebView w = webView(top().getWindow().getDecorView());
                    if (w == null) throw new IllegalArgumentException("no web page on screen");
                    // The page's client only hears of the link: whatever it returns, the WebView
                    // loads nothing, unlike a real WebView, which loads the URL when the client
                    // returns false.
                    shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, step.substring(5));
                    break;
                }
                default: throw new IllegalArgumentException("unknown step");
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            System.out.println("  cannot do " + step + ": " + e.getMessage());
            return;
        }
        settle(10000, 2000);
        showTop();
    }

    /** Runs the main looper in TICK steps, pausing as long in real time, and follows new screens. */
    private void settle(long maxMs, long quietMs) throws Exception {
        long quiet = 0;
        for (long t = 0; t < maxMs; t += TICK) {
            // the phone stands on the deck: its GPS answers whoever listens (once permitted)
            if (!shadowOf(gps).getRequestLocationUpdateListeners().isEmpty()) shadowOf(gps).simulateLocation(venue);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TICK));
            Thread.sleep(TICK);
            ElderexDevice.runStartedServices(app);
            if (!stack.isEmpty()) PhoneCamera.showPreviews(top().getWindow().getDecorView());
            if (follow()) quiet = 0;
            else if (quietMs > 0 && (quiet += TICK) >= quietMs) return;
        }
    }

    private boolean follow() {
        boolean moved = false;
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            open(next);
            moved = true;
        }
        return reap() || moved;
    }

    private void open(Intent intent) {
        // On a phone a permission request opens the system's dialog; here it opens nothing and is
        // only recorded with the activity that asked, until a grant: or deny: step answers it, so
        // without such a step it stays pending.
        if (ASK.equals(intent.getAction())) {
            Activity asker = top();
            for (ActivityController<? extends Activity> c : stack) {
                ShadowActivity.PermissionsRequest last = shadowOf(c.get()).getLastRequestedPermission();
                if (last != null && Arrays.equals(last.requestedPermissions, intent.getStringArrayExtra(NAMES))) asker = c.get();
            }
            asked.put(intent, asker);
            System.out.println("  asks for " + Arrays.toString(intent.getStringArrayExtra(NAMES)));
            return;
        }
        ComponentName c = intent.getComponent();
        Class<?> cls = null;
        try {
            if (c != null && c.getPackageName().equals(app.getPackageName())) cls = Class.forName(c.getClassName());
        } catch (ClassNotFoundException e) {
            cls = null;
        }
        // An intent whose component is not an activity of this app starts nothing here and is only
        // printed. That includes an implicit intent with no component, even one the app itself
        // could handle. A phone would open the other app or the chooser.
        if (cls == null || !Activity.class.isAssignableFrom(cls)) {
            Intent shown = Intent.ACTION_CHOOSER.equals(intent.getAction()) ? (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
            System.out.println("  opens outside the app: " + (shown == intent ? "" : "a chooser for ") + shown + " " + shown.getExtras());
            return;
        }
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null) {
            show(below.get());
            below.pause();
        }
        @SuppressWarnings("unchecked")
        ActivityController<? extends Activity> controller = Robolectric.buildActivity((Class<? extends Activity>) cls, intent).setup();
        stack.add(controller);
        if (below != null) below.stop();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Destroys finished activities; the one left on top comes back. */
    private boolean reap() {
        ActivityController<? extends Activity> top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        boolean gone = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (!c.get().isFinishing()) continue;
            if (c == top) c.pause().stop();
            c.destroy();
            stack.remove(i);
            gone = true;
        }
        if (gone && !stack.isEmpty() && stack.get(stack.size() - 1) != top) stack.get(stack.size() - 1).restart().resume();
        return gone;
    }

    private void showTop() {
        if (stack.isEmpty()) System.out.println("== the app has closed ==");
        else show(top());
    }

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /** The dialogs showing over this activity. */
    private List<Dialog> dialogs(Activity activity) {
        List<Dialog> shown = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            Context c = d.getContext();
            while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
            if (d.isShowing() && c == activity) shown.add(d);
        }
        return shown;
    }

    /** The visible view with this id name (else with this text), "#n" the n-th: in the topmost dialog first, then on the screen. */
    private View find(String idName) {
        skip = idName.matches(".+#\\d+") ? Integer.parseInt(idName.substring(idName.lastIndexOf('#') + 1)) - 1 : 0;
        if (idName.matches(".+#\\d+")) idName = idName.substring(0, idName.lastIndexOf('#'));
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        text = id == 0 ? idName : null;
        List<View> roots = new ArrayList<>();
        for (Dialog d : dialogs(top())) roots.add(0, d.getWindow().getDecorView());
        roots.add(top().getWindow().getDecorView());
        for (View root : roots) {
            View v = find(root, id);
            if (v != null) return v;
        }
        throw new IllegalArgumentException("no visible view " + idName + " on " + top().getClass().getSimpleName());
    }

    private String text;
    private int skip;

    private View find(View v, int id) {
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) return null;
        if ((text == null ? v.getId() == id : v instanceof TextView && text.contentEquals(((TextView) v).getText())) && skip-- == 0) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A finger down at this fraction of the view's width and height, then up (a tap). */
    private void touch(View v, float fx, float fy) {
        long now = SystemClock.uptimeMillis();
        float x = v.getWidth() * fx, y = v.getHeight() * fy;
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A finger drags across the view's middle from x = from to x = to (down, moves, up). */
    private void drag(View v, float from, float to) {
        long now = SystemClock.uptimeMillis();
        float y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(now, now + 20 * i, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10f, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(now, now + 250, MotionEvent.ACTION_UP, to, y, 0));
    }

    /** Taps the field, then key presses, as a keyboard sends them to whatever has the focus; Enter for "\n". */
    private void type(View v, String text) {
        touch(v, 0.5f, 0.5f);
        if (v.getRootView().findFocus() == null) v.requestFocus();
        KeyCharacterMap keys = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
        for (char ch : text.toCharArray()) {
            KeyEvent[] events = ch == '\n'
                    ? new KeyEvent[]{new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER), new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER)}
                    : keys.getEvents(new char[]{ch});
            View focused = v.getRootView().findFocus();
            // A character the virtual keyboard map has no key events for is appended to the
            // focused TextView directly, so no key listener sees it, unlike a keyboard app, which
            // would commit it through the field's input connection.
            if (events == null) ((TextView) focused).append(String.valueOf(ch));
            else for (KeyEvent e : events) focused.dispatchKeyEvent(e);
        }
    }

    private void back() {
        List<Dialog> shown = dialogs(top());
        // Back calls onBackPressed on the topmost dialog or the activity directly rather than
        // sending a KEYCODE_BACK key event, so a view's key listener never sees it as it would on
        // a phone.
        if (!shown.isEmpty()) shown.get(shown.size() - 1).onBackPressed();
        else top().onBackPressed();
    }

    /** Sets the permission as the user answers, then gives the app's pending request its answer. */
    private void answer(String permission, boolean grant) {
        if (grant) shadowOf(app).grantPermissions(permission);
        else shadowOf(app).denyPermissions(permission);
        for (Map.Entry<Intent, Activity> request : new ArrayList<>(asked.entrySet())) {
            String[] names = request.getKey().getStringArrayExtra(NAMES);
            if (!Arrays.asList(names).contains(permission)) continue;
            int[] results = new int[names.length];
            for (int i = 0; i < names.length; i++) results[i] = app.checkSelfPermission(names[i]);
            asked.remove(request.getKey());
            System.out.println("  " + request.getValue().getClass().getSimpleName() + " gets " + Arrays.toString(names) + " = " + Arrays.toString(results));
            shadowOf(request.getValue()).receiveResult(request.getKey(), Activity.RESULT_OK,
                    new Intent().putExtra(NAMES, names).putExtra(RESULTS, results));
        }
    }


    /** Prints the screen's visible texts (and of its dialogs and new toasts) and saves a screenshot. */
    private void show(Activity activity) {
        String name = String.format("%02d-%s", ++shots, activity.getClass().getSimpleName());
        System.out.println("== " + name + " ==");
        View decor = activity.getWindow().getDecorView();
        List<Dialog> shown = dialogs(activity);
        Bitmap bitmap = null;
        try {
            // drawn before its texts are read: what moves as it is drawn (a pager's page turn) arrives
            bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            decor.draw(canvas);
            for (Dialog d : shown) {
                View v = d.getWindow().getDecorView();
                if (v.getWidth() == 0) {
                    v.measure(View.MeasureSpec.makeMeasureSpec(bitmap.getWidth() * 9 / 10, View.MeasureSpec.AT_MOST),
                            View.MeasureSpec.makeMeasureSpec(bitmap.getHeight(), View.MeasureSpec.AT_MOST));
                    v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
                }
                canvas.drawColor(0x88000000);
                canvas.save();
                canvas.translate((bitmap.getWidth() - v.getWidth()) / 2f, (bitmap.getHeight() - v.getHeight()) / 2f);
                v.draw(canvas);
                canvas.restore();
            }
        } catch (Exception e) {
            bitmap = null;
            System.out.println("  no screenshot: " + e);
        }
        print(decor, "  ");
        for (Dialog d : shown) {
            System.out.println("  [dialog]");
            print(d.getWindow().getDecorView(), "    ");
        }
        if (ShadowToast.shownToastCount() > toasts) System.out.println("  [toast] " + ShadowToast.getTextOfLatestToast());
        toasts = ShadowToast.shownToastCount();
        if (bitmap == null) return;
        File file = new File("target/screens", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            System.out.println("  saved " + file);
        } catch (Exception e) {
            System.out.println("  no screenshot: " + e);
        }
    }

    private static WebView webView(View v) {
        if (v instanceof WebView) return (WebView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView w = webView(((ViewGroup) v).getChildAt(i));
            if (w != null) return w;
        }
        return null;
    }

    private void print(View v, String indent) {
        // Robolectric lays web pages and the AR view out at 0x0: those show when shown at all.
        boolean page = v instanceof WebView || v instanceof ArchitectView;
        if (!v.isShown() || !page && !v.getGlobalVisibleRect(new Rect())) return;
        String line = null;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) line = "\"" + ((TextView) v).getText() + "\"";
        else if (v instanceof EditText) line = "(empty field)";
        else if (v instanceof WebView && shadowOf((WebView) v).getLastLoadedUrl() != null) line = "web page " + shadowOf((WebView) v).getLastLoadedUrl();
        else if (v instanceof ArchitectView) line = "AR world " + ((ArchitectView) v).getLoadedUrl() + " given " + ((ArchitectView) v).getJavaScriptCalls();
        else if (v.hasOnClickListeners()) line = "(button)";
        if (line != null) {
            String id = v.getId() > 0 && (v.getId() >>> 24) > 0 ? idName(v) : null;
            if (v instanceof CompoundButton && ((CompoundButton) v).isChecked()) line += " (chosen)";
            System.out.println(indent + line + (id == null ? "" : "  [" + id + (v.hasOnClickListeners() ? ", tap" : "") + "]"));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent);
        }
    }

    private static String idName(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }
}
