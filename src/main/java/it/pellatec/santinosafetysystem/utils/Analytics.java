/*
 * Sends Google Analytics events about the device, the app's feature settings and how protection
 * was activated, all through one shared Tracker. getInstance must run before any send method,
 * because it stores the context and builds the tracker those static methods use, and it does both
 * again on every call. Each event puts the prefixed event name in the category, the value as text
 * in the action and a readable description in the label. The "analytics" preferences file records
 * what was already reported, so hardware details go once and settings go once, then again only
 * when they change.
 */
package it.pellatec.santinosafetysystem.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import it.pellatec.santinosafetysystem.R;
import it.pellatec.santinosafetysystem.activity.MainActivity;

public final class Analytics {
    private static final String TAG = "Analytics";

    /**
     * Prepended to every event category, so "app_opened" becomes "santino_app_app_opened".
     */
    private static final String ANALYTICS_EVENT_PREFIX = "santino_app_";

    /**
     * Created lazily in getInstance; it carries no state of its own and only serves as that
     * method's return value.
     */
    private static Analytics instance = null;

    /**
     * Tracker shared by every send method; it is null until getInstance has run, so sending
     * earlier throws a NullPointerException.
     */
    private static Tracker mTracker;

    /**
     * Context from the latest getInstance call, used for the preferences file and the NFC system
     * service.
     */
    private static Context ctx;

    public static Analytics getInstance(Context context) {
        // The object is created only once, but the assignments below still run on every call.
        if (instance == null) instance = new Analytics();
        ctx = context;

        // Each call builds a fresh tracker from the global_tracker XML configuration and replaces
        // the previous one.
        mTracker = GoogleAnalytics.getInstance(ctx).newTracker(R.xml.global_tracker);

        return instance;
    }

    public static void sendAppOpened() {
        // Has no once-only flag, so each call adds one more event.
        sendTracker(ANALYTICS_EVENT_PREFIX + "app_opened", "true", "App Opened");
    }

    public static void sendHWStats() {
        // The "analytics" file keeps the once-only flags and the last reported settings.
        SharedPreferences settings = ctx.getSharedPreferences("analytics", Context.MODE_PRIVATE);
        // A missing flag reads as false, so a fresh install enters the sending branch.
        boolean hwSent = settings.getBoolean("hwSent", false);
        // hardware info is sent only once
        if (!hwSent) {
            ctx.getPackageManager();

            sendTracker(ANALYTICS_EVENT_PREFIX + "device_manufacturer", android.os.Build.MANUFACTURER, "Device Manufacturer");
            sendTracker(ANALYTICS_EVENT_PREFIX + "device_model", android.os.Build.MODEL, "Device Model");
            sendTracker(ANALYTICS_EVENT_PREFIX + "device_device", android.os.Build.DEVICE, "Device");
            sendTracker(ANALYTICS_EVENT_PREFIX + "device_product", android.os.Build.PRODUCT, "Device Product Name");
            sendTracker(ANALYTICS_EVENT_PREFIX + "device_release", android.os.Build.VERSION.RELEASE, "Device Release");
            // Joins three values with colons in the form manufacturer:model:release, so they can
            // be grouped as one combined event.
            sendTracker(ANALYTICS_EVENT_PREFIX + "device_info", android.os.Build.MANUFACTURER + ":" + android.os.Build.MODEL + ":" + android.os.Build.VERSION.RELEASE, "Device Global Info");

            NfcManager nfcManager = (NfcManager) ctx.getSystemService(Context.NFC_SERVICE);
            // A null default adapter means the device has no NFC hardware, which is reported as
            // "false".
            NfcAdapter nfcAdapter = nfcManager.getDefaultAdapter();
            sendTracker(ANALYTICS_EVENT_PREFIX + "nfc_exist", nfcAdapter != null ? "true" : "false", "NFC exists on device");

            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("hwSent", true);
            // commit writes synchronously. The flag is stored only after all seven events were
            // handed to the tracker, so a crash before this point sends them again on the next
            // call.
            editor.commit();

            Log.d(TAG, "Analitcs->HW->Sent");
        } else {
            Log.d(TAG, "Analytics->HW->NOT Sent");
        }
    }

