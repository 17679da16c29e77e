/*
 * Turns notification broadcasts into throttled SMS replies. onReceive reads the notification
 * fields from the intent extras and drops repeats by their when value. It filters for one package,
 * resolves a number with Helper.getPhoneNumber and schedules manageNotification one second later,
 * replacing any pending call. manageNotification sends through the shared SMSManager, then blocks
 * that number for five minutes. All of this state lives in this receiver object.
 */
package it.pellatec.santinosafetysystem.utils.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.ArrayMap;
import android.util.Log;

import it.pellatec.santinosafetysystem.R;
import it.pellatec.santinosafetysystem.activity.MainActivity;
import it.pellatec.santinosafetysystem.utils.Const;
import it.pellatec.santinosafetysystem.utils.Helper;
import it.pellatec.santinosafetysystem.utils.manager.INotificationManager;
import it.pellatec.santinosafetysystem.utils.manager.SMSManager;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NotificationReceiver extends BroadcastReceiver {

    public static final String TAG = NotificationReceiver.class.getSimpleName();
    public NotificationReceiver instance;
    private Context context;

    private INotificationManager notificationManager;
    /**
     * 1000 × 60 × 5 = 300000 ms, the five-minute pause per number after each reply.
     */
    private int delay = 1000* 60 * 5;
    private Handler post_delayed_timeout;
    /**
     * 1000 × 1 = 1000 ms, how long onReceive waits for further notifications before acting.
     */
    private int first_reception_delay = 1000 /* secondi */ * 1 ;

    private ArrayMap<String ,SendableHandler > contatti_whatsapp;
    /**
     * Holds the when values already handled. A missing extra reads as 0, so only the first
     * notification without one gets through.
     */
    private ArrayList<Long > when_array;
    private boolean first_reception;

    public NotificationReceiver(){
        instance = this;
        contatti_whatsapp = new ArrayMap<>();
        when_array = new ArrayList<>();
        first_reception = true;
    }

    public void setNotificationManager(INotificationManager notificationManager) {
        Log.d(TAG, "setNotificationManager - notificationManager "+notificationManager);
        this.notificationManager = notificationManager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive");


        Log.i(TAG, "onReceive1");
        String pack = intent.getStringExtra("package");
        String ticker = intent.getStringExtra("ticker");
        String title = intent.getStringExtra("title");
        String text = intent.getStringExtra("text");
        String category = intent.getStringExtra("category");

        long when = intent.getLongExtra("when", 0);
        int notification_id = intent.getIntExtra("notification_id", -1000);
        String notification_tag = intent.getStringExtra("notification_tag");


        Log.i(TAG, "onReceive2");

        Log.i(TAG, "onReceive3");


        if(!when_array.contains(when))
        {
            Log.i(TAG, "onReceive4");
            when_array.add(when);

            Log.i(TAG, "onReceive5");




            Log.d(TAG, "onReceive - pack "+pack);
            Log.d(TAG, "onReceive - title "+title);
            Log.d(TAG, "onReceive - ticker "+ticker);
            Log.d(TAG, "onReceive - text "+text);
            Log.d(TAG, "onReceive - category "+category);
            Log.d(TAG, "onReceive - when "+when);
            Log.d(TAG, "onReceive - notification_id "+notification_id);
            Log.d(TAG, "onReceive - notification_tag "+notification_tag);


            Log.i(TAG, "onReceive6");

            // Matches summary texts such as "3 nuovi messaggi": \d+ takes 3, \s+ the space,
            // nuov[i|o] "nuovi", \s the next space and messaggio? "messaggi". The check below
            // skips such texts.
            Pattern pattern = Pattern.compile("^\\d+\\s+nuov[i|o]\\smessaggio?");
            Matcher matcher = pattern.matcher(text);

            Log.i(TAG, "onReceive7");


            Log.d(TAG, "onReceive - primo test fuori"+MainActivity.isSendSMSGranted());

            // The conditions run left to right, so the regex runs only for the expected package
            // and a title other than Const.WHATSAPP_NAME. Nothing goes on unless MainActivity
            // reports the setting as 1.
            if (pack.equals(Const.WHATSAPP_PACKAGE) && (!title.equals(Const.WHATSAPP_NAME)) && !matcher.find() && MainActivity.isSendSMSGranted() == SMSManager.SMS_GRANTED_SETTED) {

                Log.d(TAG, "onReceive - primo test dentro"+MainActivity.isSendSMSGranted());


                boolean group_chat_enabled = Helper.readSharedPref(MainActivity.instance, MainActivity.instance.getString(R.string.chat_di_gruppo), false, Context.MODE_PRIVATE);

                final String number = Helper.getPhoneNumber(title, text, ticker, category, context, group_chat_enabled);
                Log.d(TAG, "onReceive - number: "+number );

                // Each qualifying notification cancels the pending call. Example: if A arrives at
                // 0 ms and B at 500 ms, A's call is dropped and only B is handled, at 1500 ms.
                if(post_delayed_timeout != null)
                {
                    post_delayed_timeout.removeCallbacksAndMessages(null);
                    post_delayed_timeout = null;
                }


                // When the result equals R.string.phone_number_unsaved, the old call is already
                // cancelled and nothing new is scheduled.
                if(!number.equals(MainActivity.instance.getString(R.string.phone_number_unsaved)))
                {

                    // The Handler binds to the current thread's Looper; onReceive runs on the main
                    // thread by default.
                    post_delayed_timeout = new Handler();
                    post_delayed_timeout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.i(TAG, "onReceive - Runnable - FIRST RECEPTION - passati "+first_reception_delay/1000+" secondi");
                            first_reception = false;



                            manageNotification(number);



                        }
                    }, first_reception_delay );

                }



            }

        }

    }

    /**
     * A new number starts as sendable. Example: notifications at 0:00, 0:02 and 5:01 get replies
     * at 0:00 and 5:01, because each send blocks the number for delay.
     */
    private void manageNotification( final String number ) {


        if (!contatti_whatsapp.containsKey(number)) {

            SendableHandler obj = new SendableHandler(null, true);
            contatti_whatsapp.put(number, obj);

        }

        Log.d(TAG, "number - "+number );

        if(!number.equals(R.string.phone_number_unsaved))
        {


            if (contatti_whatsapp.get(number).isSendable) {

                // The number is blocked whatever sendSMS did, since that call checks the setting
                // itself and only prints failures.
                SMSManager.getInstance().sendSMS(number, MainActivity.instance);
                contatti_whatsapp.get(number).isSendable = false;


                Log.d(TAG, "onReceive - "+number+" non rispondibile" );

                contatti_whatsapp.get(number).handler = new Handler();
                contatti_whatsapp.get(number).handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "onReceive - Runnable - "+number+" tornato rispondibile");
                        contatti_whatsapp.get(number).isSendable = true;
                        contatti_whatsapp.get(number).handler.removeCallbacksAndMessages(null);
                        contatti_whatsapp.get(number).handler = null;
                    }
                }, delay );
            }
        }


    }


}
