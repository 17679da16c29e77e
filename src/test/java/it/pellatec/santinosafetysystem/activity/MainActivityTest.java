/*
 * Drives MainActivity through its switch, NFC intents, back button and lifecycle, and checks the
 * effects on the phone: the interruption filter, the SMS and local notification receivers, the
 * keyguard, the activities it starts and its analytics hits. Phone.boot() resets shared state
 * before each test. Phone.idle advances the main looper's clock, so checks made after an idle see
 * work the activity posted with that delay.
 */
package it.pellatec.santinosafetysystem.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.nfc.NfcAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;

import it.pellatec.santinosafetysystem.MyAdmin;
import it.pellatec.santinosafetysystem.Phone;
import it.pellatec.santinosafetysystem.R;
import it.pellatec.santinosafetysystem.activity.tutorial.TutorialActivityFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUp() throws ReflectiveOperationException {
        Phone.boot();
        app = Phone.app();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private boolean smsReceiverRegistered() {
        // Asks Robolectric for the receivers that match the SMS action, so registration and
        // unregistration can be seen without sending a message.
        return !shadowOf(app).getReceiversForIntent(new Intent("android.provider.Telephony.SMS_RECEIVED")).isEmpty();
    }

    private boolean notificationReceiverRegistered() {
        // LocalBroadcastManager.sendBroadcast returns true only when some receiver matched, so
        // this send also works as a probe. The extras use another package and empty strings, so a
        // live receiver gets the same kind of non-null values NotificationListener sends.
        Intent msg = new Intent("Msg").putExtra("package", "other").putExtra("title", "").putExtra("text", "");
        return LocalBroadcastManager.getInstance(app).sendBroadcast(msg);
    }

    private boolean locked() {
        return ((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
    }

    @Test
    public void toggleWithoutDeviceAdminShowsDialogAndGoesBackOff() {
        Phone.tutorialSeen();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.tgl_on_off.performClick();
        assertFalse(main.tgl_on_off.isChecked());
        assertEquals("Amministrazione dispositivo", Phone.title(Phone.shownDialog()));
    }

    @Test
    public void toggleSwitchesSilentModeOnAndOff() {
        Phone.grantAdminAndNotificationAccess();
        Phone.tutorialSeen();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.tgl_on_off.performClick();
        // The player can reach STARTED only because Phone.boot() gave every data source a media
        // info; without it, the shadow player cannot prepare.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(MainActivity.mp).getState());
        Phone.idle(1000);
        assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, notifications.getCurrentInterruptionFilter());
        assertTrue(smsReceiverRegistered());
        assertTrue(notificationReceiverRegistered());
        assertEquals(View.VISIBLE, main.findViewById(R.id.bkg_santino_on).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.bkg_santino_off).getVisibility());
        Phone.idle(1000);
        assertTrue(locked());

        main.tgl_on_off.performClick();
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notifications.getCurrentInterruptionFilter());
        assertFalse(smsReceiverRegistered());
        assertFalse(notificationReceiverRegistered());
        assertEquals(View.VISIBLE, main.findViewById(R.id.bkg_santino_off).getVisibility());
        assertEquals(1, Phone.events("activation_nfc", "false"));
    }

    @Test
    public void toggleWithoutNotificationAccessAsksForIt() {
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, MyAdmin.class));
        Phone.tutorialSeen();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        main.tgl_on_off.performClick();
        Phone.idle(1000);
        AlertDialog dialog = Phone.shownDialog();
        assertEquals("Accesso alle notifiche", Phone.title(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle(0);
        assertFalse(main.tgl_on_off.isChecked());
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                shadowOf(main).getNextStartedActivity().getAction());
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notifications.getCurrentInterruptionFilter());

        Phone.grantAdminAndNotificationAccess();
        controller.pause().stop().restart().start().resume();
        // checkedPerformClick first requires the switch to be shown and enabled, so the click
        // fails loudly if the restart left the switch unusable.
        shadowOf(main.tgl_on_off).checkedPerformClick();
        Phone.idle(1000);
        assertEquals(View.VISIBLE, main.findViewById(R.id.bkg_santino_on).getVisibility());
        assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, notifications.getCurrentInterruptionFilter());
    }

    @Test
    public void eachTagTapFlipsTheSwitch() {
        Phone.grantAdminAndNotificationAccess();
        Phone.tutorialSeen();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        controller.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED));
        Phone.idle(2000);
        assertTrue(main.tgl_on_off.isChecked());
        assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, notifications.getCurrentInterruptionFilter());
        assertEquals(1, Phone.events("activation_nfc", "true"));

        controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED));
        assertFalse(main.tgl_on_off.isChecked());
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notifications.getCurrentInterruptionFilter());

        controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED));
        assertTrue(main.tgl_on_off.isChecked());
        assertEquals(1, Phone.events("activation_nfc", "false"));
    }

    @Test
    public void tagTapWithTutorialPendingOpensTutorialThenSettings() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Clears whatever setup() started, which on a first run includes the tutorial, so the next
        // check sees only what the tag caused.
        shadowOf(main).clearNextStartedActivities();
        Phone.mainPrefs().edit().putInt("show_dialog", 1).commit();
        controller.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED));
        assertFalse(main.tgl_on_off.isChecked());
        Intent tutorial = shadowOf(main).getNextStartedActivity();
        assertEquals(TutorialActivityFragment.class.getName(), tutorial.getComponent().getClassName());
        shadowOf(main).receiveResult(tutorial, 0, null);
        assertEquals(Settings.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void launchByTagSwitchesOnOnceAtFirstRun() {
        Phone.grantAdminAndNotificationAccess();
        Phone.tutorialSeen();
        Phone.hasNfc();
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)).setup();
        MainActivity main = controller.get();
        assertTrue(main.tgl_on_off.isChecked());
        Phone.idle(2000);
        assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, notifications.getCurrentInterruptionFilter());

        controller.pause().resume();
        Phone.idle(2000);
        assertTrue(main.tgl_on_off.isChecked());
        assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, notifications.getCurrentInterruptionFilter());
        assertEquals(1, Phone.events("activation_nfc", "true"));
    }

    @Test
    public void tagLaunchSwitchesOnAgainOnlyAfterTheAppWasClosed() {
        Phone.grantAdminAndNotificationAccess();
        Phone.tutorialSeen();
        Intent tag = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, tag).setup();
        Phone.idle(2000);
        controller.get().tgl_on_off.performClick();
        controller.pause().resume();
        assertFalse(controller.get().tgl_on_off.isChecked());

        controller.pause().stop().destroy();
        MainActivity relaunched = Robolectric.buildActivity(MainActivity.class, tag).setup().get();
        assertTrue(relaunched.tgl_on_off.isChecked());
    }

    @Test
    public void postConsentOpensShareChooserAndSilencesOnReturn() {
        Phone.grantAdminAndNotificationAccess();
        Phone.tutorialSeen();
        Phone.mainPrefs().edit()
                .putInt("is_post_to_facebook_granted", 1).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.tgl_on_off.performClick();
        Phone.idle(1000);
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notifications.getCurrentInterruptionFilter());
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(main).receiveResult(chooser, 0, null);
        Phone.idle(1000);
        assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, notifications.getCurrentInterruptionFilter());
    }

    @Test
    public void backAsksBeforeClosingAndRestoresAudio() {
        MainActivity main = Phone.switchedOn();
        main.onBackPressed();
        AlertDialog dialog = Phone.shownDialog();
        assertEquals("Vuoi davvero chiudere l'app", Phone.title(dialog));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Phone.idle(0);
        assertFalse(main.isFinishing());
        assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, notifications.getCurrentInterruptionFilter());

        main.onBackPressed();
        Phone.shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle(0);
        assertTrue(main.isFinishing());
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notifications.getCurrentInterruptionFilter());
    }

    @Test
    public void appOpenIsReportedOnlyWhenNotComingBackFromTheApp() {
        Phone.tutorialSeen();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, Phone.events("app_opened", "true"));

        main.pause().stop();
        ActivityController<Settings> settings = Robolectric.buildActivity(Settings.class).setup();
        settings.pause().stop().destroy();
        main.restart().resume();
        assertEquals(1, Phone.events("app_opened", "true"));

        main.pause().stop();
        main.restart().resume();
        assertEquals(2, Phone.events("app_opened", "true"));
    }
}
