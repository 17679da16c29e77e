/*
 * Answers incoming SMS with the same reply and five-minute per-sender pause as the notification
 * path. onReceive rebuilds the messages from the "pdus" extra and takes the sender from them. It
 * skips texts containing a fixed marker word and keeps per-sender state in contatti_sms, which
 * lives in this receiver object.
 */
package it.pellatec.santinosafetysystem.utils.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsMessage;
import android.util.ArrayMap;
import android.util.Log;

import it.pellatec.santinosafetysystem.activity.MainActivity;
import it.pellatec.santinosafetysystem.utils.manager.SMSManager;

public class SmsReceiver extends BroadcastReceiver {

    private String TAG = SmsReceiver.class.getSimpleName();


    private String numero_utente;
    /**
     * 1000 × 60 × 5 = 300000 ms, five minutes.
     */
    private int delay = 1000 * 60 * 5;
    private ArrayMap<String ,SendableHandler > contatti_sms = new ArrayMap<>();

    @Override
    public void onReceive(Context context, Intent intent)
    {

        Log.d(TAG, "SMS ricevuto");

        Bundle bundle = intent.getExtras();
        SmsMessage[] msgs = null;
        if (bundle != null)
        {
            // retrieve the SMS message received
            Object[] pdus = (Object[]) bundle.get("pdus");
            // A long SMS arrives as several PDUs; numero_utente ends up as the address of the last
            // non-null one.
            msgs = new SmsMessage[pdus.length];
            SmsMessage last = null;
            numero_utente = "";
            for (int i=0; i<msgs.length; i++)
            {
                // Above API 22, createFromPdu also takes the "format" extra.
                if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.LOLLIPOP_MR1)
                    msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
                else
                    msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i],bundle.getString("format"));

                if (msgs[i]!=null)
                {
                    numero_utente = msgs[i].getOriginatingAddress();
                }

                last = msgs[i];
            }

            Log.d("SmsReceiver", "last: "+(last!=null));
            // A reply built with a saved name contains this word, so such replies are not answered
            // back.
            if(last != null && !last.getDisplayMessageBody().contains("SantinoSafetySystem"))
            {

                if(contatti_sms.containsKey(numero_utente) )
                {
                    // The reset runnable below only sets the flag and leaves the handler set, so
                    // once the pause is over the leftover Handler is cleared here.
                    if(contatti_sms.get(numero_utente).handler != null)
                    {
                        if(contatti_sms.get(numero_utente).isSendable)
                        {
                            contatti_sms.get(numero_utente).handler.removeCallbacksAndMessages(null);
                            contatti_sms.get(numero_utente).handler = null;
                        }
                    }
                }
                else
                {
                    SendableHandler obj = new SendableHandler(null, true);
                    contatti_sms.put(numero_utente, obj);
                }


                // Example: an SMS at 0:00 gets a reply, one at 0:03 gets none, and after the
                // runnable runs at 5:00 the next SMS is answered.
                if (contatti_sms.get(numero_utente).isSendable) {

                    // The pause starts whether or not anything was sent, since sendSMS checks the
                    // setting itself and only prints errors.
                    SMSManager.getInstance().sendSMS(numero_utente, MainActivity.instance);
                    contatti_sms.get(numero_utente).isSendable = false;


                    Log.d(TAG, "onReceive - "+numero_utente+" non rispondibile" );

                    // il numero va fissato ora: numero_utente cambia con i prossimi sms
                    final String numero = numero_utente;
                    contatti_sms.get(numero_utente).handler = new Handler();
                    contatti_sms.get(numero_utente).handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "onReceive - Runnable - "+numero+" tornato rispondibile");
                            contatti_sms.get(numero).isSendable = true;
                        }
                    }, delay );
                }


            }

            Log.d(TAG, numero_utente);
        }

    }

}
