/*
 * Static helpers used across the app. They resolve the sender of a chat notification to a phone
 * number through the contacts provider, and prepare an app-specific download directory. Others
 * hide system UI, give current time stamps, convert dp to pixels, read and write activity-scoped
 * SharedPreferences, check notification-listener access and write tagged log lines. The class
 * keeps no state: each call works on its arguments, the system clock, or what it reaches through
 * the given Context or Activity. getDownloadDir goes through createOrCleanDir and cleanupOldFiles,
 * so each call returns an emptied directory.
 */
package it.pellatec.santinosafetysystem.utils;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;

public class Helper {

    /**
     * Looks up the contact named in the notification.
     * @return the contact's mobile phone number, or "Unsaved" if none is found
     */
    public static String getPhoneNumber(String title, String text, String ticker, String category, Context context, boolean group_chat_enabled) {

        // From Lollipop the name is taken from the title, or for message-category notifications
        // from the text before ": ", while older versions use the ticker. A group chat is
        // recognised by " @ " in the title or ticker, or by ": " in a message text. It resolves to
        // Const.PHONE_NUMBER_UNSAVED unless group_chat_enabled.
        String phone = null;
        ArrayList<String> mobile_num = new ArrayList<String>();
        ArrayList<String> work_mobile_num = new ArrayList<String>();
        String normalized_name = title;
        Log.d("Helper","group_chat_enabled: "+group_chat_enabled);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // Example: title "Anna @ Friends" with group chats enabled gives "Anna"; when neither
            // pattern applies, the title itself is the name.
            if (title.contains(" @ ")) // check if is group chat message
                if (!group_chat_enabled)  // return Unsaved; unsaved
                    return Const.PHONE_NUMBER_UNSAVED;
                else
                    normalized_name = title.substring(0, title.indexOf(" @ "));
            else if ((category != null) && category.equals(Notification.CATEGORY_MESSAGE)) // check if is a message
                if (text.contains(": ")) // check if is group chat message
                    if (!group_chat_enabled)  // return Unsaved; unsaved
                        return Const.PHONE_NUMBER_UNSAVED;
                    else
                        normalized_name = text.substring(0, text.indexOf(": "));
        }

        else{    //If Android version < 5.0
            // Only a ticker containing " @ " changes the name here. The start index skips the
            // "Messaggio da " prefix less one character and trim drops the leftover space, so
            // "Messaggio da Anna @ Friends" gives "Anna". Any other ticker leaves the title as the
            // name.
            if (ticker.contains(" @ ")) // check if is group chat message
                if (!group_chat_enabled)  // return Unsaved; unsaved
                    return Const.PHONE_NUMBER_UNSAVED;
                else
                    normalized_name = ticker.substring(("Messaggio da ").length() - 1, ticker.indexOf(" @ ")).trim();
        }

