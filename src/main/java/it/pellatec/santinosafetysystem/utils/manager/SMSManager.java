/*
 * Keeps the user's on or off choice for SMS replies in an Activity's private preferences, and
 * sends the reply SMS only while the stored value is 1. sendSMSGranted writes the choice and, when
 * turning it on with SDK 23 or later, asks for the SMS and contacts permissions. The receivers
 * call the shared instance's two-argument sendSMS, which reads the choice from the Activity it is
 * given. The methods without an Activity argument use the field set by the Activity constructor.
 */
package it.pellatec.santinosafetysystem.utils.manager;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.telephony.SmsManager;
import android.util.Log;

import it.pellatec.santinosafetysystem.R;
import it.pellatec.santinosafetysystem.activity.MainActivity;
import it.pellatec.santinosafetysystem.utils.Const;

public class SMSManager implements INotificationManager{

    /**
     * Made with the no-argument constructor, so its activity field is unset and callers pass an
     * Activity to the overloads.
     */
    private static SMSManager ourInstance = new SMSManager();
    /**
     * Return codes of sendSMSGranted; the value 1 is also the stored setting that the sendSMS
     * overloads require.
     */
    public static final int SMS_GRANTED_NO_ACTION = 0;
    public static final int SMS_GRANTED_SETTED = 1;
    public static final int SMS_GRANTED_SETTED_TO_ON = 2;
    public static final int SMS_GRANTED_SDK_MORE_THEN_23 = 3;
    public static final int SMS_GRANTED_PERMISSION_TO_REQUEST = 4;
    private Activity activity;

    public static final String TAG = SMSManager.class.getSimpleName();

    public SMSManager() {
    }

    public SMSManager(Activity context) {
        this.activity = context;
    }


    public static SMSManager getInstance() {
        return ourInstance;
    }

    @Override
    public void sendSMS(String numero) {
        // Any stored value other than 1, including 0 for a missing key, sends nothing, and send
        // errors are only printed.
        if (isSendSMSGranted() == SMS_GRANTED_SETTED) {
            try {

                SmsManager smsManager = SmsManager.getDefault();
                smsManager.sendTextMessage(numero, null, Const.SMS_RESPONSE_TEXT, null, null);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Reads the setting from the given Activity, but reads the optional name from
     * MainActivity.instance's preferences under the key of R.string.sms_name.
     */
    public void sendSMS(String numero, Activity context) {
        if (isSendSMSGranted(context) == SMS_GRANTED_SETTED) {
            try {
                SmsManager smsManager = SmsManager.getDefault();

                SharedPreferences sharedPref = MainActivity.instance.getPreferences(Context.MODE_PRIVATE);
                String sms_name = sharedPref.getString(context.getString(R.string.sms_name), null);

                if(sms_name != null)
                {
                    Log.d("SMSManager", "sendTextMessage number: " + numero);
                    Log.d("SMSManager", "sendTextMessage sms_name: " + sms_name);
                    // With the name the text can need more than one SMS, so it goes in parts.
                    smsManager.sendMultipartTextMessage(numero, null, smsManager.divideMessage(sms_name +" sta guidando e non può rispondere. Proteggi te e chi ti sta intorno con SantinoSafetySystem http://www.insurer.example/safetyapp"), null, null);
                }
                else
                {
                    // Without a saved name, the fixed Const.SMS_RESPONSE_TEXT goes out as one
                    // message.
                    smsManager.sendTextMessage(numero, null, Const.SMS_RESPONSE_TEXT, null, null);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * A missing key reads as 0; sendSMSGranted compares the new choice against this value to
     * detect a change.
     */
    public long isSendSMSGranted() {
        Log.i(TAG, "isSendSMSGranted");

        Log.d(TAG, "activity - "+activity);

        SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
        long granted = sharedPref.getInt(activity.getString(R.string.is_send_SMS_granted), 0);
        Log.i(TAG, "isSendSMSGranted - granted " + granted);
        return granted;
    }

    public long isSendSMSGranted(Activity context) {
        Log.i(TAG, "isSendSMSGranted with activiy");

        Log.d(TAG, "activity - "+context);

        SharedPreferences sharedPref = context.getPreferences(Context.MODE_PRIVATE);
        long granted = sharedPref.getInt(context.getString(R.string.is_send_SMS_granted), 0);
        Log.i(TAG, "isSendSMSGranted - granted " + granted);
        return granted;
    }


    /**
     * Salva l'impostazione del permesso di invio sms e, se attivata,
     * controlla i permessi necessari per mandare gli sms
     * @param granted
     * @return 0 nessun cambiamento | 1 impostato | 2 attivato con sdk minore di 23 | 3 attivato con sdk 23 o superiore e permessi già concessi | 4 permessi da richiedere
     */
    public int sendSMSGranted(int granted) {
        // Stays 3 only when turning on with SDK 23 or later and all three permissions already
        // granted.
        int result = SMS_GRANTED_SDK_MORE_THEN_23;
        Log.i(TAG, "sendSMSGranted");

        Log.i(TAG, "sendSMSGranted - granted " + granted);

        // Example: stored 0 and granted 1 on SDK 26 with SEND_SMS denied writes 1, requests
        // permissions and returns 4. Stored 1 and granted 0 writes 0 and returns 1. An unchanged
        // value returns 0 without writing.
        if(granted != isSendSMSGranted())
        {
            //salvo nel preference l'impostazione del cambio stato
            SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt(activity.getString(R.string.is_send_SMS_granted), granted);
            // The choice is saved before permissions are checked, so it reads as on even while the
            // request is pending or after it is refused.
            editor.commit();

            if(granted == 1)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    int SEND_SMS_permission = activity.checkSelfPermission(Manifest.permission.SEND_SMS);
                    int RECEIVE_SMS_permission = activity.checkSelfPermission(Manifest.permission.RECEIVE_SMS);
                    int READ_CONTACTS_permission = activity.checkSelfPermission(Manifest.permission.READ_CONTACTS);

                    // One missing permission is enough to request all three; the answer comes
                    // later to the Activity's permission callback with
                    // Const.MY_SMS_PERMISSIONS_REQUESTS.
                    if (SEND_SMS_permission != PackageManager.PERMISSION_GRANTED || RECEIVE_SMS_permission != PackageManager.PERMISSION_GRANTED || READ_CONTACTS_permission != PackageManager.PERMISSION_GRANTED)
                    {
                        //per richiedere i permessi necessari (con dialog popup)
                        ActivityCompat.requestPermissions(
                                activity,
                                new String[]{
                                        Manifest.permission.SEND_SMS,
                                        Manifest.permission.RECEIVE_SMS,
                                        Manifest.permission.READ_CONTACTS

                                },
                                Const.MY_SMS_PERMISSIONS_REQUESTS);
                        result = SMS_GRANTED_PERMISSION_TO_REQUEST;

                    }
                }
                else {
                    // Below SDK 23 these permissions are granted at install time, so no runtime
                    // check is made.
                    result = SMS_GRANTED_SETTED_TO_ON;
                }
            }
            else
                result = SMS_GRANTED_SETTED;
        }
        else
            result = SMS_GRANTED_NO_ACTION;

        return result;
    }


}
