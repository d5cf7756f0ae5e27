/*
 * Drives a home-screen widget that flashes the camera torch in an SOS pattern, with each tap
 * toggling it on or off. Because the provider is a broadcast receiver, state that must survive
 * between broadcasts lives in the "SOS_WIDGET" shared preferences (sosRunning, restartedTimer,
 * endWidget, sosRunningAPP), not in fields. onReceive wires the button's click to a self-addressed
 * broadcast, and handling that click flips sosRunning and starts a CountDownTimer. Every 200 ms
 * tick, the timer rereads the flags, redraws the button and switches the torch according to
 * sosArray. It cancels itself once sosRunning or endWidget tells it to stop.
 */
package layout;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.CountDownTimer;
import android.widget.RemoteViews;

import com.dragoneyemedia.sosflashlightpro.R;

import java.util.List;

public class Widget extends AppWidgetProvider {
    /**
     * Used both as the click intent's action and as the value onReceive matches to recognise a
     * tap.
     */
    public static String ACTION_WIDGET_CLICK = "WidgetImageClick";
    public CameraManager mCameraManager;
    public String mCameraId;
    public Boolean isTorchOn = false;
    public CountDownTimer timer;

    /**
     * Position in sosArray for the next tick; reset to 0 whenever the sequence starts, stops or is
     * restarted.
     */
    int sosIndex = 0;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    }

    /**
     * Builds the broadcast fired by the button, and starts a fresh timer on every call. With newup
     * false and runTimer true (a tap) it also toggles sosRunning. With newup true (widget enabled)
     * the flags are left untouched.
     */
    protected PendingIntent getPendingSelfIntent(Context context, String action, Boolean newup, Boolean runTimer) {
        Intent intent = new Intent(context, getClass());
        intent.setAction(action);

        SharedPreferences sharedPref = context.getSharedPreferences("SOS_WIDGET", Context.MODE_PRIVATE);
        Boolean sosRunning = sharedPref.getBoolean("sosRunning", false);

        AppWidgetManager man = AppWidgetManager.getInstance(context);
        RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.widget);
        ComponentName widget = new ComponentName(context, Widget.class);

        SetUpCountdown(context);
        if (newup == false && runTimer == true) {
            //Stop App if running
            Boolean sosRA = sharedPref.getBoolean("sosRunningAPP", false);
            if (sosRA) {
                sharedPref.edit().putBoolean("sosRunningAPP", false).apply();
            }

            if (sosRunning) {
                sharedPref.edit().putBoolean("sosRunning", false).apply();
                // restartedTimer makes the next tick of any live timer reset sosIndex, so a later
                // start begins at the first flash.
                sharedPref.edit().putBoolean("restartedTimer", true).apply();
                widgetView.setImageViewResource(R.id.btnTorchOnOff, R.drawable.sosbutton_off);
                sosIndex = 0;
            } else {
                widgetView.setImageViewResource(R.id.btnTorchOnOff, R.drawable.sosbutton_on);
                sosIndex = 0;
                sharedPref.edit().putBoolean("sosRunning", true).apply();
                sharedPref.edit().putBoolean("endWidget", false).apply();
            }
        }
        // Pushes the image change, if any, to every instance of this widget.
        man.updateAppWidget(widget, widgetView);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for this action,
        // replacing its extras rather than creating another.
        return PendingIntent.getBroadcast(context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass dispatches to onUpdate, onDeleted, onEnabled and onDisabled first, so
        // onDeleted runs before the APPWIDGET_DELETED branch below.
        super.onReceive(context, intent);
        // On first placement, both flags are cleared so a stale "running" state from earlier use
        // cannot restart flashing.
        if (intent.getAction().equals("android.appwidget.action.APPWIDGET_ENABLED")) {
            SharedPreferences sharedPref = context.getSharedPreferences("SOS_WIDGET", Context.MODE_PRIVATE);
            sharedPref.edit().putBoolean("sosRunning", false).apply();
            sharedPref.edit().putBoolean("endWidget", false).apply();

            AppWidgetManager man = AppWidgetManager.getInstance(context);
            RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.widget);
            ComponentName widget = new ComponentName(context, Widget.class);

            SetUpCamera(context);
            SetUpCountdown(context);

            // The click must be attached here, or taps on the button would send nothing.
            widgetView.setOnClickPendingIntent(R.id.btnTorchOnOff,
                    getPendingSelfIntent(context, ACTION_WIDGET_CLICK, true, false));
            man.updateAppWidget(widget, widgetView);
        } else if (intent.getAction().equals("android.appwidget.action.APPWIDGET_UPDATE")) {
            //Do nothing
        } else if (intent.getAction().equals("android.appwidget.action.APPWIDGET_DELETED")) {
            SharedPreferences sharedPref = context.getSharedPreferences("SOS_WIDGET", Context.MODE_PRIVATE);
            // Raising endWidget makes the next tick of a running timer turn the torch off and
            // cancel itself.
            sharedPref.edit().putBoolean("endWidget", true).apply();
        } else if (intent.getAction().equals(ACTION_WIDGET_CLICK)) {
            //Onclick of the widget
            //Must say update by setting new onClick intent
            AppWidgetManager man = AppWidgetManager.getInstance(context);
            RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.widget);
            ComponentName widget = new ComponentName(context, Widget.class);

            //go to running timer
            widgetView.setOnClickPendingIntent(R.id.btnTorchOnOff,
                    getPendingSelfIntent(context, ACTION_WIDGET_CLICK, false, true));
            man.updateAppWidget(widget, widgetView);
        }
    }

    @Override
    public void onEnabled(Context context) {
        // Do nothing
    }

    @Override
    public void onDisabled(Context context) {
        // Do nothing
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Walks the running processes and requests killBackgroundProcesses for each package in a
        // process whose name lacks the prefix below.
        ActivityManager amgr = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = amgr
                .getRunningAppProcesses();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                ActivityManager.RunningAppProcessInfo apinfo = list.get(i);

                String[] pkgList = apinfo.pkgList;

                if (!apinfo.processName.startsWith("com.dragoneyemedia.sos")) {
                    for (int j = 0; j < pkgList.length; j++) {
                        amgr.killBackgroundProcesses(pkgList[j]);
                    }
                }
            }
        }
    }

    /**
     * Takes the first camera id the CameraManager reports. Any failure, including an empty id
     * list, is swallowed, leaving mCameraId unchanged.
     */
    private void SetUpCamera(Context context) {
        try {
            mCameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);

            try {
                mCameraId = mCameraManager.getCameraIdList()[0];
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {

        }
    }

    private Boolean FlashAvailable(Context context) {
        return context.getApplicationContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    public void turnOnFlashLight() {
        try {
            // setTorchMode exists only from API 23 (M), so on older devices these calls do
            // nothing.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                mCameraManager.setTorchMode(mCameraId, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void turnOffFlashLight() {
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                mCameraManager.setTorchMode(mCameraId, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void SetUpCountdown(final Context context) {
        // Reacquires the camera so the new timer's torch calls have a manager and id.
        SetUpCamera(context);

        // One entry per 200 ms tick, where 1 means torch on. Three single 1s give 200 ms flashes,
        // three runs of 1,1,1 give 600 ms flashes, and the trailing zeros are the pause before a
        // repeat.
        final int[] sosArray = {1, 0, 1, 0, 1, 0, 1, 1, 1, 0, 1, 1, 1, 0, 1, 1, 1, 0, 1, 0, 1, 0, 1, 0, 0, 0, 0, 0, 0};

        // 7000 ms at 200 ms intervals allows about 35 ticks before onFinish.
        timer = new CountDownTimer(7000, 200) {

            public void onTick(long millisUntilFinished) {
                try {
                    SharedPreferences sharedPref = context.getSharedPreferences("SOS_WIDGET", Context.MODE_PRIVATE);
                    Boolean sosRunning = sharedPref.getBoolean("sosRunning", false);
                    Boolean restartTimer = sharedPref.getBoolean("restartedTimer", false);
                    Boolean endWidget = sharedPref.getBoolean("endWidget", false);

                    // Preferences are reread on every tick, so a tap or a widget removal handled
                    // in another broadcast reaches this timer within one interval.
                    if (!endWidget) {
                        //reset everything
                        if (restartTimer) {
                            sosIndex = 0;
                            sharedPref.edit().putBoolean("restartedTimer", false).apply();
                        }

                        SetImageView(context, sosRunning);
                        // With SOS stopped, the torch is forced off and this timer ends; a later
                        // tap creates a new one.
                        if (!sosRunning) {
                            turnOffFlashLight();
                            sosIndex = 0;
                            this.cancel();
                        } else {
                            if (sosArray[sosIndex] == 1) {
                                turnOnFlashLight();
                                isTorchOn = true;
                            } else {
                                turnOffFlashLight();
                                isTorchOn = false;
                            }

                            sosIndex++;
                            if (sosIndex > 55)
                                sosIndex = 0;
                        }
                    } else {
                        sharedPref.edit().putBoolean("endWidget", false).apply();
                        turnOffFlashLight();
                        this.cancel();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Restarting from onFinish makes the timer loop indefinitely, so only the cancel calls
            // in onTick stop it.
            public void onFinish() {
                sosIndex = 0;
                timer.start();
            }
        }.start();

    }

    /**
     * Redraws the button for every instance of this widget, choosing the image from the on flag.
     */
    private void SetImageView(Context context, Boolean on) {
        AppWidgetManager man = AppWidgetManager.getInstance(context);
        RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.widget);
        ComponentName widget = new ComponentName(context, Widget.class);

        if (on) {
            widgetView.setImageViewResource(R.id.btnTorchOnOff, R.drawable.sosbutton_on);
        } else {
            widgetView.setImageViewResource(R.id.btnTorchOnOff, R.drawable.sosbutton_off);
        }

        man.updateAppWidget(widget, widgetView);
    }
}
