/*
 * Drives the tutorial as a user would. setUp opens it from MainActivity's tutorial button on a
 * phone with NFC. The main test moves between pages, flips toggles, answers the dialogs they raise
 * and returns from the system screens they start. Each toggle's effect is read back from
 * MainActivity's preferences, so the tutorial and MainActivity must write to the same preference
 * file. A second test builds TutorialPage1 on its own and checks its full-screen window and its
 * toolbar menu.
 */
package it.pellatec.santinosafetysystem.activity.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ToggleButton;

import it.pellatec.santinosafetysystem.MyAdmin;
import it.pellatec.santinosafetysystem.Phone;
import it.pellatec.santinosafetysystem.R;
import it.pellatec.santinosafetysystem.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The tutorial opened from MainActivity, and the TutorialPage1 activity. */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

    /**
     * Built again for each test by setUp, from the intent MainActivity started.
     */
    private TutorialActivityFragment tutorial;

    @Before
    public void setUp() throws ReflectiveOperationException {
        Phone.boot();
        Phone.tutorialSeen();
        Phone.hasNfc();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_tutorial).performClick();
        // getNextStartedActivity takes the intent the button click started, so the tutorial is
        // built from exactly what MainActivity sent.
        tutorial = Robolectric.buildActivity(TutorialActivityFragment.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /**
     * Moves the pager without animation and runs pending main-looper work. It then checks that
     * only that page's indicator is visible: for index 2, tut_03_img must be VISIBLE and the other
     * three GONE.
     */
    private void page(int index) {
        ((ViewPager) tutorial.findViewById(R.id.pager)).setCurrentItem(index, false);
        Phone.idle(0);
        int[] indicators = {R.id.tut_01_img, R.id.tut_02_img, R.id.tut_03_img, R.id.tut_04_img};
        for (int i = 0; i < indicators.length; i++) {
            assertEquals(i == index ? View.VISIBLE : View.GONE, tutorial.findViewById(indicators[i]).getVisibility());
        }
    }

    private ToggleButton toggle(int id) {
        return (ToggleButton) tutorial.findViewById(id);
    }

    @Test
    public void pagesSetNfcAdminAndRepliesThenLeaveWithAName() {
        page(1);
        // The NFC toggle opens the NFC settings screen. NFC is switched on in the shadow before
        // the return, so the toggle is expected to be checked even though the screen answers
        // RESULT_CANCELED.
        toggle(R.id.enable_nfc).performClick();
        shadowOf(NfcAdapter.getDefaultAdapter(tutorial)).setEnabled(true);
        // The mask keeps only the low 16 bits, so the request code compares as 12 whatever the
        // support library packs above them when a fragment starts the screen.
        assertEquals(12, Phone.returnFrom(tutorial, "android.settings.NFC_SETTINGS", Activity.RESULT_CANCELED) & 0xffff);
        assertTrue(toggle(R.id.enable_nfc).isChecked());
        // The admin toggle first shows an explanation dialog, and its positive button leads to the
        // add-device-admin screen.
        toggle(R.id.admin_tut).performClick();
        Phone.answer("Amministrazione dispositivo", DialogInterface.BUTTON_POSITIVE);
        DevicePolicyManager dpm = (DevicePolicyManager) tutorial.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // MyAdmin is made active before the return, so the tutorial sees admin granted and goes on
        // to the notification listener settings with request code 2.
        shadowOf(dpm).setActiveAdmin(new ComponentName(tutorial, MyAdmin.class));
        assertEquals(1, Phone.returnFrom(tutorial, DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, Activity.RESULT_OK) & 0xffff);
        assertEquals(2, Phone.returnFrom(tutorial, "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", Activity.RESULT_CANCELED) & 0xffff);
        Phone.idle(500);
        // MainActivity.isAdminOn stays false here, even though the device policy shadow reports
        // MyAdmin active.
        assertFalse(MainActivity.isAdminOn());

        page(2);
        EditText name = (EditText) tutorial.findViewById(R.id.edt_sms_name);
        // The name field stays disabled until SMS replies are accepted. Accepting the dialog
        // stores is_send_SMS_granted = 1 and enables the field.
        assertFalse(name.isEnabled());
        toggle(R.id.SMS_auto_response).performClick();
        Phone.answer("Invio SMS", DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, Phone.mainPrefs().getInt("is_send_SMS_granted", 0));
        assertTrue(name.isEnabled());
        toggle(R.id.post_facebook).performClick();
        Phone.answer("Post profili social", DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, Phone.mainPrefs().getInt("is_post_to_facebook_granted", 0));
        // The group-chat toggle raises no dialog and writes chat_di_gruppo at once.
        toggle(R.id.SMS_auto_response1).performClick();
        assertTrue(Phone.mainPrefs().getBoolean("chat_di_gruppo", false));

        page(3);
        tutorial.findViewById(R.id.tut_04_e).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(tutorial).getNextStartedActivity().getAction());
        // Leaving with SMS replies on and no name set shows the "Nome obbligatorio" dialog and
        // keeps the tutorial open.
        tutorial.findViewById(R.id.back).performClick();
        assertEquals("Nome obbligatorio", Phone.title(Phone.shownDialog()));
        assertFalse(tutorial.isFinishing());
        // By this point exactly one install hit with sms_send true has been logged.
        assertEquals(1, Phone.events("settings_install_sms_send", "true"));

        page(2);
        // The name is saved to sms_name as it is typed, with no confirm step. Switching SMS
        // replies off then stores 0 and disables the field again.
        name.setText("Luca");
        assertEquals("Luca", Phone.mainPrefs().getString("sms_name", null));
        toggle(R.id.SMS_auto_response).performClick();
        assertEquals(0, Phone.mainPrefs().getInt("is_send_SMS_granted", 1));
        assertFalse(name.isEnabled());
        page(3);
        // With SMS replies off, back is allowed and the activity finishes.
        tutorial.findViewById(R.id.back).performClick();
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void tutorialPage1ActivityIsFullScreenWithItsMenu() {
        // Built directly, with no starting intent.
        TutorialPage1 page = Robolectric.buildActivity(TutorialPage1.class).setup().get();
        assertNotNull(page.findViewById(R.id.tut_01_a));
        assertTrue((page.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // Runs posted main-looper work before the toolbar menu is read.
        Phone.idle(0);
        Menu menu = ((Toolbar) page.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
        assertNotNull(menu.findItem(R.id.action_settings));
    }
}
