package it.pellatec.santinosafetysystem;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import android.app.Application;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings.Secure;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;

import it.pellatec.santinosafetysystem.activity.MainActivity;
import it.pellatec.santinosafetysystem.utils.receiver.NotificationListener;

import java.lang.reflect.Field;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNfcAdapter;

/** The phone's own state, set for a test through Robolectric's shadows. */
public final class Phone {

    private Phone() {
    }

    /**
     * A new process on a phone with a sound player, notification policy access and no enabled
     * notification listener; no local receiver is left over from an earlier test.
     */
    public static void boot() throws ReflectiveOperationException {
        Field localBroadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        localBroadcasts.setAccessible(true);
        localBroadcasts.set(null, null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);
        Secure.putString(app().getContentResolver(), "enabled_notification_listeners", "");
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The app is a device admin and an enabled notification listener. */
    public static void grantAdminAndNotificationAccess() {
        DevicePolicyManager dpm = (DevicePolicyManager) app().getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(new ComponentName(app(), MyAdmin.class));
        Secure.putString(app().getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app(), NotificationListener.class).flattenToString());
    }

    /** MainActivity's own preferences (Activity.getPreferences). */
    public static SharedPreferences mainPrefs() {
        return app().getSharedPreferences("activity.MainActivity", 0);
    }

    /** The phone has NFC. */
    public static void hasNfc() {
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
    }

    public static void tutorialSeen() {
        mainPrefs().edit().putInt("show_dialog", 0).commit();
    }

    /** MainActivity started and switched on with its toggle. */
    public static MainActivity switchedOn() {
        grantAdminAndNotificationAccess();
        tutorialSeen();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.tgl_on_off.performClick();
        idle(2000);
        return main;
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static AlertDialog shownDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    public static String title(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    /** Checks the dialog shown and taps one of its buttons. */
    public static void answer(String title, int button) {
        assertEquals(title, title(shownDialog()));
        shownDialog().getButton(button).performClick();
        idle(0);
    }

    /** Answers the system screen that the activity started last, and gives its request code. */
    public static int returnFrom(Activity activity, String action, int resultCode) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        shadowOf(activity).receiveResult(started.intent, resultCode, null);
        return started.requestCode;
    }

    /** How many analytics hits of this event and value were sent. */
    public static long events(String category, String action) {
        String hit = "action=" + action + ", category=santino_app_" + category + ",";
        return ShadowLog.getLogsForTag(Tracker.TAG).stream().filter(log -> log.msg.contains(hit)).count();
    }
}
