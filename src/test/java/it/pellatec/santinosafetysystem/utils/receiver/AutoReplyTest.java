/*
 * Runs the whole reply path with MainActivity switched on. An incoming SMS broadcast, or a message
 * notification passed through NotificationListener, should lead to an SMS sent back through
 * SmsManager, read from the shadow's last-sent records. Each sender gets at most one reply per
 * five minutes of main-looper time, and a reply to a notification goes out one second later. The
 * reply starts with the stored sms_name, or is a short fixed text without one. A body in the form
 * of the app's own reply, summaries, other packages and unknown senders get no reply.
 */
package it.pellatec.santinosafetysystem.utils.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Binder;
import android.os.Process;
import android.provider.ContactsContract.CommonDataKinds;
import android.service.notification.StatusBarNotification;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import com.android.internal.telephony.GsmAlphabet;
import com.android.internal.telephony.ISms;

import it.pellatec.santinosafetysystem.Contacts;
import it.pellatec.santinosafetysystem.Phone;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

/** While the app is on, SMS and WhatsApp senders get an SMS reply. */
@RunWith(RobolectricTestRunner.class)
public class AutoReplyTest {

    /**
     * 300000 ms, the gap a sender must wait before another reply.
     */
    private static final long FIVE_MINUTES = 5 * 60 * 1000;

    /**
     * Records the last single and multipart message sent, one slot each.
     */
    private ShadowSmsManager sms;

