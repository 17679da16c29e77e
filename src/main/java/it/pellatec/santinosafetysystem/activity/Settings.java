/*
 * Settings screen where the user turns on or off Facebook posting, SMS auto-replies with a sender
 * name, group-chat replies and device administration, and from where the system NFC settings are
 * opened. It does not own its managers or preferences: it takes fb_manager, sms_manager, the
 * preferences and the admin component from MainActivity.instance, so MainActivity must already be
 * created. onCreate finds the views and attaches listeners, and onResume copies the stored grant
 * flags and the NFC adapter state back into the toggles. onActivityResult handles the replies from
 * the system screens it starts, and it chains a device-admin grant into the notification-access
 * screen. onBackPressed keeps the user here while SMS replies are granted but no sender name is
 * saved.
 */
package it.pellatec.santinosafetysystem.activity;

import android.Manifest;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import it.pellatec.santinosafetysystem.R;
import it.pellatec.santinosafetysystem.utils.Analytics;
import it.pellatec.santinosafetysystem.utils.Const;
import it.pellatec.santinosafetysystem.utils.Helper;
import it.pellatec.santinosafetysystem.utils.manager.FacebookManager;
import it.pellatec.santinosafetysystem.utils.manager.SMSManager;

public class Settings extends AppCompatActivity {
    /**
     * Gives Const.FACEBOOK_LOGIN a name on this class.
     */
    public static final int FACEBOOK_LOGIN = Const.FACEBOOK_LOGIN;
    /**
     * Request code for the NFC settings screen.
     */
    private static final int FROM_NFC_SETTINGS = 12;
    /**
     * Set in onCreate to the latest Settings. Dialog builders and setNotificationListener use it
     * as their Context, so they need onCreate to have run first.
     */
    public static Settings instance;
    public static final String TAG = Settings.class.getSimpleName();
    private ToggleButton SMS_auto_res_group_chat;
    /**
     * Kept in a field so onResume can pass it to Helper.initToggleState together with the toggle.
     */
    private CompoundButton.OnCheckedChangeListener SMS_auto_res_group_chat_listener;
    private ToggleButton SMS_auto_response;
    private ToggleButton admin;
    private Button back;
    private EditText edt_sms_name;
    private ToggleButton enable_nfc;
    private FacebookManager fb_manager;
    private LinearLayout linear_layout_display_lock;
    private LinearLayout linear_layout_enable_nfc;
    private LinearLayout linear_layout_post_facebook;
    private LinearLayout linear_layout_sms_granted;
    private LinearLayout linear_layout_sms_granted1;
    /**
     * Kept in a field so onActivityResult can take it off while it sets the toggle from code, and
     * then put it back.
     */
    private CompoundButton.OnCheckedChangeListener nfc_enable_listener;
    /**
     * Kept in a field so the dialog's own Ok button can dismiss it.
     */
    private AlertDialog nome_obbligatorio_alert;
    private Switch notification_remove;
    private ToggleButton post_facebook;
    private SMSManager sms_manager;
    private TextView txtview_SMS_granted_1;
    private TextView txtview_SMS_granted_1a;
    private TextView txtview_SMS_granted_3;
    private TextView txtview_SMS_granted_3a;
    private TextView txtview_display_lock_1;
    private TextView txtview_display_lock_3;
    private TextView txtview_display_lock_4;
    private TextView txtview_enable_nfc_1;
    private TextView txtview_post_facebook_1;
    private TextView txtview_post_facebook_3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        instance = this;
        Helper.hideStatusBar(this);
        Helper.hideActionBar(this);
        // Both managers come from MainActivity's static instance. If that instance is null, this
        // line throws.
        this.fb_manager = MainActivity.instance.fb_manager;
        this.sms_manager = MainActivity.instance.sms_manager;
        setContentView(R.layout.activity_settings);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.linear_layout_enable_nfc = (LinearLayout) findViewById(R.id.linear_layout_enable_nfc);
        this.linear_layout_display_lock = (LinearLayout) findViewById(R.id.linear_layout_display_lock);
        this.linear_layout_sms_granted = (LinearLayout) findViewById(R.id.linear_layout_sms_granted);
        this.linear_layout_sms_granted1 = (LinearLayout) findViewById(R.id.linear_layout_sms_granted1);
        this.linear_layout_post_facebook = (LinearLayout) findViewById(R.id.linear_layout_post_facebook);
        // One typeface is loaded from assets and shared by every label and by the name field.
        Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/LibreBaskerville-Regular.ttf");
        this.txtview_enable_nfc_1 = (TextView) this.linear_layout_enable_nfc.findViewById(R.id.txtview_enable_nfc_1);
        this.txtview_enable_nfc_1.setTypeface(myTypeface);
        this.txtview_post_facebook_1 = (TextView) this.linear_layout_post_facebook.findViewById(R.id.txtview_post_facebook_1);
        this.txtview_post_facebook_1.setTypeface(myTypeface);
        this.txtview_post_facebook_1.setTextSize(12.0f);
        this.txtview_post_facebook_3 = (TextView) this.linear_layout_post_facebook.findViewById(R.id.txtview_post_facebook_3);
        this.txtview_post_facebook_3.setTypeface(myTypeface);
        this.txtview_post_facebook_3.setTextSize(12.0f);
        this.txtview_SMS_granted_1 = (TextView) this.linear_layout_sms_granted.findViewById(R.id.txtview_SMS_granted_1);
        this.txtview_SMS_granted_1.setTypeface(myTypeface);
        this.txtview_SMS_granted_1.setTextSize(12.0f);
        this.txtview_SMS_granted_3 = (TextView) this.linear_layout_sms_granted.findViewById(R.id.txtview_SMS_granted_3);
        this.txtview_SMS_granted_3.setTypeface(myTypeface);
        this.txtview_SMS_granted_3.setTextSize(12.0f);
        this.txtview_SMS_granted_1a = (TextView) this.linear_layout_sms_granted1.findViewById(R.id.txtview_SMS_granted_1a);
        this.txtview_SMS_granted_1a.setTypeface(myTypeface);
        this.txtview_SMS_granted_1a.setTextSize(12.0f);
        this.txtview_SMS_granted_3a = (TextView) this.linear_layout_sms_granted1.findViewById(R.id.txtview_SMS_granted_3a);
        this.txtview_SMS_granted_3a.setTypeface(myTypeface);
        this.txtview_SMS_granted_3a.setTextSize(12.0f);
        this.txtview_display_lock_1 = (TextView) this.linear_layout_display_lock.findViewById(R.id.txtview_display_lock_1);
        this.txtview_display_lock_1.setTypeface(myTypeface);
        this.txtview_display_lock_1.setTextSize(12.0f);
        this.txtview_display_lock_3 = (TextView) this.linear_layout_display_lock.findViewById(R.id.txtview_display_lock_3);
        this.txtview_display_lock_3.setTypeface(myTypeface);
        this.txtview_display_lock_3.setTextSize(12.0f);
        // Unlike the other labels, this one is found in the whole layout, not inside its row, and
        // it uses a smaller 11sp size.
        this.txtview_display_lock_4 = (TextView) findViewById(R.id.txtview_display_lock_4);
        this.txtview_display_lock_4.setTypeface(myTypeface);
        this.txtview_display_lock_4.setTextSize(11.0f);
        // Lets this screen open on top of the keyguard, dismiss it and turn the screen on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // These setters assign post_facebook, SMS_auto_response and admin. onResume calls
        // setChecked on them, so they must run here in onCreate.
        postFacebookBtn();
        setSMSAutoResponseBtn();
        setAdminBtn();
        setNotificationRemoveBtn();
        // No listener is attached here. onResume hands nfc_enable_listener to
        // Helper.initToggleState, and onActivityResult sets it directly.
        this.enable_nfc = (ToggleButton) findViewById(R.id.enable_nfc);
        this.nfc_enable_listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Intent intent;
                // API 16 and up have a dedicated NFC settings screen; older versions fall back to
                // wireless settings. The toggle never changes NFC itself. onActivityResult case
                // FROM_NFC_SETTINGS re-reads the adapter and syncs the toggle.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    intent = new Intent(android.provider.Settings.ACTION_NFC_SETTINGS);
                } else {
                    intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
                }
                Settings.this.startActivityForResult(intent, FROM_NFC_SETTINGS);
            }
        };
        // Like enable_nfc, this toggle gets its listener only through Helper.initToggleState in
        // onResume.
        this.SMS_auto_res_group_chat = (ToggleButton) findViewById(R.id.SMS_auto_response1);
        this.SMS_auto_res_group_chat_listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d("onCheckedChanged", "SMS_auto_res_group_chat_listener isChecked: " + isChecked);
                // Stores the flag under the chat_di_gruppo string key. onResume reads it back with
                // a default of false.
                Helper.writeSharedPref(MainActivity.instance, MainActivity.instance.getString(R.string.chat_di_gruppo), isChecked, Context.MODE_PRIVATE);
            }
        };
        this.edt_sms_name = (EditText) findViewById(R.id.edt_sms_name);
        this.edt_sms_name.setHintTextColor(Helper.colorFromResources(this, R.color.edt_txt_color));
        this.edt_sms_name.setTypeface(myTypeface);
        this.edt_sms_name.setTextSize(12.0f);
        // These preferences belong to MainActivity, not to this activity.
        final SharedPreferences sharedPref = MainActivity.instance.getPreferences(Context.MODE_PRIVATE);
        // The value is null when no name was ever saved, and then the hint stays visible.
        String sms_name = sharedPref.getString(instance.getString(R.string.sms_name), null);
        if (sms_name != null) {
            this.edt_sms_name.setText(sms_name);
        }
        // One editor is created once and reused for every edit to the field.
        final SharedPreferences.Editor editor = sharedPref.edit();
        this.edt_sms_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every change is committed right away, including an empty field, and it is copied
                // into MainActivity.instance.sms_name so the running app sees the new name at
                // once.
                editor.putString(Settings.this.getString(R.string.sms_name), editable.toString());
                editor.commit();
                MainActivity.instance.sms_name = editable.toString();
            }
        });
        this.back = (Button) findViewById(R.id.back);
        this.back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button goes through onBackPressed so the sender-name check applies here too.
                Settings.this.onBackPressed();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Helper.hideStatusBar(this);
        Log.d(TAG, "onResume");
        // On devices without NFC the row's visibility is left as the layout sets it.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
            this.linear_layout_enable_nfc.setVisibility(View.VISIBLE);
            // The adapter is read on every resume, so a change made outside the app shows up on
            // the toggle.
            NfcAdapter nfc_adapter = NfcAdapter.getDefaultAdapter(this);
            if (!nfc_adapter.isEnabled()) {
                Helper.initToggleState(this.enable_nfc, this.nfc_enable_listener, false);
            } else {
                Helper.initToggleState(this.enable_nfc, this.nfc_enable_listener, true);
            }
        }
        // This only ever checks the toggle and never unchecks it. setChecked fires the toggle's
        // listener, which prompts only when MainActivity.isPostFacebookGranted() returns 0.
        if (this.fb_manager.isPostFacebookGranted() == 1) {
            this.post_facebook.setChecked(true);
        }
        // While SMS replies are granted, each resume repeats sendSMSGranted(1) and shows the name
        // field and group-chat row.
        if (this.sms_manager.isSendSMSGranted() == 1) {
            this.SMS_auto_response.setChecked(true);
            this.sms_manager.sendSMSGranted(1);
            this.edt_sms_name.setVisibility(View.VISIBLE);
            this.linear_layout_sms_granted1.setVisibility(View.VISIBLE);
        }
        // The admin listener opens its dialog only when MainActivity.isAdminOn() is false, so
        // checking it here does not prompt.
        if (MainActivity.isAdminOn()) {
            this.admin.setChecked(true);
        }
        if (Helper.readSharedPref(MainActivity.instance, MainActivity.instance.getString(R.string.chat_di_gruppo), false, Context.MODE_PRIVATE)) {
            Helper.initToggleState(this.SMS_auto_res_group_chat, this.SMS_auto_res_group_chat_listener, true);
        } else {
            Helper.initToggleState(this.SMS_auto_res_group_chat, this.SMS_auto_res_group_chat_listener, false);
        }
    }

    @Override
    public void onBackPressed() {
        // Stats are sent on every back press, even when leaving is then blocked below.
        Analytics.getInstance(this);
        Analytics.sendSettingsStats();
        // The default is "", so a name that was never saved and a name that was cleared are
        // treated the same.
        String report = Helper.readSharedPref(MainActivity.instance, getString(R.string.sms_name), "", Context.MODE_PRIVATE);
        if (!report.equals("")) {
            super.onBackPressed();
        } else if (this.sms_manager.isSendSMSGranted() == 1) {
            this.nome_obbligatorio_alert = new AlertDialog.Builder(instance).setTitle(Const.NOME_OBBLIGATORIO_TITOLO).setMessage(Const.NOME_OBBLIGATORIO_TESTO).setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Settings.this.nome_obbligatorio_alert.dismiss();
                }
            }).show();
        } else {
            // No name is saved and SMS replies are off: stop_activation is written as true and the
            // screen closes.
            Helper.writeSharedPref(MainActivity.instance, "stop_activation", true, Context.MODE_PRIVATE);
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The status bar is hidden again because a system screen was just on top.
        Helper.hideStatusBar(this);
        switch (requestCode) {
            // The reply to the add-admin request started in setAdmin.
            case Const.RESULT_ENABLE:
                // Once admin is granted, the notification access screen is opened
                // next, with result code 2.
                if (resultCode == Activity.RESULT_OK) {
                    Log.i("DeviceAdminSample", "Admin enabled!");
                    Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                    // The early returns mean these two codes never reach super.onActivityResult.
                    // Only FROM_NFC_SETTINGS and unknown codes reach it.
                    startActivityForResult(intent, Const.NOTIFICATION_ACCESS_MOD);
                    return;
                } else {
                    // Unchecking the admin toggle fires its listener with false, which calls
                    // setAdmin(0) and removes the admin.
                    Log.i(MainActivity.TAG, "Admin enable FAILED!");
                    this.admin.setChecked(false);
                    return;
                }
            // Coming back from notification access without a grant unchecks admin after 500 ms.
            // Through the listener that calls setAdmin(0), so admin stays on only when both grants
            // were given.
            case Const.NOTIFICATION_ACCESS_MOD:
                if (!Helper.isAccessNotification(this)) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Settings.this.admin.setChecked(false);
                        }
                    }, 500L);
                }
                return;
            case FROM_NFC_SETTINGS:
                // The listener is taken off while setChecked runs. Otherwise setting the toggle
                // from code would start the NFC settings screen again.
                NfcAdapter nfc_adapter = NfcAdapter.getDefaultAdapter(this);
                if (!nfc_adapter.isEnabled()) {
                    this.enable_nfc.setOnCheckedChangeListener(null);
                    this.enable_nfc.setChecked(false);
                    this.enable_nfc.setOnCheckedChangeListener(this.nfc_enable_listener);
                    break;
                } else {
                    this.enable_nfc.setOnCheckedChangeListener(null);
                    this.enable_nfc.setChecked(true);
                    this.enable_nfc.setOnCheckedChangeListener(this.nfc_enable_listener);
                    break;
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Helper.hideStatusBar(this);
        // Codes 1 and unknown codes return right away; 100 and 200 go on to the shared logging
        // below.
        switch (requestCode) {
            case Const.MY_PERMISSIONS_REQUEST_BIND_DEVICE_ADMIN:
                Log.d(TAG, "grantResults.length " + grantResults.length);
                Log.d(TAG, "grantResults[0] " + grantResults[0]);
                return;
            case Const.MY_SMS_PERMISSIONS_REQUESTS:
                Log.d(TAG, "grantResults.length " + grantResults.length);
                if (grantResults.length > 0) {
                    Log.d(TAG, "grantResults[0] " + grantResults[0]);
                }
                // A denial or an empty result unchecks the SMS toggle. Its listener then calls
                // sms_manager.sendSMSGranted(0) and hides the name inputs.
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.SMS_auto_response.setChecked(false);
                    break;
                }
                break;
            case Const.MY_CALL_PHONE_PERMISSIONS_REQUESTS:
                break;
            default:
                return;
        }
        // This shared tail for codes 100 and 200 only logs and changes no state.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            try {
                Log.d(TAG, "CALL PHONE PERMISSION GRANTED");
            } catch (NumberFormatException e) {
                Log.e(MainActivity.TAG, "CALL PHONE PERMISSION NOT GRANTED!!!! " + e);
            } catch (SecurityException se) {
                Log.e(MainActivity.TAG, "CALL PHONE PERMISSION NOT GRANTED!!!! " + se);
            }
        } else {
            Log.e(MainActivity.TAG, "CALL PHONE PERMISSION NOT GRANTED!!!! ");
        }
    }

    /**
     * Writes the 0/1 flag only when it differs from MainActivity.isSendSMSGranted(). When enabling
     * on API 23 and up, it asks for SEND_SMS, RECEIVE_SMS and READ_CONTACTS together if any one is
     * missing, and the answer arrives in onRequestPermissionsResult under
     * MY_SMS_PERMISSIONS_REQUESTS. For example, granted=1 with a stored 0 and only READ_CONTACTS
     * missing writes 1 and requests all three. Passing 0 only writes the flag and asks for
     * nothing.
     */
    public void sendSMSGranted(int granted) {
        Log.i(TAG, "sendSMSGranted");
        Log.i(TAG, "sendSMSGranted - granted " + granted);
        if (granted != MainActivity.isSendSMSGranted()) {
            Helper.writeSharedPref(MainActivity.instance, MainActivity.instance.getString(R.string.is_send_SMS_granted), granted, Context.MODE_PRIVATE);
            if (granted == 1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int SEND_SMS_permission = checkSelfPermission(Manifest.permission.SEND_SMS);
                int RECEIVE_SMS_permission = checkSelfPermission(Manifest.permission.RECEIVE_SMS);
                int READ_CONTACTS_permission = checkSelfPermission(Manifest.permission.READ_CONTACTS);
                if (SEND_SMS_permission != PackageManager.PERMISSION_GRANTED || RECEIVE_SMS_permission != PackageManager.PERMISSION_GRANTED || READ_CONTACTS_permission != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_CONTACTS}, Const.MY_SMS_PERMISSIONS_REQUESTS);
                }
            }
        }
    }

    /**
     * Checking the toggle asks for confirmation only when admin is not already on. Ok calls
     * setAdmin(1). Cancel unchecks the toggle, which comes back here with false and calls
     * setAdmin(0). Unchecking always calls setAdmin(0).
     */
    private void setAdminBtn() {
        this.admin = (ToggleButton) findViewById(R.id.admin);
        this.admin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (!MainActivity.isAdminOn()) {
                        new AlertDialog.Builder(Settings.instance).setTitle(Const.AMMINISTRAZIONE_DISPOSITIVO_SETTINGS_TITOLO).setMessage(Const.AMMINISTRAZIONE_DISPOSITIVO_SETTINGS_TESTO).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Settings.this.setAdmin(1);
                            }
                        }).setNegativeButton("Cancella", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Settings.this.admin.setChecked(false);
                            }
                        }).show();
                    }
                } else {
                    Settings.this.setAdmin(0);
                }
            }
        });
    }

    private void setNotificationRemoveBtn() {
    }

    public void setNotificationRemove(int remove) {
        Log.i(TAG, "setNotificationRemove");
        Log.i(TAG, "setNotificationRemove - remove " + remove);
        if (remove != MainActivity.isNotificationRemoveOn()) {
        }
    }

    /**
     * When admin is off and show is 1, this starts the system add-admin screen, and the answer
     * arrives in onActivityResult under RESULT_ENABLE.
     */
    public void setAdmin(int show) {
        Log.i(TAG, "setAdmin");
        Log.i(TAG, "setAdmin - show " + show);
        if (!MainActivity.isAdminOn() && show == 1) {
            Intent cn = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            cn.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, MainActivity.instance.component_name);
            // The system screen shows this explanation text to the user.
            cn.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "Per mettere in lock il display è necessario permettere l'amministrazione del dispositivo");
            startActivityForResult(cn, Const.RESULT_ENABLE);
            return;
        }
        // Any call that does not start the request above goes on to removeActiveAdmin here.
        MainActivity.instance.device_manager.removeActiveAdmin(MainActivity.instance.component_name);
    }

    /**
     * Checking the toggle while MainActivity.isSendSMSGranted() is 0 asks for confirmation. Ok
     * grants through sms_manager and shows the name field and the group-chat row. Cancel unchecks
     * the toggle, which comes back here with false. Checking it while replies are already granted
     * does nothing.
     */
    private void setSMSAutoResponseBtn() {
        this.SMS_auto_response = (ToggleButton) findViewById(R.id.SMS_auto_response);
        this.SMS_auto_response.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d(Settings.TAG, "Send SMS isChecked? " + String.valueOf(isChecked));
                if (isChecked) {
                    if (MainActivity.isSendSMSGranted() == 0) {
                        String msg;
                        // API 23 and up gets its own message text.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            msg = Const.INVIO_SMS_SETTINGS_TESTO_23;
                        } else {
                            msg = Const.INVIO_SMS_SETTINGS_TESTO;
                        }
                        new AlertDialog.Builder(Settings.instance).setTitle(Const.INVIO_SMS_SETTINGS_TITOLO).setMessage(msg).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Settings.this.sms_manager.sendSMSGranted(1);
                                Settings.this.edt_sms_name.setVisibility(View.VISIBLE);
                                Settings.this.linear_layout_sms_granted1.setVisibility(View.VISIBLE);
                            }
                        }).setNegativeButton("Cancella", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Settings.this.SMS_auto_response.setChecked(false);
                            }
                        }).show();
                        return;
                    }
                    return;
                }
                // Turning the toggle off revokes SMS replies and hides the name inputs.
                Settings.this.sms_manager.sendSMSGranted(0);
                Settings.this.edt_sms_name.setVisibility(View.GONE);
                Settings.this.linear_layout_sms_granted1.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Follows the same pattern as the SMS toggle: checking it while
     * MainActivity.isPostFacebookGranted() is 0 asks before granting, and Cancel unchecks the
     * toggle again.
     */
    private void postFacebookBtn() {
        this.post_facebook = (ToggleButton) findViewById(R.id.post_facebook);
        this.post_facebook.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d(Settings.TAG, "Facebook isChecked? " + String.valueOf(isChecked));
                if (isChecked) {
                    if (MainActivity.isPostFacebookGranted() == 0) {
                        new AlertDialog.Builder(Settings.instance).setTitle(Const.POST_FACEBOOK_SETTINGS_TITOLO).setMessage(Const.POST_FACEBOOK_SETTINGS_TESTO).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Settings.this.fb_manager.postFacebookGranted(1);
                            }
                        }).setNegativeButton("Cancella", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Settings.this.post_facebook.setChecked(false);
                            }
                        }).show();
                        return;
                    }
                    return;
                }
                // Unchecking always revokes the grant with 0, even when it follows a cancelled
                // dialog.
                Settings.this.fb_manager.postFacebookGranted(0);
            }
        });
    }

    /**
     * Opens the notification-access screen without waiting for a result, unlike the admin flow,
     * which uses NOTIFICATION_ACCESS_MOD. It needs the static instance to be set.
     */
    public void setNotificationListener() {
        Intent i = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
        instance.startActivity(i);
    }
}
