package it.pellatec.santinosafetysystem.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.provider.Settings.Secure;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;

import it.pellatec.santinosafetysystem.MyAdmin;
import it.pellatec.santinosafetysystem.R;
import it.pellatec.santinosafetysystem.activity.tutorial.TutorialActivityFragment;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUp() throws ReflectiveOperationException {
        // a new process: no local receiver left over from an earlier test's activity
        Field localBroadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        localBroadcasts.setAccessible(true);
        localBroadcasts.set(null, null);
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        // the phone plays any sound it is given for half a second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    /** The phone's state: the app is a device admin and an enabled notification listener. */
    private void grantAdminAndNotificationAccess() {
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, MyAdmin.class));
        Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/" + app.getPackageName() + ".NotificationListener");
    }

    /** MainActivity's own preferences (Activity.getPreferences). */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("activity.MainActivity", 0);
    }

    static void tutorialSeen() {
        prefs().edit().putInt("show_dialog", 0).commit();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String title(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    private boolean smsReceiverRegistered() {
        return !shadowOf(app).getReceiversForIntent(new Intent("android.provider.Telephony.SMS_RECEIVED")).isEmpty();
    }

    private boolean notificationReceiverRegistered() {
        Intent msg = new Intent("Msg").putExtra("package", "other").putExtra("title", "").putExtra("text", "");
        return LocalBroadcastManager.getInstance(app).sendBroadcast(msg);
    }

    private static long events(String category, String action) {
        String hit = "action=" + action + ", category=santino_app_" + category + ",";
        return ShadowLog.getLogsForTag(Tracker.TAG).stream().filter(log -> log.msg.contains(hit)).count();
    }

    private boolean locked() {
        return ((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
    }

    @Test
    public void toggleWithoutDeviceAdminShowsDialogAndGoesBackOff() {
        tutorialSeen();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.tgl_on_off.performClick();
        assertFalse(main.tgl_on_off.isChecked());
        assertEquals("Amministrazione dispositivo", title(latestDialog()));
    }

    @Test
    public void toggleSwitchesSilentModeOnAndOff() {
        grantAdminAndNotificationAccess();
        tutorialSeen();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.tgl_on_off.performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(MainActivity.mp).getState());
        idle(1000);
        assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, notifications.getCurrentInterruptionFilter());
        assertTrue(smsReceiverRegistered());
        assertTrue(notificationReceiverRegistered());
        assertEquals(View.VISIBLE, main.findViewById(R.id.bkg_santino_on).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.bkg_santino_off).getVisibility());
        idle(1000);
        assertTrue(locked());

        main.tgl_on_off.performClick();
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notifications.getCurrentInterruptionFilter());
        assertFalse(smsReceiverRegistered());
        assertFalse(notificationReceiverRegistered());
        assertEquals(View.VISIBLE, main.findViewById(R.id.bkg_santino_off).getVisibility());
        assertEquals(1, events("activation_nfc", "false"));
    }

    @Test
    public void toggleWithoutNotificationAccessAsksForIt() {
        grantAdminAndNotificationAccess();
        Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "");
        tutorialSeen();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.tgl_on_off.performClick();
        idle(1000);
        AlertDialog dialog = latestDialog();
        assertEquals("Accesso alle notifiche", title(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertFalse(main.tgl_on_off.isChecked());
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                shadowOf(main).getNextStartedActivity().getAction());
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notifications.getCurrentInterruptionFilter());
    }

    @Test
    public void eachTagTapFlipsTheSwitch() {
        grantAdminAndNotificationAccess();
        tutorialSeen();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        controller.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED));
        idle(2000);
        assertTrue(main.tgl_on_off.isChecked());
        assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, notifications.getCurrentInterruptionFilter());
        assertEquals(1, events("activation_nfc", "true"));

        controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED));
        assertFalse(main.tgl_on_off.isChecked());
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notifications.getCurrentInterruptionFilter());

        controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED));
        assertTrue(main.tgl_on_off.isChecked());
        assertEquals(1, events("activation_nfc", "false"));
    }

    @Test
    public void tagTapWithTutorialPendingOpensTutorialThenSettings() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        shadowOf(main).clearNextStartedActivities();
        prefs().edit().putInt("show_dialog", 1).commit();
        controller.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED));
        assertFalse(main.tgl_on_off.isChecked());
        Intent tutorial = shadowOf(main).getNextStartedActivity();
        assertEquals(TutorialActivityFragment.class.getName(), tutorial.getComponent().getClassName());
        shadowOf(main).receiveResult(tutorial, 0, null);
        assertEquals(Settings.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void launchByTagSwitchesOnOnceAtFirstRun() {
        grantAdminAndNotificationAccess();
        tutorialSeen();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)).setup();
        MainActivity main = controller.get();
        assertTrue(main.tgl_on_off.isChecked());
        idle(2000);
        assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, notifications.getCurrentInterruptionFilter());

        controller.pause().resume();
        idle(2000);
        assertTrue(main.tgl_on_off.isChecked());
        assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, notifications.getCurrentInterruptionFilter());
        assertEquals(1, events("activation_nfc", "true"));
    }

    @Test
    public void tagLaunchSwitchesOnAgainOnlyAfterTheAppWasClosed() {
        grantAdminAndNotificationAccess();
        tutorialSeen();
        Intent tag = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, tag).setup();
        idle(2000);
        controller.get().tgl_on_off.performClick();
        controller.pause().resume();
        assertFalse(controller.get().tgl_on_off.isChecked());

        controller.pause().stop().destroy();
        MainActivity relaunched = Robolectric.buildActivity(MainActivity.class, tag).setup().get();
        assertTrue(relaunched.tgl_on_off.isChecked());
    }

    @Test
    public void postConsentOpensShareChooserAndSilencesOnReturn() {
        grantAdminAndNotificationAccess();
        tutorialSeen();
        prefs().edit()
                .putInt("is_post_to_facebook_granted", 1).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.tgl_on_off.performClick();
        idle(1000);
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notifications.getCurrentInterruptionFilter());
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(main).receiveResult(chooser, 0, null);
        idle(1000);
        assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, notifications.getCurrentInterruptionFilter());
    }

    @Test
    public void backAsksBeforeClosingAndRestoresAudio() {
        grantAdminAndNotificationAccess();
        tutorialSeen();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.tgl_on_off.performClick();
        idle(2000);
        main.onBackPressed();
        AlertDialog dialog = latestDialog();
        assertEquals("Vuoi davvero chiudere l'app", title(dialog));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertFalse(main.isFinishing());
        assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, notifications.getCurrentInterruptionFilter());

        main.onBackPressed();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(main.isFinishing());
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notifications.getCurrentInterruptionFilter());
    }

    @Test
    public void appOpenIsReportedOnlyWhenNotComingBackFromTheApp() {
        tutorialSeen();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, events("app_opened", "true"));

        main.pause().stop();
        ActivityController<Settings> settings = Robolectric.buildActivity(Settings.class).setup();
        settings.pause().stop().destroy();
        main.restart().resume();
        assertEquals(1, events("app_opened", "true"));

        main.pause().stop();
        main.restart().resume();
        assertEquals(2, events("app_opened", "true"));
    }
}
