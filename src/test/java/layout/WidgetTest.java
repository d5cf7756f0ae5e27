/*
 * Robolectric tests that drive the Widget receiver with widget lifecycle broadcasts and clicks on
 * its button view. After each action they check shared preferences, the button's drawable and the
 * shadow camera's torch state. setUp creates a fresh widget on the shadow host for each test. The
 * HostAppWidgetManager shadow makes provider-wide updates land on that widget, so getViewFor shows
 * them. Time moves only when a test drives it: broadcast and tap run pending main-looper work, and
 * tick advances the clock 200 ms so the torch can be checked one pattern step at a time.
 */
package layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.dragoneyemedia.sosflashlightpro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;

import java.time.Duration;
import java.util.Arrays;

/** Drives the manifest's receiver by broadcast, as the widget host does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.HostAppWidgetManager.class)
public class WidgetTest {
    /**
     * Expected torch state for each 200 ms tick of one cycle, 1 meaning on; its 29 entries span
     * 5.8 s, so later steps in a loop expect off.
     */
    private static final int[] SOS = {1, 0, 1, 0, 1, 0, 1, 1, 1, 0, 1, 1, 1, 0, 1, 1, 1, 0, 1, 0, 1, 0, 1, 0, 0, 0, 0, 0, 0};

    /** The host draws a provider's update on each of its widgets. */
    @Implements(AppWidgetManager.class)
    public static class HostAppWidgetManager extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Forwards the update to every widget id registered for the provider, so views sent by
            // ComponentName still reach the widget the tests inspect.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    private Context context;
    private SharedPreferences prefs;
    private ShadowCameraManager camera;
    private ShadowAppWidgetManager host;
    /**
     * Id of the single widget created in setUp; every broadcast and view lookup targets it.
     */
    private int widgetId;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The tests read and seed the sosRunning, sosRunningAPP and endWidget keys in this
        // preferences file.
        prefs = context.getSharedPreferences("SOS_WIDGET", Context.MODE_PRIVATE);
        camera = shadowOf(context.getSystemService(CameraManager.class));
        host = shadowOf(AppWidgetManager.getInstance(context));
        widgetId = host.createWidget(Widget.class, R.layout.widget);
    }

    private void addCamera() {
        camera.addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
    }

    private void broadcast(String action) {
        Intent intent = new Intent(context, Widget.class).setAction(action);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        context.sendBroadcast(intent);
        // Runs the queued receiver work so its effects are visible before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the button, which sends the intent that the widget attached to it. */
    private void tap() {
        // The click fires whatever pending intent the widget attached through RemoteViews, so this
        // fails if no update has set the view.
        host.getViewFor(widgetId).findViewById(R.id.btnTorchOnOff).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tick() {
        // Runs only the delayed posts that fall due within this 200 ms, one pattern step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private int button() {
        ImageView view = host.getViewFor(widgetId).findViewById(R.id.btnTorchOnOff);
        // Compares by source resource id because the drawable object itself is rebuilt on each
        // update.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void addingTheWidgetResetsToOffAndAttachesTheClick() {
        // Seeding both flags true shows that the enable broadcast itself clears them.
        prefs.edit().putBoolean("sosRunning", true).putBoolean("endWidget", true).apply();
        broadcast(AppWidgetManager.ACTION_APPWIDGET_ENABLED);

        assertFalse(prefs.getBoolean("sosRunning", true));
        assertFalse(prefs.getBoolean("endWidget", true));
        assertEquals(R.drawable.sosbutton_off, button());
        assertTrue(host.getViewFor(widgetId).findViewById(R.id.btnTorchOnOff).hasOnClickListeners());
    }

    @Test
    public void tapFlashesSosAndStartsOverAfterTheCountdown() {
        addCamera();
        broadcast(AppWidgetManager.ACTION_APPWIDGET_ENABLED);
        tap();

        assertTrue(prefs.getBoolean("sosRunning", false));
        assertEquals(R.drawable.sosbutton_on, button());
        // Steps 0 to 28 follow the pattern and steps 29 to 34 expect the torch off.
        for (int step = 0; step < 35; step++) {
            assertEquals("step " + step, step < SOS.length && SOS[step] == 1, camera.getTorchMode("0"));
            tick();
        }
        // 7 s on, the countdown has started over at the pattern's first step.
        assertTrue(camera.getTorchMode("0"));
        tick();
        assertFalse(camera.getTorchMode("0"));
    }

    @Test
    public void resizingOrRemovingAnotherWidgetLeavesSosOffAndTheNextTapStartsIt() {
        addCamera();
        broadcast(AppWidgetManager.ACTION_APPWIDGET_ENABLED);
        broadcast(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED);
        broadcast(AppWidgetManager.ACTION_APPWIDGET_DELETED);
        // None of these broadcasts may start SOS on its own.
        assertFalse(prefs.getBoolean("sosRunning", true));

        tap();
        assertTrue(camera.getTorchMode("0"));
    }

    @Test
    public void secondTapStopsSos() {
        addCamera();
        // Seeded to check that stopping also clears this key.
        prefs.edit().putBoolean("sosRunningAPP", true).apply();
        broadcast(AppWidgetManager.ACTION_APPWIDGET_ENABLED);
        tap();
        assertTrue(camera.getTorchMode("0"));
        tap();

        assertFalse(prefs.getBoolean("sosRunning", true));
        assertFalse(prefs.getBoolean("sosRunningAPP", true));
        // Forty ticks are 8 s, longer than a full 5.8 s cycle, so any step still scheduled would
        // turn the torch on here.
        for (int step = 0; step < 40; step++) {
            tick();
            assertFalse(camera.getTorchMode("0"));
        }
        assertEquals(R.drawable.sosbutton_off, button());
    }

    @Test
    public void removingTheWidgetEndsSosAndKillsOtherPackages() {
        addCamera();
        broadcast(AppWidgetManager.ACTION_APPWIDGET_ENABLED);
        tap();
        ShadowActivityManager activities = shadowOf(context.getSystemService(ActivityManager.class));
        activities.setProcesses(Arrays.asList(
                process("com.example.other"), process(context.getPackageName())));
        broadcast(AppWidgetManager.ACTION_APPWIDGET_DELETED);

        // The shadow keeps only the most recent package passed to killBackgroundProcesses, so this
        // checks the last kill named the other package.
        assertEquals("com.example.other", activities.getBackgroundPackage());
        for (int step = 0; step < 40; step++) {
            tick();
            assertFalse(camera.getTorchMode("0"));
        }
        assertFalse(prefs.getBoolean("endWidget", true));
    }

    @Test
    public void tapWithoutACameraStillTurnsSosOn() {
        broadcast(AppWidgetManager.ACTION_APPWIDGET_ENABLED);
        tap();
        tick();

        assertTrue(prefs.getBoolean("sosRunning", false));
        assertEquals(R.drawable.sosbutton_on, button());
    }

    private static ActivityManager.RunningAppProcessInfo process(String name) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.processName = name;
        // The package list holds just the process name, so each fake process stands for exactly
        // one package.
        info.pkgList = new String[] {name};
        return info;
    }
}