        Log.d("Helper","normalized_name: "+normalized_name);
        // No wildcards are added, so LIKE compares against the whole display name.
        String selection = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " like ?";
        String[] selectionArgs = {normalized_name};
        String projection[] = {ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE};
        Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, selection, selectionArgs, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Column 1 is TYPE and column 0 is NUMBER, in projection order; rows of any other
                // phone type are skipped.
                int type = Integer.parseInt(cursor.getString(1));
                switch (type) {
                    case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE: // found a work mobile number, add it to the array "work_mobile_num"
                        work_mobile_num.add(cursor.getString(0));
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE: // found a mobile number, add it to the array "mobile_num"
                        mobile_num.add(cursor.getString(0));
                }
            }

        }

        // assign the phone number found
        if (!mobile_num.isEmpty()) {
            // A plain mobile number wins over a work mobile, and within each list the last row
            // returned is used.
            phone = mobile_num.get(mobile_num.size() - 1);
        } else if (!work_mobile_num.isEmpty()) {
            phone = work_mobile_num.get(work_mobile_num.size() - 1);
        }

        // close the cursor
        if (cursor != null) {
            cursor.close();
        }

        // Covers no cursor, no matching contact, and contacts that have only non-mobile numbers.
        if (phone == null) {
            phone = Const.PHONE_NUMBER_UNSAVED;
        }

        return phone;
    }

    /**
     * @param context
     * @return string contain the download directory for Android
     * @throws IOException
     */
    public static String getDownloadDir(Context context) throws IOException {
        // Stays null, and is returned as null, when external storage is not mounted.
        String path = null;
        //if external storage is mounted
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // getExternalFilesDir(null) is the app's own external files directory, so the folder
            // is created inside it.
            path = context.getExternalFilesDir(null) + "/socialsharing-downloads";
            createOrCleanDir(path);
        }
        return path;
    }

    /**
     * Creates the directory, or empties it if it already exists.
     * @param downloadDir
     * @throws IOException
     */
    public static void createOrCleanDir(String downloadDir) throws IOException {
        File dir = new File(downloadDir);
        //if no directory exists, create new directory
        if (!dir.exists()) {
            // mkdirs also creates missing parent folders; when it returns false the method throws
            // instead of returning a path that may not exist.
            if (!dir.mkdirs())
                throw new IOException("CREATE_DIRS_FAILED");
        } else {
            // clean up old files
            cleanupOldFiles(dir);
        }
    }

    public static void cleanupOldFiles(File destDir) {
        // Only direct entries are visited, and the result of each delete is not checked.
        for (File file : destDir.listFiles()) {
            file.delete();
        }
    }

    /**
     * @param act AppCompatActivity
     */
    public static void hideStatusBar(AppCompatActivity act) {
        // hide the status bar
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
        // setSystemUiVisibility replaces every current system UI flag with FULLSCREEN alone.
        View decorView = act.getWindow().getDecorView();
        decorView.setSystemUiVisibility(uiOptions);
    }

    /**
     * @param act AppCompatActivity
     */
    public static void hideActionBar(AppCompatActivity act) {
        // getSupportActionBar is null when the activity's theme has no action bar, and then
        // nothing happens.
        final ActionBar actionBar = act.getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    public static String nowMilliSecToString() {
        //we get milliseconds to string
        Long tsLong = System.currentTimeMillis();
        String ts = tsLong.toString();
        return ts;
    }

    public static Long nowMilliSec() {
        //we get milliseconds
        Long tsLong = System.currentTimeMillis();
        return tsLong;
    }

    /**
     * Integer division truncates, for example 1999 ms becomes 1 s.
     */
    public static String nowSecToString() {
        //we get seconds
        Long tsLong = System.currentTimeMillis()/1000;
        String ts = tsLong.toString();
        return ts;
    }

    public static long nowSec() {
        //we get seconds
        long tsLong = System.currentTimeMillis()/1000;
        return tsLong;
    }

    public static int colorFromResources(Context mContext, int resource) {
        return ContextCompat.getColor(mContext, resource);
    }

    /**
     * @param context
     * @return  true if active listener
     */
    public static boolean isAccessNotification(Context context) {
        Set<String> sNames = NotificationManagerCompat.getEnabledListenerPackages(context);
        // True when this app's package is among the enabled notification listener packages,
        // meaning notification access has been granted.
        return sNames.contains(context.getPackageName());
    }

    public static String getTag(Object obj) {
        // For an anonymous class getSimpleName returns an empty string, so log lines would carry
        // an empty tag.
        return obj.getClass().getSimpleName();
    }

    /**
     * replace android Log.* methods
     * @param type log type (i for info; d for debug)
     * @param obj Object that invoke log
     * @param msg to print
     */
    public static void log(String type, Object obj, String msg) {
        // Any type other than "i" or "d" logs nothing, and a null type throws because equals is
        // called on it.
        if (type.equals("i"))
            Log.i(getTag(obj), msg);
        else if (type.equals("d"))
            Log.d(getTag(obj), msg);
    }

    public static int dpToPx(Context context, int dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 10 dp at density 1.5 gives
        // 15.5, stored as 15; at density 2.75 it gives 28.0, stored as 28.
        int pixels = (int) (dp * scale + 0.5f);
        return pixels;
    }

    private static SharedPreferences.Editor getEditor(Activity act, int mode) {
        // getPreferences returns the preferences file private to this activity's class, so each
        // activity reads and writes its own keys.
        SharedPreferences sharedPref = act.getPreferences(mode);
        SharedPreferences.Editor editor = sharedPref.edit();
        return editor;
    }

    public static void writeSharedPref(Activity act, String key, String value, int mode) {
        SharedPreferences.Editor editor = getEditor(act, mode);
        editor.putString(key, value);
        // commit writes synchronously on the calling thread; its success flag is ignored.
        editor.commit();
    }

    public static void writeSharedPref(Activity act, String key, boolean value, int mode) {
        SharedPreferences.Editor editor = getEditor(act, mode);
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static void writeSharedPref(Activity act, String key, float value, int mode) {
        SharedPreferences.Editor editor = getEditor(act, mode);
        editor.putFloat(key, value);
        editor.commit();
    }

    public static void writeSharedPref(Activity act, String key, int value, int mode) {
        SharedPreferences.Editor editor = getEditor(act, mode);
        editor.putInt(key, value);
        editor.commit();
    }

    public static void writeSharedPref(Activity act, String key, long value, int mode) {
        SharedPreferences.Editor editor = getEditor(act, mode);
        editor.putLong(key, value);
        editor.commit();
    }

    public static String readSharedPref(Activity act, String key, String def, int mode) {
        SharedPreferences sharedPref = act.getPreferences(mode);
        return sharedPref.getString(key, def);
    }

    public static boolean readSharedPref(Activity act, String key, Boolean def, int mode) {
        SharedPreferences sharedPref = act.getPreferences(mode);
        // The Boolean default is unboxed, so passing null throws NullPointerException.
        return sharedPref.getBoolean(key, def);
    }

    public static float readSharedPref(Activity act, String key, float def, int mode) {
        SharedPreferences sharedPref = act.getPreferences(mode);
        return sharedPref.getFloat(key, def);
    }

    public static int readSharedPref(Activity act, String key, int def, int mode) {
        SharedPreferences sharedPref = act.getPreferences(mode);
        return sharedPref.getInt(key, def);
    }

    public static long readSharedPref(Activity act, String key, long def, int mode) {
        SharedPreferences sharedPref = act.getPreferences(mode);
        return sharedPref.getLong(key, def);
    }

    public static void initToggleState(ToggleButton btn, CompoundButton.OnCheckedChangeListener listener, boolean value) {
        // Detaching the listener first keeps setChecked from firing it while the initial state is
        // applied; it is reattached afterwards.
        btn.setOnCheckedChangeListener(null);
        btn.setChecked(value);
        btn.setOnCheckedChangeListener(listener);
    }
}
