/*
 * Opens Settings the way MainActivity does, through its settings button and the intent it starts,
 * and checks each option. These are the device admin switch with its follow-up system screens, the
 * SMS, group-chat, posting and NFC switches stored in MainActivity's preferences, and what the
 * back button requires. setUp gives the phone NFC and marks the tutorial seen, so the main screen
 * starts no tutorial and the next started activity is Settings.
 */
package it.pellatec.santinosafetysystem.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ToggleButton;

import it.pellatec.santinosafetysystem.MyAdmin;
import it.pellatec.santinosafetysystem.Phone;
import it.pellatec.santinosafetysystem.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The Settings screen, opened from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private MainActivity main;

    @Before
    public void setUp() throws ReflectiveOperationException {
        Phone.boot();
        Phone.tutorialSeen();
        Phone.hasNfc();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private ActivityController<Settings> open() {
        main.findViewById(R.id.btn_settings).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(Settings.class, intent).setup();
    }

    private static ToggleButton toggle(Activity activity, int id) {
        return (ToggleButton) activity.findViewById(id);
    }

    @Test
    public void adminNeedsNotificationAccessTooOrIsRemoved() {
        Settings settings = open().get();
        DevicePolicyManager dpm = (DevicePolicyManager) settings.getSystemService(Context.DEVICE_POLICY_SERVICE);
        toggle(settings, R.id.admin).performClick();
        Phone.answer("Amministrazione dispositivo", DialogInterface.BUTTON_NEGATIVE);
        assertFalse(toggle(settings, R.id.admin).isChecked());
        assertEquals(null, shadowOf(settings).getNextStartedActivity());

        toggle(settings, R.id.admin).performClick();
        Phone.answer("Amministrazione dispositivo", DialogInterface.BUTTON_POSITIVE);
        // The admin is made active before the result is delivered, as the system would do, so the
        // OK result meets an active admin.
        shadowOf(dpm).setActiveAdmin(new ComponentName(settings, MyAdmin.class));
        assertEquals(1, Phone.returnFrom(settings, DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, Activity.RESULT_OK));
        assertEquals(2, Phone.returnFrom(settings, "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", Activity.RESULT_CANCELED));
        assertTrue(MainActivity.isAdminOn());
        Phone.idle(500);
        assertFalse(toggle(settings, R.id.admin).isChecked());
        assertFalse(MainActivity.isAdminOn());
    }

    @Test
    public void choicesAreStoredShownAgainAndNfcFollowsTheAdapter() {
        Settings settings = open().get();
        View nameField = settings.findViewById(R.id.edt_sms_name);
        View groupChatRow = settings.findViewById(R.id.linear_layout_sms_granted1);

        toggle(settings, R.id.SMS_auto_response).performClick();
        Phone.answer("Invio SMS", DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, Phone.mainPrefs().getInt("is_send_SMS_granted", 0));
        // Confirming SMS replies asks for three permissions at once, and the request is made
        // through MainActivity, not Settings.
        assertEquals(3, shadowOf(main).getLastRequestedPermission().requestedPermissions.length);
        assertEquals(View.VISIBLE, nameField.getVisibility());
        assertEquals(View.VISIBLE, groupChatRow.getVisibility());
        ((EditText) nameField).setText("Luca");
        // The name is stored as it is typed, with no separate save step.
        assertEquals("Luca", Phone.mainPrefs().getString("sms_name", null));
        toggle(settings, R.id.SMS_auto_response1).performClick();
        assertTrue(Phone.mainPrefs().getBoolean("chat_di_gruppo", false));

        toggle(settings, R.id.post_facebook).performClick();
        Phone.answer("Post profili social", DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, Phone.mainPrefs().getInt("is_post_to_facebook_granted", 0));

        toggle(settings, R.id.enable_nfc).performClick();
        // The adapter is switched on before the NFC settings screen returns, and the switch ends
        // up on even though that screen returned RESULT_CANCELED.
        shadowOf(NfcAdapter.getDefaultAdapter(settings)).setEnabled(true);
        assertEquals(12, Phone.returnFrom(settings, "android.settings.NFC_SETTINGS", Activity.RESULT_CANCELED));
        assertTrue(toggle(settings, R.id.enable_nfc).isChecked());

        Settings reopened = open().get();
        assertTrue(toggle(reopened, R.id.SMS_auto_response).isChecked());
        assertTrue(toggle(reopened, R.id.SMS_auto_response1).isChecked());
        assertTrue(toggle(reopened, R.id.post_facebook).isChecked());
        assertTrue(toggle(reopened, R.id.enable_nfc).isChecked());
        assertEquals("Luca", ((EditText) reopened.findViewById(R.id.edt_sms_name)).getText().toString());

        toggle(reopened, R.id.SMS_auto_response).performClick();
        toggle(reopened, R.id.post_facebook).performClick();
        assertEquals(0, Phone.mainPrefs().getInt("is_send_SMS_granted", 1));
        assertEquals(0, Phone.mainPrefs().getInt("is_post_to_facebook_granted", 1));
        assertEquals(View.GONE, reopened.findViewById(R.id.edt_sms_name).getVisibility());
        assertEquals(View.GONE, reopened.findViewById(R.id.linear_layout_sms_granted1).getVisibility());
    }

    @Test
    public void backSendsSettingsStatsAndNeedsANameWhileSmsRepliesAreOn() {
        Phone.mainPrefs().edit().putInt("is_send_SMS_granted", 1).commit();
        Settings settings = open().get();
        settings.onBackPressed();
        assertEquals("Nome obbligatorio", Phone.title(Phone.shownDialog()));
        assertFalse(settings.isFinishing());
        assertEquals(1, Phone.events("settings_install_sms_send", "true"));

        ((EditText) settings.findViewById(R.id.edt_sms_name)).setText("Luca");
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        assertEquals(1, Phone.events("settings_install_sms_send", "true"));
    }

    @Test
    public void withoutSmsRepliesLeavingNeedsNoName() {
        Settings settings = open().get();
        // Both flags are masked, so the check also fails if FLAG_KEEP_SCREEN_ON is set.
        assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN, settings.getWindow().getAttributes().flags
            & (WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        assertTrue(Phone.mainPrefs().getBoolean("stop_activation", false));
    }
}
