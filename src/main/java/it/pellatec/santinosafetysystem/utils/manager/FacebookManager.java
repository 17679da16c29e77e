/*
 * Stores and reads an int setting in the given Activity's private preferences under the key from
 * R.string.is_post_to_facebook_granted. postFacebookGranted reads the current value through
 * isPostFacebookGranted and writes only when the new value differs. It uses commit, so the write
 * is finished before the method returns.
 */
package it.pellatec.santinosafetysystem.utils.manager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import it.pellatec.santinosafetysystem.R;

public class FacebookManager {

    public static final String TAG = FacebookManager.class.getSimpleName();
    private Activity activity;

    public FacebookManager(Activity context) {
        this.activity = context;
    }


    /**
     * Salva nelle preference se è consentito pubblicare su Facebook,
     * solo se il valore è cambiato
     * @param granted
     */
    public void postFacebookGranted(int granted) {
        Log.i(TAG, "postFacebookGranted");

        Log.i(TAG, "postFacebookGranted - granted " + granted);

        // A missing key reads as 0, so passing 0 before anything was saved writes nothing.
        if(granted != isPostFacebookGranted())
        {
            //salvo nel preference l'impostazione del cambio stato
            SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt(activity.getString(R.string.is_post_to_facebook_granted), granted);
            editor.commit();

        }
    }

    public long isPostFacebookGranted() {
        Log.i(TAG, "isPostFacebookGranted");
        SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
        // The int is widened to long, so it still compares with an int argument: a stored 1 equals
        // a granted 1.
        long granted = sharedPref.getInt(activity.getString(R.string.is_post_to_facebook_granted), 0);
        Log.i(TAG, "isPostFacebookGranted - granted " + granted);
        return granted;
    }


}
