/*
 * Runs a driving silence mode from one toggle, which the user taps or which NFC tag taps flip
 * through foreground dispatch (onNewIntent, then handleIntent). Turning it on, directly or after a
 * share chooser, plays a jingle. After one second it either sets the notification interruption
 * filter to none (API 23+) or zeroes ringer, notification, alarm and ring volumes, then registers
 * SMS and local "Msg" receivers and locks the device through device admin a second later. Turning
 * it off restores the audio values captured in init and unregisters the receivers. State is shared
 * through the static instance and fields and through preference keys that onResume compares and
 * onDestroy resets.
 */
package it.pellatec.santinosafetysystem.activity;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.nfc.NfcAdapter;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ToggleButton;

import it.pellatec.santinosafetysystem.MyAdmin;
import it.pellatec.santinosafetysystem.R;
import it.pellatec.santinosafetysystem.activity.tutorial.TutorialActivityFragment;
import it.pellatec.santinosafetysystem.utils.Analytics;
import it.pellatec.santinosafetysystem.utils.Const;
import it.pellatec.santinosafetysystem.utils.Helper;
import it.pellatec.santinosafetysystem.utils.manager.FacebookManager;
import it.pellatec.santinosafetysystem.utils.manager.SMSManager;
import it.pellatec.santinosafetysystem.utils.receiver.NotificationReceiver;
import it.pellatec.santinosafetysystem.utils.receiver.SmsReceiver;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    public static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Static copy that every onCreate replaces; fb_manager below gets its own separate
     * FacebookManager instance.
     */
    public static FacebookManager facebook_manager;
    /**
     * Handed to the NotificationReceiver in setNotificationReceiver, so it must exist before that
     * call in onCreate.
     */
    public SMSManager sms_manager;
    public FacebookManager fb_manager;

    public String sms_name;
    /**
     * Names MyAdmin as the device admin component; isAdminOn checks it, and lockNow in lockScreen
     * relies on it being active.
     */
    public ComponentName component_name;
    public DevicePolicyManager device_manager;
    private ActivityManager activity_manager;
    private PackageManager packageManager;
    private AudioManager audio_manager;
    private Button btn_onoff;
    private Button btn_dial;
    private Button btn_settings;
    public ToggleButton tgl_on_off;

    private ImageView bkg_santino_on;
    private ImageView bkg_santino_off;
    /**
     * The audio baseline fields are filled once in init, so a restore returns to the values from
     * activity creation, not from the moment of activation.
     */
    private int previous_ringer_mode;
    private int previous_stream_notification_volume;
    private int previous_stream_ring_volume;
    private int previous_stream_music_volume;
    private int previous_stream_alarm_volume;
    private int previous_vibrate_notification;
    private int previous_vibrate_ringer;
    /**
     * Lifecycle marker with 0 before any activation, 1 once the delayed activation Runnable has
     * run, and 2 after unsetSilentMode.
     */
    public static int silent_mode_active = 0;
    /**
     * Last state the checked listener acted on; setting it before a programmatic setChecked makes
     * the nested callback see equal values and do nothing.
     */
    private boolean previous_swt_onoff_status;
    /**
     * A non-null value doubles as the flag that both the SMS receiver and the local onNotice
     * receiver are registered.
     */
    private BroadcastReceiver sms_broadcast_receiver;
    private NotificationReceiver onNotice;
    private NotificationManager mNotificationManager;
    /**
     * Captured inside the activation Runnable just before the filter is overridden, unlike the
     * audio values captured in init.
     */
    private int previous_notification_filter;
    private String prev_action;
    /**
     * Written by the activation Runnable; onResume compares it with
     * prev_timestamp_start_activation to tell whether an activation happened since the previous
     * resume.
     */
    private String timestamp_start_activation;
    private String prev_timestamp_start_activation;
    private boolean wakeup_after_activation;
    /**
     * Defaults to true and is set back to true in onDestroy, so the first tag launch after each
     * creation activates automatically.
     */
    private boolean first_run;

    private NfcAdapter nfc_adapter;
    /**
     * Passed with tech_lists and pending_intent to enableForegroundDispatch in onResume.
     */
    private IntentFilter[] intent_filters;
    private PendingIntent pending_intent;
    private String[][] tech_lists;
    /**
     * Created from R.raw.jingle in init; after it is released, playJingle creates it again from
     * R.raw.jingle_wav.
     */
    public static MediaPlayer mp;

    private Button btn_tutorial;
    public AlertDialog on_off_alert;
    private AlertDialog accesso_notifiche_alert;
    /**
     * Set in onCreate; every static preference helper dereferences it, so calling one before
     * onCreate throws NullPointerException.
     */
    public static MainActivity instance;

    /**
     * True only around a programmatic setChecked(true), so the listener skips sendAnalytics(false)
     * and the caller sends its own report.
     */
    private boolean automaticMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "OnCreate");
        // The theme is set before super.onCreate so that it applies when the window is created.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        Helper.hideActionBar(this);
        //Facebook
        facebook_manager = new FacebookManager(this);

        setContentView(R.layout.activity_main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Must be set before init and the first onResume, which read preferences and check admin
        // state through this reference.
        instance = this;

        bkg_santino_on = (ImageView) findViewById(R.id.bkg_santino_on);
        bkg_santino_off = (ImageView) findViewById(R.id.bkg_santino_off);

        bkg_santino_on.setVisibility(View.GONE);
        bkg_santino_off.setVisibility(View.VISIBLE);

        //SMS Manager
        sms_manager = new SMSManager(this);
        fb_manager = new FacebookManager(this);

        // Captures the audio baseline and builds the NFC filters and pending intent that onResume
        // needs, so it must run before the first onResume.
        init();

        switchOnOff();
        setSettingsBtn();
        setTutorialBtn();
        // Runs after sms_manager is created, because the receiver is given that manager here.
        setNotificationReceiver();

        Analytics.getInstance(this);
        Analytics.sendHWStats();
    }

    /**
     * Because pending_intent carries FLAG_ACTIVITY_SINGLE_TOP, tag taps reach this running
     * instance here; getIntent() keeps the launch intent, so onResume still sees the original
     * action.
     */
    @Override
    protected void onNewIntent(Intent intent) { // ogni qualvolta si tocca il tag l'intent viene chiamato anche se l'app è già stata aperta.
        Log.i(TAG, "onNewIntent");
        Log.d(TAG, "onNewIntent - " + intent);
        handleIntent(intent);
    }

    /**
     * Reloads the persisted activation state, then reacts only when the launch intent is an NDEF
     * discovery. Either branch opens the tutorial instead when hasToShowDialog still returns its
     * default of 1.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Helper.hideStatusBar(this);

        // While this activity is in front, foreground dispatch routes matching tag intents to it
        // through pending_intent.
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_NFC)) {
            nfc_adapter.enableForegroundDispatch(this, pending_intent, intent_filters, tech_lists);
        }
        prev_action = Helper.readSharedPref(MainActivity.instance, "prev_action", "", Context.MODE_PRIVATE);
        wakeup_after_activation = Helper.readSharedPref(MainActivity.instance, "wakeup_after_activation", false, Context.MODE_PRIVATE);
        timestamp_start_activation = Helper.readSharedPref(MainActivity.instance, "timestamp_start_activation", "", Context.MODE_PRIVATE);
        prev_timestamp_start_activation = Helper.readSharedPref(MainActivity.instance, "prev_timestamp_start_activation", "", Context.MODE_PRIVATE);
        first_run = Helper.readSharedPref(MainActivity.instance, "first_run", true, Context.MODE_PRIVATE);

        Log.i(TAG, "********** onResume **********");
        Log.d(TAG, "onResume - getIntent " + getIntent());
        Log.d(TAG, "onResume - getAction " + getIntent().getAction());
        Log.d(TAG, "onResume - getExtras " + getIntent().getExtras());
        Log.d(TAG, "onResume - NDEF DISCOVERED " + NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction()) );
        Log.d(TAG, "onResume - prev_intent " + prev_action);
        Log.d(TAG, "onResume - timestamp_start_activation " + timestamp_start_activation);
        Log.d(TAG, "onResume - prev_timestamp_start_activation " + prev_timestamp_start_activation);
        Log.d(TAG, "onResume - wakeup_after_activation "+ wakeup_after_activation);

        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction())) {
            Log.d(TAG, "onResume - ACTION_NDEF_DISCOVERED");
            if (hasToShowDialog() == 1) {
                Log.d(TAG, "onResume - tutorial");
                setDialogAppear(0);
                final Intent settings_intent = new Intent(MainActivity.this, TutorialActivityFragment.class);
                startActivity(settings_intent);
            } else {
                KeyguardManager kg_manager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                Log.d(TAG, "onResume - isKeyguardSecure " + kg_manager.isKeyguardSecure());

                // se non c'è il dialog di attivazione visualizzato
                if (on_off_alert == null || !on_off_alert.isShowing()) {
                    // Tag handling is skipped while the device admin warning stored in
                    // on_off_alert is showing.
                    Log.d(TAG, "onResume - first_run " + first_run);
                    // First resume after creation: the tag launch turns the toggle on, and
                    // automaticMode suppresses the listener's own analytics call.
                    if (first_run) {
                        if (NfcAdapter.ACTION_NDEF_DISCOVERED.compareToIgnoreCase(NfcAdapter.ACTION_NDEF_DISCOVERED) == 0) {
                            sendAnalytics(true);
                        }
                        // spegne il telefono
                        automaticMode = true;
                        tgl_on_off.setChecked(true);
                        automaticMode = false;
                        Helper.writeSharedPref(MainActivity.instance, "first_run", false, Context.MODE_PRIVATE);
                    } else {
                        // Turns the toggle off only when the wakeup flag is false and the stored
                        // activation timestamp differs from the one saved at the previous resume.
                        // Storing true afterwards keeps the same state from repeating this on the
                        // next resume.
                        if (!wakeup_after_activation && !prev_timestamp_start_activation.equals(timestamp_start_activation))
                        {
                            tgl_on_off.setChecked(false);
                            Helper.writeSharedPref(MainActivity.instance, "wakeup_after_activation", !wakeup_after_activation, Context.MODE_PRIVATE);
                        }
                    }
                }
            }
        } else {
            Log.d(TAG, "onResume - ACTION_NDEF_NOT_DISCOVERED");
            if (hasToShowDialog() == 1) {
                setDialogAppear(0);
                final Intent settings_intent = new Intent(MainActivity.this, TutorialActivityFragment.class);
                startActivity(settings_intent);
            }
        }

        // Records this resume's action and timestamp so the next onResume can compare against
        // them.
        Helper.writeSharedPref(MainActivity.instance, "prev_action", getIntent().getAction(), Context.MODE_PRIVATE);
        Helper.writeSharedPref(MainActivity.instance, "prev_timestamp_start_activation", timestamp_start_activation, Context.MODE_PRIVATE);
    }

    @Override
    public void onClick(View v) {
        Log.d(TAG, "onClick");
        if (v == btn_settings) {
            Intent intent = new Intent(MainActivity.this, Settings.class);
            startActivity(intent);
        } else if (v == btn_tutorial) {
            final Intent intent = new Intent(MainActivity.this, TutorialActivityFragment.class);
            startActivity(intent);
        }
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Puts every key back to its default, with first_run true, so the next creation starts as
        // a fresh launch. Each put is committed synchronously before the next.
        SharedPreferences sharedPref = MainActivity.instance.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("prev_action", "");
        editor.commit(); //confirm commit

        editor.putBoolean("wakeup_after_activation", false);
        editor.commit(); //confirm commit

        editor.putString("timestamp_start_activation", "");
        editor.commit(); //confirm commit

        editor.putString("prev_timestamp_start_activation", "");
        editor.commit(); //confirm commit

        editor.putBoolean("first_run", true);
        editor.commit(); //confirm commit

        // Restores sound even if the toggle was never turned on; the restore then writes back the
        // baseline captured in init.
        unsetSilentMode();
        mpRelease();
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Helper.hideStatusBar(this);
        // If request is cancelled, the result arrays are empty.
        Log.d(TAG, "requestCode " + requestCode);
        // Only the device admin request code is handled, and its result is only logged.
        switch (requestCode) {
            case Const.MY_PERMISSIONS_REQUEST_BIND_DEVICE_ADMIN: {
                Log.d(TAG, "grantResults.length " + grantResults.length);
                if (grantResults.length > 0) {
                    Log.d(TAG, "grantResults[0] " + grantResults[0]);
                }

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //permesso accettato
                    try {
                        Log.d(TAG, "ADMIN PERMISSION GRANTED");
                    } catch (NumberFormatException ne) {
                        Log.e(TAG, "ADMIN PERMISSION NOT GRANTED!!!! " + ne);
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        //non utilizzato
    }
    @Override
    public void onBackPressed() {
        // "Si" restores audio before finishing; "No" has a null listener and only dismisses the
        // dialog.
        new AlertDialog.Builder(this).setTitle(Const.CHIUDERE_APP_TITOLO)
            .setMessage(Const.CHIUDERE_APP_TESTO)
            .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    unsetSilentMode();
                    finish();
                }
            }).setNegativeButton("No", null).show();
    }

    private void setStatusLabels() {
    }

    private void setSettingsBtn() {
        // Setto il listener
        btn_settings = (Button) findViewById(R.id.btn_settings);
        assert btn_settings != null;
        btn_settings.setOnClickListener(this);
    }

    private void setTutorialBtn() {
        // Setto il listener
        btn_tutorial = (Button) findViewById(R.id.btn_tutorial);
        assert btn_tutorial != null;
        btn_tutorial.setOnClickListener(this);
    }

    /**
     * nfc_triggered tells the stats whether a tag tap caused the activation.
     */
    private void sendAnalytics(boolean nfc_triggered) {
        Analytics.getInstance(this);
        Analytics.sendActivationStats(nfc_triggered);
    }

    /**
     * Wires the toggle that drives activation. Its listener also fires for programmatic setChecked
     * calls from onResume, handleIntent and the dialogs.
     */
    private void switchOnOff() {
        /* quando si attiva se admin off allora avverti che deve essere attivato
        */
        tgl_on_off = (ToggleButton) findViewById(R.id.tgl_on_off);
        tgl_on_off.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d(TAG, "isChecked " + String.valueOf(isChecked));
                Log.d(TAG, "previous_swt_onoff_status " + String.valueOf(previous_swt_onoff_status));

                // Repeated callbacks with the same state are ignored, which lets callers reset the
                // toggle without triggering an unset or set a second time.
                if (isChecked != previous_swt_onoff_status) {
                    if (isChecked) {
                        // Activation needs active device admin, because lockScreen ends with
                        // lockNow.
                        if (isAdminOn()) {
                            if (isPostFacebookGranted() == 1) {
                                // When posting is granted (value 1), activation goes through the
                                // share chooser first. setSilentMode then runs from
                                // onActivityResult with request SHARE_ON_SOCIAL.
                                initShareIntent();
                            } else {
                                setSilentMode();
                                if (!automaticMode) {
                                    sendAnalytics(false);
                                }
                            }
                            // Recorded as on even on the share path, where setSilentMode runs only
                            // later from onActivityResult.
                            previous_swt_onoff_status = true;
                        } else {
                            // Cleared before unchecking so the nested callback with false is a
                            // no-op and unsetSilentMode is not called.
                            previous_swt_onoff_status = false;
                            tgl_on_off.setChecked(false);
                            // Kept in on_off_alert so onResume and handleIntent ignore tag taps
                            // while it is visible.
                            on_off_alert = new AlertDialog.Builder(MainActivity.instance).setTitle(Const.AMMINISTRAZIONE_DISPOSITIVO_TITOLO)
                                .setMessage(Const.AMMINISTRAZIONE_DISPOSITIVO_TESTO)
                                .setPositiveButton("Ok", null).show();
                        }
                    } else {
                        previous_swt_onoff_status = false;
                        unsetSilentMode();
                    }
                }
            }
        });
    }

    private void setNotificationReceiver() {
        // This receiver is registered for local "Msg" broadcasts only during silent mode, in
        // setSMSBroadcastReceiver.
        onNotice = new NotificationReceiver();
        Log.d(TAG, "sms_manager: " + sms_manager);
        onNotice.setNotificationManager(sms_manager);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Helper.hideStatusBar(this);

        switch (requestCode) {
            // Opens Settings after the tutorial, then falls through into default, which passes the
            // result to super.
            case Const.GO_TO_SETTINGS:
                Log.d(TAG, "GO_TO_SETTINGS 123");
                final Intent intent = new Intent(MainActivity.this, Settings.class);
                startActivity(intent);
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
            // Activates regardless of resultCode or data, so backing out of the chooser still
            // turns silent mode on.
            case Const.SHARE_ON_SOCIAL:
                Log.d(TAG, "SHARE_ON_SOCIAL 666");
                Log.d(TAG, "requestCode: " + requestCode);
                Log.d(TAG, "resultCode: " + resultCode);
                Log.d(TAG, "data: " + data);

                // al ritorno dalla condivisione attiva la modalità silenziosa
                setSilentMode();
                break;
        }
    }

    /**
     * Resets the in-memory state, creates the jingle player, resolves the system services and NFC
     * dispatch setup, and records the audio baseline that unsetSilentMode later restores.
     */
    private void init() {
        //Inizializzazione del settaggio
        prev_action = "";
        timestamp_start_activation = "";

        // creo l'audio JINGLE quando si accende
        mp = MediaPlayer.create(this, R.raw.jingle);
        packageManager = getPackageManager();
        // Without NFC hardware only an info dialog appears; onResume's feature check then skips
        // foreground dispatch.
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_NFC)) {
            nfc_adapter = NfcAdapter.getDefaultAdapter(MainActivity.this);
        } else {
            new AlertDialog.Builder(this).setTitle("Sensore NFC non rilevato")
                .setMessage("Non è stato rilevato alcun sensore NFC, quindi non sarà possibile utilizzare un tag NFC per interagire con l'app.")
                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
        }
        device_manager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        activity_manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        component_name = new ComponentName(this, MyAdmin.class);

        nfc_adapter = NfcAdapter.getDefaultAdapter(this);
        // Request code 0 with SINGLE_TOP makes a tag tap on a running instance call onNewIntent
        // instead of stacking a new activity.
        pending_intent = PendingIntent.getActivity(this, 0, new Intent(this,
            getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        audio_manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Baseline read once here, at creation; later changes by the user are not captured.
        previous_ringer_mode = audio_manager.getRingerMode();
        previous_stream_notification_volume = audio_manager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
        previous_stream_ring_volume = audio_manager.getStreamVolume(AudioManager.STREAM_RING);
        previous_stream_alarm_volume = audio_manager.getStreamVolume(AudioManager.STREAM_ALARM);
        previous_stream_music_volume = audio_manager.getStreamVolume(AudioManager.STREAM_MUSIC);
        previous_vibrate_notification = audio_manager.getVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION);
        previous_vibrate_ringer = audio_manager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);

        // These window flags let the activity show and turn the screen on over the lock screen, so
        // a tag tap while locked reaches it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
            | WindowManager.LayoutParams.FLAG_FULLSCREEN);

        IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        try {
            // The wildcard MIME type makes the NDEF filter accept NDEF records of any type.
            ndef.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new RuntimeException("fail", e);
        }

        IntentFilter td = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
        IntentFilter tech_d = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);

        intent_filters = new IntentFilter[]{ndef, td, tech_d};

        // A single inner array means the technology filter matches only tags that support both
        // NfcA and Ndef.
        tech_lists = new String[][]{new String[]{
            NfcA.class.getName(),
            Ndef.class.getName()
        }};
    }

    /**
     * Each tag tap flips the toggle, from on to off or from off to on, unless the tutorial is
     * still pending or the admin warning is showing.
     */
    private void handleIntent(Intent intent) { // CHIAMATA AUTOMATICAMENTE OGNI VOLTA CHE SUL TELEFONO VIENE TOCCATO IL TAG
        Helper.hideStatusBar(this);
        Log.i(TAG, "handleIntent");
        // Opened with request GO_TO_SETTINGS, so closing the tutorial leads on to Settings through
        // onActivityResult.
        if (hasToShowDialog() == 1) {
            // The stored flag is cleared before the tutorial opens, so only the first qualifying
            // tap shows it.
            setDialogAppear(0);
            final Intent settings_intent = new Intent(MainActivity.this, TutorialActivityFragment.class);
            startActivityForResult(settings_intent, Const.GO_TO_SETTINGS);
        } else {
            Log.d(TAG, "non tutorial");
            // se non c'è il dialog di attivazione visualizzato
            if (on_off_alert == null || !on_off_alert.isShowing()) {
                Log.d(TAG, "handleIntent - tgl_on_off.isChecked(): " + tgl_on_off.isChecked());
                // When the toggle is already on, unchecking it runs the listener's off branch,
                // which restores audio.
                if (tgl_on_off.isChecked()) {
                    tgl_on_off.setChecked(false);
                } else {
                    // spegne il telefono
                automaticMode = true;
                    // automaticMode hides this programmatic check from the listener's analytics
                    // call. The report below is true only for NDEF_DISCOVERED, so a TAG_DISCOVERED
                    // or TECH_DISCOVERED intent reports false.
                    tgl_on_off.setChecked(true);
                automaticMode = false;

                if (intent != null
                    && NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
                    sendAnalytics(true);
                    } else {
                        sendAnalytics(false);
                    }
                }
            }
        }
    }


    private void initShareIntent() {
        // Builds a plain-text ACTION_SEND wrapped in a chooser; the result returns to
        // onActivityResult under SHARE_ON_SOCIAL.
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, "http://www.assicurazione.example/sicurezza/stoguidando");
        shareIntent.setType("text/plain");
        startActivityForResult(Intent.createChooser(shareIntent,"Share via"), Const.SHARE_ON_SOCIAL);
    }

    private void setSilentMode() {
        playJingle();

        // The toggle stays disabled until lockScreen's Runnable runs, 1000 ms here plus 1000 ms
        // there, about 2 s after the tap; without notification access, until the dialog shows.
        tgl_on_off.setEnabled(false);

        // Music is raised to maximum so the jingle is audible, then set back to the init baseline
        // inside the Runnable one second later.
        audio_manager.setStreamVolume(AudioManager.STREAM_MUSIC, audio_manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
            AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

        // A Handler created here posts to this thread's looper, so the Runnable later touches
        // views on the same thread.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                audio_manager.setStreamVolume(AudioManager.STREAM_MUSIC, previous_stream_music_volume,
                    AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                Log.i(TAG, "setSilentMode");
                Log.d(TAG, "VERSIONE ANDROID: " + String.valueOf(Build.VERSION.SDK_INT));

                // From API 23 silence comes from the interruption filter; older versions change
                // the ringer mode, volumes and vibrate settings directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    final boolean is_access_notification = Helper.isAccessNotification(MainActivity.this);
                    if (is_access_notification) {
                        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        // mNotificationManager becomes non-null only on this path, which
                        // unsetSilentMode checks before restoring the saved filter.
                        previous_notification_filter = mNotificationManager.getCurrentInterruptionFilter();
                        mNotificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE);
                        setSMSBroadcastReceiver();
                        bkg_santino_on.setVisibility(View.VISIBLE);
                        bkg_santino_off.setVisibility(View.GONE);

                        lockScreen();
                    } else {
                        // Without notification access the toggle is re-enabled and a dialog offers
                        // the listener settings; no receivers are registered and the screen is not
                        // locked.
                        if (on_off_alert != null) on_off_alert.dismiss();
                        tgl_on_off.setEnabled(true);
                        accesso_notifiche_alert = new AlertDialog.Builder(MainActivity.instance).setTitle(Const.ACCESSO_NOTIFICHE_TITOLO)
                            .setMessage(Const.ACCESSO_NOTIFICHE_TESTO)
                            .setPositiveButton("Imposta Accesso Notifiche", new DialogInterface.OnClickListener() {
                                // il click sul pulsante Positivo apre le impostazioni di accesso alle notifiche
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Clearing the status before unchecking makes the listener
                                    // callback a no-op, so unsetSilentMode is not called from
                                    // here.
                                    previous_swt_onoff_status = false;
                                    tgl_on_off.setChecked(false);
                                    dialog.dismiss();
                                    // implicit intent to go to notification listener settings
                                    Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                                    MainActivity.instance.startActivity(intent);
                                }
                            }).setNegativeButton("Chiudi", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    previous_swt_onoff_status = false;
                                    tgl_on_off.setChecked(false);
                                }
                            }).show();
                    }
                } else {
                    // Before API 23 the same notification access check gates the direct audio
                    // changes below.
                    Log.d(TAG, "is_access_notification: " + Helper.isAccessNotification(MainActivity.this));
                    final boolean is_access_notification = Helper.isAccessNotification(MainActivity.this);
                    if (is_access_notification) {
                        // Ringer mode, volumes and vibration are restored from the init baseline
                        // in unsetSilentMode's pre-API-23 branch.
                        audio_manager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                        audio_manager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0,
                            AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                        audio_manager.setStreamVolume(AudioManager.STREAM_ALARM, 0, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                        audio_manager.setStreamVolume(AudioManager.STREAM_RING, 0, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                        audio_manager.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, AudioManager.VIBRATE_SETTING_OFF);
                        audio_manager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_OFF);
                        setSMSBroadcastReceiver();
                        bkg_santino_on.setVisibility(View.VISIBLE);
                        bkg_santino_off.setVisibility(View.GONE);
                        
                        lockScreen();
                    } else {
                        if (on_off_alert != null) on_off_alert.dismiss();
                        tgl_on_off.setEnabled(true);
                        accesso_notifiche_alert = new AlertDialog.Builder(MainActivity.instance).setTitle(Const.ACCESSO_NOTIFICHE_TITOLO)
                            .setMessage(Const.ACCESSO_NOTIFICHE_TESTO)
                            .setPositiveButton("Imposta Accesso Notifiche", new DialogInterface.OnClickListener() {
                                // il click sul pulsante Positivo apre le impostazioni di accesso alle notifiche
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    previous_swt_onoff_status = false;
                                    tgl_on_off.setChecked(false);
                                    dialog.dismiss();
                                    // implicit intent to go to notification listener settings
                                    Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                                    MainActivity.instance.startActivity(intent);
                                }
                            }).setNegativeButton("Chiudi", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    previous_swt_onoff_status = false;
                                    tgl_on_off.setChecked(false);
                                }
                            }).show();
                    }
                }

                // These lines run after every branch above, including the one that only shows the
                // access dialog, so the marker and stored timestamp change there too.
                silent_mode_active = 1;
                // The timestamp string is used only in onResume's inequality check against the
                // previous one.
                String ts = Helper.nowMilliSecToString();

                // Writing the timestamp together with the wakeup flag set to true makes the next
                // onResume skip its toggle-off branch.
                SharedPreferences sharedPref = MainActivity.instance.getPreferences(Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("timestamp_start_activation", ts);
                editor.commit(); //confirm commit

                editor.putBoolean("wakeup_after_activation", true);
                editor.commit(); //confirm commit

                // stoppa il jingle e rilascia mp
                if (mp != null) {
                    // Releasing the player here makes the next playJingle create a fresh one from
                    // jingle_wav.
                    mp.stop();
                    mp.release();
                    mp = null;
                }

                mpRelease();
            }
        }, 1000); // delay times are in milliseconds
    }

    /**
     * The null check makes repeated calls harmless, as in onDestroy after an activation has
     * already released the player.
     */
    private void mpRelease() {
        if (mp != null) {
            mp.stop();
            mp.release();
            mp = null;
        }
    }

    public void playJingle() {
        Log.i(TAG, "playJingle");
        try {
            // MediaPlayer.create returns null on failure, and start then throws; the catch logs
            // it, so activation still continues.
            if (mp == null) {
                mp = MediaPlayer.create(MainActivity.this, R.raw.jingle_wav);
            }
            mp.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void lockScreen() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // Runs one second after the activation Runnable; the toggle is re-enabled just
                // before the device locks.
                tgl_on_off.setEnabled(true);
                device_manager.lockNow();
            }
        }, 1000);
    }

    /**
     * Reverses setSilentMode for the running API level, drops both receivers and switches the
     * background back. It is also called from onDestroy and from the back dialog, so it may run
     * without any prior activation.
     */
    private void unsetSilentMode() {
        Log.i(TAG, "unsetSilentMode");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Null when no activation reached the filter change, and then there is nothing to
            // restore.
            if (mNotificationManager != null) {
                mNotificationManager.setInterruptionFilter(previous_notification_filter);
            }
        } else {
            // On older versions every captured baseline value, music included, is written back.
            audio_manager.setRingerMode(previous_ringer_mode);
            audio_manager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, previous_stream_notification_volume,
                AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            audio_manager.setStreamVolume(AudioManager.STREAM_RING, previous_stream_ring_volume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            audio_manager.setStreamVolume(AudioManager.STREAM_ALARM, previous_stream_alarm_volume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            audio_manager.setStreamVolume(AudioManager.STREAM_MUSIC, previous_stream_music_volume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            audio_manager.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, previous_vibrate_notification);
            audio_manager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, previous_vibrate_ringer);
        }

        unsetSMSBroadcastReceiver();
        bkg_santino_on.setVisibility(View.GONE);
        bkg_santino_off.setVisibility(View.VISIBLE);
        // Set to 2, not 0, so the marker tells "deactivated" apart from "never activated".
        silent_mode_active = 2;
    }

    public static long isSendSMSGranted() {
        Log.i(TAG, "isSendSMSGranted");
        SharedPreferences sharedPref = MainActivity.instance.getPreferences(Context.MODE_PRIVATE);
        // Stored as an int under a resource-named key, defaulting to 0, and widened to long for
        // callers.
        long granted = sharedPref.getInt(MainActivity.instance.getString(R.string.is_send_SMS_granted), 0);
        Log.i(TAG, "isSendSMSGranted - granted " + granted);
        return granted;
    }

    // ascolta durante la silentMode i messaggi in arrivo
    public void setSMSBroadcastReceiver() {
        Log.i(TAG, "setSMSBroadcastReceiver");
        // Unregistering first means a repeated activation replaces the registration instead of
        // doubling it; the field is then null, so the block below runs.
        unsetSMSBroadcastReceiver();

        if (sms_broadcast_receiver == null) {
            Log.d(TAG, "sms_broadcast_receiver == null");
            sms_broadcast_receiver = new SmsReceiver();
            IntentFilter intentFilter_sms = new IntentFilter(Const.SMS_BROADCAST_RECEIVER);

            // Listens for the action named by Const.SMS_BROADCAST_RECEIVER on the system broadcast
            // bus, while onNotice listens for local "Msg" broadcasts.
            registerReceiver(sms_broadcast_receiver, intentFilter_sms);

            // Facebook
            LocalBroadcastManager.getInstance(this).registerReceiver(onNotice, new IntentFilter("Msg"));
        }
    }

    public void unsetSMSBroadcastReceiver() {
        Log.i(TAG, "unsetSMSBroadcastReceiver");
        // Both receivers share this one check, so a call without a registration does nothing.
        if (sms_broadcast_receiver != null) {
            Log.d(TAG, "sms_broadcast_receiver != null");
            unregisterReceiver(sms_broadcast_receiver);
            sms_broadcast_receiver = null;

            // unregister intent per facebook
            LocalBroadcastManager.getInstance(this).unregisterReceiver(onNotice);
        }
    }

    public static void postFacebookGranted(int granted) {
        Log.i(TAG, "postFacebookGranted");
        Log.i(TAG, "postFacebookGranted - granted " + granted);
        // Writes only when the value differs from the stored one, which defaults to 0.
        if (granted != isPostFacebookGranted()) {
            SharedPreferences sharedPref = MainActivity.instance.getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt(MainActivity.instance.getString(R.string.is_post_to_facebook_granted), granted);
            editor.commit();
        }
    }

    public static long isPostFacebookGranted() {
        Log.i(TAG, "isPostFacebookGranted");
        SharedPreferences sharedPref = MainActivity.instance.getPreferences(Context.MODE_PRIVATE);
        // With the default of 0, or any value other than 1, activation skips the share chooser and
        // silences directly.
        long granted = sharedPref.getInt(MainActivity.instance.getString(R.string.is_post_to_facebook_granted), 0);
        Log.i(TAG, "isPostFacebookGranted - granted " + granted);
        return granted;
    }

    public static boolean isAdminOn() {
        Log.i(TAG, "isAdminOn");
        // Static, but goes through instance's device manager and component, so it needs onCreate
        // to have run.
        return instance.device_manager.isAdminActive(instance.component_name);

    }

    public void setDialogAppear(int show) {
        Log.i(TAG, "SetDialogAppear");
        Log.i(TAG, "SetDialogAppear - show " + show);
        // Skips the write when the stored value, default 1, already matches.
        if (show != hasToShowDialog()) {
            SharedPreferences sharedPref = MainActivity.instance.getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt(MainActivity.instance.getString(R.string.show_dialog), show);
            editor.commit();
        }
    }

    public static long hasToShowDialog() {
        Log.i(TAG, "HasToShowDialog");
        SharedPreferences sharedPref = MainActivity.instance.getPreferences(Context.MODE_PRIVATE);
        // Defaults to 1, so the tutorial shows until setDialogAppear(0) stores 0.
        long show = sharedPref.getInt(MainActivity.instance.getString(R.string.show_dialog), 1);
        Log.i(TAG, "HasToShowDialog - show " + show);
        return show;
    }

    public static long isNotificationRemoveOn() {
        Log.i(TAG, "isNotificationRemoveOn");
        SharedPreferences sharedPref = MainActivity.instance.getPreferences(Context.MODE_PRIVATE);
        // Stored as an int with a default of 0 and widened to long.
        long remove = sharedPref.getInt(MainActivity.instance.getString(R.string.notification_remove), 0);
        Log.i(TAG, "isNotificationRemoveOn - remove " + remove);
        return remove;
    }
}