    @Before
    public void setUp() throws ReflectiveOperationException {
        Phone.boot();
        // The phone's SMS service, which SmsManager asks for its default subscription.
        ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(),
                new Class<?>[] {ISms.class}, (service, method, args) -> method.getName().equals("asBinder")
                        ? new Binder() : ReflectionHelpers.defaultValueForType(method.getReturnType().getName())));
        // Fetched only after the isms service above is registered.
        sms = shadowOf(SmsManager.getDefault());
        takeReply(); // the SmsManager outlives a test: forget what an earlier one sent
    }

    /**
     * Writes to MainActivity's preferences, which is where consent and name are read; calling it
     * again changes the name for later replies.
     */
    private static void smsConsent(String name) {
        Phone.mainPrefs().edit().putInt("is_send_SMS_granted", 1).putString("sms_name", name).commit();
    }

    /** The reply sent since the last call, as its number and its whole text; null if none. */
    private String[] takeReply() {
        // Both kinds are read and then cleared, so a long reply split into parts is found as well
        // as a short one, and nothing carries into the next call.
        ShadowSmsManager.TextSmsParams single = sms.getLastSentTextMessageParams();
        ShadowSmsManager.TextMultipartParams parts = sms.getLastSentMultipartTextMessageParams();
        sms.clearLastSentTextMessageParams();
        sms.clearLastSentMultipartTextMessageParams();
        if (parts != null) {
            // The parts are joined back into the whole text so callers can check how it starts.
            return new String[] {parts.getDestinationAddress(), String.join("", parts.getParts())};
        }
        return single == null ? null : new String[] {single.getDestinationAddress(), single.getText()};
    }

    /** An SMS-DELIVER PDU (3GPP) in the GSM 7-bit alphabet. */
    private static byte[] pdu(String from, String body) throws Exception {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no service centre address
        pdu.write(0x04); // SMS-DELIVER, no more messages
        // The leading "+" is dropped, because type 0x91 already marks the number as international;
        // the length byte counts digits, not bytes.
        String digits = from.substring(1);
        pdu.write(digits.length());
        pdu.write(0x91); // international number
        // Digits are packed two to a byte with the nibbles swapped, and F fills the last half byte
        // of an odd count; for "+393334445555" the first pair "39" is written as 0x93.
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < padded.length(); i += 2) {
            pdu.write(Character.digit(padded.charAt(i + 1), 16) << 4 | Character.digit(padded.charAt(i), 16));
        }
        pdu.write(0x00); // protocol
        pdu.write(0x00); // 7-bit data coding
        pdu.write(new byte[] {0x62, 0x21, 0x71, 0x21, 0x43, 0x00, 0x00}); // time stamp
        // The packed user data comes with its septet count first, so it ends the PDU with no
        // separate length byte.
        pdu.write(GsmAlphabet.stringToGsm7BitPacked(body));
        return pdu.toByteArray();
    }

    private static void receiveSms(String from, String body) throws Exception {
        // Sent as the platform's SMS_RECEIVED broadcast with format 3gpp; idle(0) then lets the
        // receiver run.
        Phone.app().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {pdu(from, body)}).putExtra("format", "3gpp"));
        Phone.idle(0);
    }

    private static void postNotification(String pkg, String title, String text, long when) {
        Notification notification = new Notification.Builder(Phone.app()).setContentTitle(title).setContentText(text)
                .setWhen(when).setCategory(Notification.CATEGORY_MESSAGE).build();
        // The notification goes straight into a newly created listener. The post time serves both
        // as the notification's when and as the StatusBarNotification's post time.
        Robolectric.buildService(NotificationListener.class).create().get().onNotificationPosted(
                new StatusBarNotification(pkg, pkg, 1, null, 10001, 0, 0, notification, Process.myUserHandle(), when));
        Phone.idle(0);
    }

    @Test
    public void smsSenderGetsOneReplyEveryFiveMinutes() throws Exception {
        smsConsent("Luca");
        Phone.switchedOn();
        receiveSms("+393334445555", "Ciao, dove sei?");
        String[] reply = takeReply();
        assertEquals("+393334445555", reply[0]);
        assertTrue(reply[1].startsWith("Luca sta guidando e non può rispondere."));

        // A second SMS right away gets nothing; after five minutes a third one does.
        receiveSms("+393334445555", "Rispondi!");
        assertNull(takeReply());
        Phone.idle(FIVE_MINUTES);
        receiveSms("+393334445555", "Ci sei?");
        assertEquals("+393334445555", takeReply()[0]);

        // With this name the reply is sent in parts, and each part must fit one SMS by itself; a
        // new number avoids the five-minute wait.
        smsConsent("Zoë");
        receiveSms("+393336667777", "Pronto?");
        for (String part : sms.getLastSentMultipartTextMessageParams().getParts()) {
            assertEquals(part, 1, SmsMessage.calculateLength(part, false)[0]);
        }
        reply = takeReply();
        assertEquals("+393336667777", reply[0]);
        assertTrue(reply[1].startsWith("Zoë sta guidando e non può rispondere."));
    }

    @Test
    public void smsFromTheAppGetsNoReplyAndNoNameGivesTheShortText() throws Exception {
        // Consent is given but no sms_name is stored.
        Phone.mainPrefs().edit().putInt("is_send_SMS_granted", 1).commit();
        Phone.switchedOn();
        // A body in the form of the app's own reply gets no answer.
        receiveSms("+393330000001", "Anna sta guidando. Proteggi te e chi ti sta intorno con SantinoSafetySystem");
        assertNull(takeReply());
        receiveSms("+393330000002", "Ciao");
        assertEquals("Occupato! \uD83D\uDE07 by Santino Safety System", takeReply()[1]);
    }

    @Test
    public void whatsAppSenderInTheContactsGetsOneSmsReply() {
        // The sender must be a saved contact with a mobile number, and that number is where the
        // SMS goes.
        Contacts.install().add("Mario Rossi", "+393331112222", CommonDataKinds.Phone.TYPE_MOBILE);
        smsConsent("Luca");
        Phone.switchedOn();
        postNotification("com.whatsapp", "Mario Rossi", "Ciao", 1000);
        // Posted with when 1000: nothing goes out in the first 999 ms, and the reply appears at
        // 1000.
        Phone.idle(999);
        assertNull(takeReply());
        Phone.idle(1);
        String[] reply = takeReply();
        assertEquals("+393331112222", reply[0]);
        assertTrue(reply[1].startsWith("Luca sta guidando"));

        // A repost of the same message and a newer one, both within five minutes of the reply, get
        // nothing.
        postNotification("com.whatsapp", "Mario Rossi", "Ciao", 1000);
        postNotification("com.whatsapp", "Mario Rossi", "Ci sei?", 2000);
        Phone.idle(1000);
        assertNull(takeReply());
        Phone.idle(FIVE_MINUTES);
        postNotification("com.whatsapp", "Mario Rossi", "Ehi", 3000);
        Phone.idle(1000);
        assertEquals("+393331112222", takeReply()[0]);
    }

    @Test
    public void onlyWhatsAppMessagesFromKnownSendersGetAReply() {
        Contacts.install().add("Mario Rossi", "+393331112222", CommonDataKinds.Phone.TYPE_MOBILE);
        smsConsent("Luca");
        Phone.switchedOn();
        // Four near misses: the sender named only in the text, a message-count summary, the same
        // sender from another package, and a sender not in the contacts; none gets a reply even
        // after a second.
        postNotification("com.whatsapp", "WhatsApp", "Mario Rossi: Ciao", 1);
        postNotification("com.whatsapp", "Mario Rossi", "3 nuovi messaggi", 2);
        postNotification("org.telegram.messenger", "Mario Rossi", "Ciao", 3);
        postNotification("com.whatsapp", "Giulia Bianchi", "Ciao", 4);
        Phone.idle(1000);
        assertNull(takeReply());
    }
}
