/*
 * Checks how Helper.getPhoneNumber turns a message notification's title and text into a saved
 * contact's number, using an installed contact list. Among one name's numbers the last mobile
 * wins, then the last work mobile. A name with only home numbers, or with no entry, gives
 * "Unsaved". The group-chat forms, "sender @ group" in the title or "sender: text" in the body,
 * resolve only when the group-chat flag is true.
 */
package it.pellatec.santinosafetysystem.utils;

import static android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
import static android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
import static android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE;
import static org.junit.Assert.assertEquals;

import android.app.Notification;
import android.content.Context;

import it.pellatec.santinosafetysystem.Contacts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelperTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Order matters: one name has a work mobile, two mobiles and a home number, so the
        // expected results show which entry wins.
        Contacts.install()
                .add("Mario Rossi", "+39 02 111", TYPE_WORK_MOBILE)
                .add("Mario Rossi", "+39 333 111", TYPE_MOBILE)
                .add("Mario Rossi", "+39 333 222", TYPE_MOBILE)
                .add("Mario Rossi", "+39 06 111", TYPE_HOME)
                .add("Anna Neri", "+39 02 333", TYPE_WORK_MOBILE)
                .add("Anna Neri", "+39 02 444", TYPE_WORK_MOBILE)
                .add("Piero Blu", "+39 06 222", TYPE_HOME);
    }

    private String number(String title, String text, boolean groupChat) {
        // The ticker is empty and the category is always a message, so only the title, the text
        // and the flag vary.
        return Helper.getPhoneNumber(title, text, "", Notification.CATEGORY_MESSAGE, context, groupChat);
    }

    @Test
    public void groupChatSendersAreLookedUpOnlyWhenGroupChatIsOn() {
        assertEquals("Unsaved", number("Mario Rossi @ Calcetto", "Ciao", false));
        assertEquals("+39 333 222", number("Mario Rossi @ Calcetto", "Ciao", true));
        assertEquals("Unsaved", number("Calcetto", "Mario Rossi: Ciao", false));
        assertEquals("+39 333 222", number("Calcetto", "Mario Rossi: Ciao", true));
    }

    @Test
    public void theLastMobileWinsThenTheLastWorkMobileElseUnsaved() {
        // A lower-case title still finds the contact, so the name match ignores case.
        assertEquals("+39 333 222", number("mario rossi", "Ciao", false));
        assertEquals("+39 02 444", number("Anna Neri", "Ciao", false));
        assertEquals("Unsaved", number("Piero Blu", "Ciao", false));
        assertEquals("Unsaved", number("Giulia Bianchi", "Ciao", false));
    }
}