    /**
     * On the first run it reports five settings as install events and saves them as a snapshot.
     * Later runs compare each current value with the snapshot and send an update event only for
     * values that changed, then store the new value.
     */
    public static void sendSettingsStats() {
        SharedPreferences settings = ctx.getSharedPreferences("analytics", Context.MODE_PRIVATE);

        NfcManager nfcManager = (NfcManager) ctx.getSystemService(Context.NFC_SERVICE);
        NfcAdapter nfcAdapter = nfcManager.getDefaultAdapter();

        // The editor is opened before the branch so that both paths share the single commit at the
        // end.
        boolean settingsSent = settings.getBoolean("settingsSent", false);
        SharedPreferences.Editor editor = settings.edit();

        if (!settingsSent) {
            sendTracker(ANALYTICS_EVENT_PREFIX + "settings_install_admin_mode", MainActivity.isAdminOn() ? "true" : "false", "Settings: admin mode is on");
            sendTracker(ANALYTICS_EVENT_PREFIX + "settings_install_group_chat", Helper.readSharedPref(MainActivity.instance, MainActivity.instance.getString(R.string.chat_di_gruppo), false, Context.MODE_PRIVATE) ? "true" : "false", "Settings: Chat Group auto response is on");
            // isPostFacebookGranted and isSendSMSGranted return ints; any nonzero value counts as
            // on, both here and when saving.
            sendTracker(ANALYTICS_EVENT_PREFIX + "settings_install_facebook_post", MainActivity.isPostFacebookGranted() != 0 ? "true" : "false", "Settings: Facebook automatic post is on");
            sendTracker(ANALYTICS_EVENT_PREFIX + "settings_install_sms_send", MainActivity.isSendSMSGranted() != 0 ? "true" : "false", "Settings: SMS send is on");
            sendTracker(ANALYTICS_EVENT_PREFIX + "settings_install_nfc_enabled", nfcAdapter != null && nfcAdapter.isEnabled() ? "true" : "false", "Settings: NFC is enabled on device");

            // Saves the same values that were just sent, as the snapshot later runs compare
            // against; this needs MainActivity.instance to be set.
            editor.putBoolean("settingsAdminOn", MainActivity.isAdminOn());
            editor.putBoolean("settingsGroupChat", Helper.readSharedPref(MainActivity.instance, MainActivity.instance.getString(R.string.chat_di_gruppo), false, Context.MODE_PRIVATE));
            editor.putBoolean("settingsFacebookPost", MainActivity.isPostFacebookGranted() != 0);
            editor.putBoolean("settingsSMS", MainActivity.isSendSMSGranted() != 0);
            editor.putBoolean("settingsNFC", nfcAdapter != null && nfcAdapter.isEnabled());
            editor.putBoolean("settingsSent", true);

            Log.d(TAG, "Analitcs->Settings 1st run->Sent");
        } else {
            // For example, admin on at install stores true; after the user turns it off, the next
            // call sees false != true, sends "false" and stores false; the call after that sends
            // nothing.
            if (MainActivity.isAdminOn() != settings.getBoolean("settingsAdminOn", false)) {
                sendTracker(ANALYTICS_EVENT_PREFIX + "settings_update_admin_mode", MainActivity.isAdminOn() ? "true" : "false", "Settings: admin mode is on");
                editor.putBoolean("settingsAdminOn", MainActivity.isAdminOn());
            }
            // The group-chat value comes from Helper.readSharedPref under the chat_di_gruppo
            // string key, default false, and is read again for the event and for saving.
            if (Helper.readSharedPref(MainActivity.instance, MainActivity.instance.getString(R.string.chat_di_gruppo), false, Context.MODE_PRIVATE) != settings.getBoolean("settingsGroupChat", false)) {
                sendTracker(ANALYTICS_EVENT_PREFIX + "settings_update_group_chat", Helper.readSharedPref(MainActivity.instance, MainActivity.instance.getString(R.string.chat_di_gruppo), false, Context.MODE_PRIVATE) ? "true" : "false", "Settings: Chat Group auto response is on");
                editor.putBoolean("settingsGroupChat", Helper.readSharedPref(MainActivity.instance, MainActivity.instance.getString(R.string.chat_di_gruppo), false, Context.MODE_PRIVATE));
            }
            if ((MainActivity.isPostFacebookGranted() != 0) != settings.getBoolean("settingsFacebookPost", false)) {
                sendTracker(ANALYTICS_EVENT_PREFIX + "settings_update_facebook_post", MainActivity.isPostFacebookGranted() != 0 ? "true" : "false", "Settings: Facebook automatic post is on");
                editor.putBoolean("settingsFacebookPost", MainActivity.isPostFacebookGranted() != 0);
            }
            if ((MainActivity.isSendSMSGranted() != 0) != settings.getBoolean("settingsSMS", false)) {
                sendTracker(ANALYTICS_EVENT_PREFIX + "settings_update_sms_send", MainActivity.isSendSMSGranted() != 0 ? "true" : "false", "Settings: SMS send is on");
                editor.putBoolean("settingsSMS", MainActivity.isSendSMSGranted() != 0);
            }
            // The adapter may be absent, so a missing adapter counts as disabled, the same as on
            // the first run.
            if ((nfcAdapter != null && nfcAdapter.isEnabled()) != settings.getBoolean("settingsNFC", false)) {
                sendTracker(ANALYTICS_EVENT_PREFIX + "settings_update_nfc_enabled", nfcAdapter != null && nfcAdapter.isEnabled() ? "true" : "false", "Settings: NFC is enabled on device");
                editor.putBoolean("settingsNFC", nfcAdapter != null && nfcAdapter.isEnabled());
            }

            Log.d(TAG, "Analitcs->Settings update->Sent");
        }

        // A single commit covers both branches. On the first run it also saves settingsSent, so
        // until this succeeds the install events are sent again.
        editor.commit();
    }

    public static void sendActivationStats(boolean activatedBy) {
        // true is reported as an NFC activation; false is sent as "false" under the same category.
        sendTracker(ANALYTICS_EVENT_PREFIX + "activation_nfc", activatedBy ? "true" : "false", "Santino was activated by NFC");
        Log.d(TAG, "Analitcs->Settings update->Sent (" + activatedBy + ")");
    }

    private static void sendTracker(String category, String action, String label) {
        // setNonInteraction(false) lets the hit count as a user interaction in session metrics
        // such as bounce rate.
        mTracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).setNonInteraction(false).build());

        Log.d("Analitics", "Tracking event: " + category + " (" + action + ")");
    }
}
