/*
 * Checks the result codes of SMSManager.sendSMSGranted as the SMS choice is switched. Asking for
 * the value already stored does nothing. Turning it on without permissions requests send, receive
 * and contacts in one request. Turning it off reports the setting saved. Turning it on with the
 * permissions already granted returns SMS_GRANTED_SDK_MORE_THEN_23. The stored choice is read back
 * through MainActivity.isSendSMSGranted.
 */
package it.pellatec.santinosafetysystem.utils.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import it.pellatec.santinosafetysystem.Phone;
import it.pellatec.santinosafetysystem.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SMSManagerTest {

    @Test
    public void sendSMSGrantedSavesTheChoiceAndAsksForMissingPermissions() {
        Phone.tutorialSeen();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SMSManager manager = new SMSManager(main);
        String[] permissions = {Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_CONTACTS};

        assertEquals(SMSManager.SMS_GRANTED_NO_ACTION, manager.sendSMSGranted(0));
        assertEquals(SMSManager.SMS_GRANTED_PERMISSION_TO_REQUEST, manager.sendSMSGranted(1));
        // All three permissions go in a single request, in this order.
        assertArrayEquals(permissions, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        assertEquals(1, MainActivity.isSendSMSGranted());
        // Still NO_ACTION even though the permissions are still missing, because the choice is
        // already 1.
        assertEquals(SMSManager.SMS_GRANTED_NO_ACTION, manager.sendSMSGranted(1));
        assertEquals(SMSManager.SMS_GRANTED_SETTED, manager.sendSMSGranted(0));
        assertEquals(0, MainActivity.isSendSMSGranted());

        // Granted while the choice is 0, so switching on now skips the request.
        shadowOf(Phone.app()).grantPermissions(permissions);
        assertEquals(SMSManager.SMS_GRANTED_SDK_MORE_THEN_23, manager.sendSMSGranted(1));
    }
}
