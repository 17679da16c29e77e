/*
 * Runs a four-page setup tutorial in a ViewPager: an intro page, an NFC and device-admin page, a
 * page for SMS auto-reply, post and group-chat preferences, and a closing page that sends settings
 * stats and leaves through the back path. The activity looks up four indicator images in onCreate
 * and keeps them in static fields, because the static pager adapter shows only the current page's
 * image each time it sets the primary item. The pages read and write MainActivity's private
 * preferences and its managers through MainActivity.instance. Back navigation is allowed only once
 * an SMS name is stored, or when SMS sending is not granted.
 */
package it.pellatec.santinosafetysystem.activity.tutorial;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import it.pellatec.santinosafetysystem.R;
import it.pellatec.santinosafetysystem.activity.MainActivity;
import it.pellatec.santinosafetysystem.utils.Analytics;
import it.pellatec.santinosafetysystem.utils.Const;
import it.pellatec.santinosafetysystem.utils.Helper;

/**
 * Hosts the pager and the page indicator images. Both onBackPressed and every settings page
 * dereference MainActivity.instance, so they rely on MainActivity having been created and its
 * static instance set before this activity runs.
 */
public class TutorialActivityFragment extends FragmentActivity {

    /**
     * Set to the most recently created tutorial activity in onCreate; nothing in this file clears
     * it when the activity is destroyed.
     */
    public static TutorialActivityFragment instance;
    AppSectionsPagerAdapter mAppSectionsPagerAdapter;

    ViewPager mViewPager;

    /**
     * Static so that the static nested adapter, which holds no reference to the activity, can
     * switch their visibility in setPrimaryItem; they are written in onCreate and must be non-null
     * before the pager picks its first primary item.
     */
    static ImageView tut_01_img;
    static ImageView tut_02_img;
    static ImageView tut_03_img;
    static ImageView tut_04_img;

    /**
     * {@inheritDoc}
     * First method called.
     * Init vars
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before the findViewById calls below, otherwise the pager and
        // the four images come back null.
        setContentView(R.layout.tutorial_page_viewer);
        // Portrait only, so rotation does not rebuild the activity and overwrite the static image
        // references with new views.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        instance = this;

        // ScreenLock check
        // Per vedere lo schermo anche se il Lock è acceso
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        // FragmentPagerAdapter keeps each created page inside this fragment manager, so getItem
        // runs only the first time a position is needed, and page state survives swiping between
        // pages.
        mAppSectionsPagerAdapter = new AppSectionsPagerAdapter(getSupportFragmentManager());


        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mAppSectionsPagerAdapter);

        //Imposta la visualizzazione a cavallo delle due View
        mViewPager.setClipToPadding(false);
        // setPadding takes raw pixels, so each side gets 60 px regardless of screen density; with
        // clipToPadding false, the neighbouring pages are drawn inside that padding and peek in at
        // the edges.
        mViewPager.setPadding(60, 0, 60, 0);

        // These images belong to the activity layout, not to any page layout, which is why they
        // are found here and not in the fragments.
        tut_01_img = (ImageView) findViewById(R.id.tut_01_img);
        tut_02_img = (ImageView) findViewById(R.id.tut_02_img);
        tut_03_img = (ImageView) findViewById(R.id.tut_03_img);
        tut_04_img = (ImageView) findViewById(R.id.tut_04_img);
    }

    @Override
    public void onBackPressed() {
        // getPreferences on MainActivity opens the preference file private to that activity, which
        // is the same file TutorialPage3 writes the SMS name into, so this check sees every
        // keystroke already committed there.
        SharedPreferences sharedPref = MainActivity.instance.getPreferences(MODE_PRIVATE);
        // Con la risposta via SMS attiva il nome è obbligatorio
        if (!sharedPref.getString(getString(R.string.sms_name), "").equals("")) {
            super.onBackPressed();
        } else if (MainActivity.instance.sms_manager.isSendSMSGranted() == 1) {
            new AlertDialog.Builder(this).setTitle(Const.NOME_OBBLIGATORIO_TITOLO)
                    .setMessage(Const.NOME_OBBLIGATORIO_TESTO)
                    .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                        // The button only dismisses the dialog, so the user stays in the tutorial
                        // until a name is typed on page 3.
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
        } else {
            // Same preference file as above, reopened for writing the stop_activation flag.
            SharedPreferences sharedPrefStopActivation = MainActivity.instance.getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPrefStopActivation.edit();
            editor.putBoolean("stop_activation", true);
            // commit writes synchronously, so the flag is stored before the activity finishes in
            // the next line.
            editor.commit();
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        // Only logs the resume and defers to the default behaviour.
        Log.i("TutorialActivityFrag", "onResume");
        super.onResume();
    }



    /**
     * Static nested, so it does not capture the activity; this is why it reaches the indicator
     * images through the outer class's static fields.
     */
    public static class AppSectionsPagerAdapter extends FragmentPagerAdapter {

        public AppSectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            Fragment fragment;

            // Position maps straight to page class: 0 to TutorialPage1, 1 to TutorialPage2, 2 to
            // TutorialPage3, 3 to TutorialPage4; getCount keeps the pager from asking for anything
            // past 3.
            switch (i) {
                case 0:
                    fragment = new TutorialPage1();
                    break;
                case 1:
                    fragment = new TutorialPage2();
                    break;
                case 2:
                    fragment = new TutorialPage3();
                    break;
                case 3:
                    fragment = new TutorialPage4();
                    break;
                default:
                    fragment = new TutorialPage4();

            }
            return fragment;
        }


        @Override
        public int getCount() {
            // Has to agree with the cases in getItem and setPrimaryItem; a fifth page needs a new
            // case in both switches and a fifth indicator image.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are one-based: position 2 yields "Tutorial Page 3".
            return "Tutorial Page " + (position + 1);
        }

        /**
         * Last fragment handed to setPrimaryItem; null until the pager first selects a page.
         */
        private Fragment mCurrentFragment;

        public Fragment getCurrentFragment() {
            Log.d("getCurrentFragment","getCurrentFragment");
            return mCurrentFragment;
        }

        /**
         * Mostra solo l'immagine della pagina corrente e memorizza il fragment visualizzato.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {

            // The pager calls this whenever it settles its layout, not just once per swipe, so it
            // simply resets all four images each time; for position 2 only tut_03_img ends up
            // visible and the other three are GONE, which also removes them from the layout.
            switch (position) {
                case 0:
                    tut_01_img.setVisibility(View.VISIBLE);
                    tut_02_img.setVisibility(View.GONE);
                    tut_03_img.setVisibility(View.GONE);
                    tut_04_img.setVisibility(View.GONE);
                    break;
                case 1:
                    tut_01_img.setVisibility(View.GONE);
                    tut_02_img.setVisibility(View.VISIBLE);
                    tut_03_img.setVisibility(View.GONE);
                    tut_04_img.setVisibility(View.GONE);
                    break;
                case 2:
                    tut_01_img.setVisibility(View.GONE);
                    tut_02_img.setVisibility(View.GONE);
                    tut_03_img.setVisibility(View.VISIBLE);
                    tut_04_img.setVisibility(View.GONE);
                    break;
                case 3:
                    tut_01_img.setVisibility(View.GONE);
                    tut_02_img.setVisibility(View.GONE);
                    tut_03_img.setVisibility(View.GONE);
                    tut_04_img.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }

            // Reference comparison only, so repeated calls for the same page leave the stored
            // fragment as it is.
            if (getCurrentFragment() != object)
                mCurrentFragment = ((Fragment) object);
            // The superclass call has to stay, because FragmentPagerAdapter uses it to switch menu
            // visibility and the user-visible hint from the old primary fragment to the new one.
            super.setPrimaryItem(container, position, object);
        }

    }

    //Pagina informativa delle app
    public static class TutorialPage1 extends Fragment{
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflated with attachToRoot false, because the pager adds the returned view to its
            // container itself.
            final View rootView = inflater.inflate(R.layout.activity_tutorial_page1, container, false);

            //Imposta i font della pagina (LibreBaskerville)
            Typeface myTypefaceBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/LibreBaskerville-Bold.ttf");
            // Both faces are loaded from the asset files again each time the view is created; the
            // same pair is loaded in every page.
            Typeface myTypefaceRegular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/LibreBaskerville-Regular.ttf");

            TextView tut_01_a = (TextView) rootView.findViewById(R.id.tut_01_a);
            tut_01_a.setTypeface(myTypefaceBold);
            TextView tut_01_b = (TextView) rootView.findViewById(R.id.tut_01_b);
            tut_01_b.setTypeface(myTypefaceRegular);
            TextView tut_01_c = (TextView) rootView.findViewById(R.id.tut_01_c);
            // The sentence passes through Html.fromHtml, so any markup added to it later is
            // rendered, not shown literally.
            tut_01_c.setText(Html.fromHtml("Questa app funziona insieme ad un dispositivo per la tua auto. Se non lo hai, puoi attivre l'app manualmente quando entri in auto."));
            tut_01_c.setTypeface(myTypefaceRegular);
            // The int overload of setTextSize is read as scaled pixels, so this is 12 sp.
            tut_01_c.setTextSize(12);
            TextView tut_01_d = (TextView) rootView.findViewById(R.id.tut_01_d);
            tut_01_d.setTypeface(myTypefaceBold);
            tut_01_d.setTextSize(18);


            return rootView;
        }
    }

    //Pagina di impostazione di NFC e amministrazione del dispositivo
    public static class TutorialPage2 extends Fragment{

        private ToggleButton enable_nfc;
        private ToggleButton admin;
        private LinearLayout linear_layout_enable_nfc;
        /**
         * Request code that marks a return from the NFC settings screen in onActivityResult; it
         * must differ from Const.RESULT_ENABLE and Const.NOTIFICATION_ACCESS_MOD or the switch
         * there would take the wrong branch.
         */
        private static final int FROM_NFC_SETTINGS = 12;
        private static TutorialPage2 instance;

        @Override
        public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final View rootView = inflater.inflate(R.layout.activity_tutorial_page2, container, false);
            // Stored in a static field every time the view is created, so it points at the latest
            // page 2.
            instance = this;

            enable_nfc = (ToggleButton) rootView.findViewById(R.id.enable_nfc);
            admin = (ToggleButton) rootView.findViewById(R.id.admin_tut);

            // Either direction of the toggle opens system settings; the toggle itself never
            // changes NFC, and its displayed state is corrected from the real adapter state when
            // the result comes back.
            nfc_enable_listener = new CompoundButton.OnCheckedChangeListener(){
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // ACTION_NFC_SETTINGS exists from API 16 (JELLY_BEAN); older releases fall
                    // back to the wireless settings screen, and both go through the same request
                    // code.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    {
                        Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
                        startActivityForResult(intent, FROM_NFC_SETTINGS);
                    }
                    else
                    {
                        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                        startActivityForResult(intent, FROM_NFC_SETTINGS);
                    }

                }
            };

            // Checking while admin is already active does nothing. Checking while it is inactive
            // asks first: Ok requests activation through setAdmin(1), while the cancel button
            // unchecks the toggle, which re-enters this listener with false and so calls
            // setAdmin(0).
            admin_listener = new ToggleButton.OnCheckedChangeListener(){
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    if (checked){
                        Log.i(Helper.getTag(this), "check");
                        if (!MainActivity.isAdminOn()){
                            new AlertDialog.Builder(TutorialPage2.this.getActivity())
                                    .setTitle(Const.AMMINISTRAZIONE_DISPOSITIVO_SETTINGS_TITOLO)
                                    .setMessage(Const.AMMINISTRAZIONE_DISPOSITIVO_SETTINGS_TESTO)
                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            setAdmin(1);
                                        }
                                    })
                                    .setNegativeButton("Cancella", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            admin.setChecked(false);
                                        }
                                    }).show();
                        }
                    }
                    else {
                        Helper.log("d", this, "uncheck");
                        // Any uncheck with the listener attached reaches here, including the ones
                        // triggered by failed activation or missing notification access below.
                        setAdmin(0);
                    }
                }
            };

            // Shown by onResume only when the device reports the NFC system feature.
            linear_layout_enable_nfc = (LinearLayout) rootView.findViewById(R.id.linear_layout_enable_nfc);

            Typeface myTypefaceBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/LibreBaskerville-Bold.ttf");
            Typeface myTypefaceRegular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/LibreBaskerville-Regular.ttf");

            TextView txtview_enable_nfc_1 = (TextView) rootView.findViewById(R.id.txtview_enable_nfc_1);
            txtview_enable_nfc_1.setTypeface(myTypefaceRegular);
            TextView txtview_enable_nfc_2 = (TextView) rootView.findViewById(R.id.txtview_enable_nfc_2);
            txtview_enable_nfc_2.setTypeface(myTypefaceRegular);
            TextView txtview_enable_nfc_4 = (TextView) rootView.findViewById(R.id.txtview_enable_nfc_4);
            txtview_enable_nfc_4.setTypeface(myTypefaceRegular);

            TextView txtview_display_lock_1 = (TextView) rootView.findViewById(R.id.txtview_display_lock_1);
            txtview_display_lock_1.setTypeface(myTypefaceRegular);
            TextView txtview_display_lock_3 = (TextView) rootView.findViewById(R.id.txtview_display_lock_3);
            txtview_display_lock_3.setTypeface(myTypefaceRegular);
            TextView txtview_display_lock_4 = (TextView) rootView.findViewById(R.id.txtview_display_lock_4);
            txtview_display_lock_4.setTypeface(myTypefaceRegular);
            // Eleven scaled pixels, smaller than the other texts on this page.
            txtview_display_lock_4.setTextSize(11);

            return rootView;
        }

        @Override
        public void onActivityResult(final int requestCode, final int resultCode,
                                     final Intent data) {
            // Dispatches on the request code, so each flow started from this fragment (NFC
            // settings, device admin, notification access) is finished here.
            switch (requestCode) {
                case FROM_NFC_SETTINGS:

                    // resultCode is not consulted for NFC; the toggle follows whatever state the
                    // adapter reports after the user comes back.
                    NfcAdapter nfc_adapter = NfcAdapter.getDefaultAdapter(getActivity());
                    if(!nfc_adapter.isEnabled()){
                        // The listener is detached while the state is set, because setChecked
                        // would otherwise fire it and immediately reopen the settings screen; it
                        // is reattached right after.
                        enable_nfc.setOnCheckedChangeListener(null);
                        enable_nfc.setChecked(false);
                        enable_nfc.setOnCheckedChangeListener(nfc_enable_listener);
                    }
                    else{
                        enable_nfc.setOnCheckedChangeListener(null);
                        enable_nfc.setChecked(true);
                        enable_nfc.setOnCheckedChangeListener(nfc_enable_listener);
                    }

                    break;

                // Activation is a two-step flow: a granted device admin request goes straight on
                // to the notification listener settings, and the toggle stays checked only if both
                // steps succeed.
                case Const.RESULT_ENABLE:
                    if (resultCode == Activity.RESULT_OK) {
                        Log.i("DeviceAdminSample", "Admin enabled!");

                        Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                        startActivityForResult(intent, Const.NOTIFICATION_ACCESS_MOD);
                    } else {
                        Log.i(MainActivity.TAG, "Admin enable FAILED!");
                        // Unchecking here keeps the listener attached, so it also fires
                        // setAdmin(0).
                        admin.setChecked(false);
                    }
                    break;
                // Without notification access the admin toggle is unchecked, which through its
                // listener calls setAdmin(0) and removes the admin rights granted in the previous
                // step.
                case Const.NOTIFICATION_ACCESS_MOD:
                    if(!Helper.isAccessNotification(getActivity())){
                        // The Handler is created on the main thread inside onActivityResult, so
                        // the posted uncheck also runs on it, 500 ms later.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Code here will run in UI thread
                                admin.setChecked(false);
                            }
                        }, 500);
                    }

                    break;
                default:
                    break;
            }
        }


        /**
         * Kept as fields so that onActivityResult and onResume can detach them while setting a
         * state in code and then attach them again.
         */
        private CompoundButton.OnCheckedChangeListener nfc_enable_listener;
        private CompoundButton.OnCheckedChangeListener admin_listener;

        @Override
        public void onResume() {
            super.onResume();

            // Runs on every resume, including the return from each settings screen, so both
            // toggles always reflect the system state rather than the last tap.
            if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
                //Visualizza il toggle button NFC
                linear_layout_enable_nfc.setVisibility(View.VISIBLE);

                NfcAdapter nfc_adapter = NfcAdapter.getDefaultAdapter(getActivity());
                if(!nfc_adapter.isEnabled()){
                    enable_nfc.setOnCheckedChangeListener(null);
                    enable_nfc.setChecked(false);
                    enable_nfc.setOnCheckedChangeListener(nfc_enable_listener);
                }
                else{
                    enable_nfc.setOnCheckedChangeListener(null);
                    enable_nfc.setChecked(true);
                    enable_nfc.setOnCheckedChangeListener(nfc_enable_listener);
                }
            }

            // Same detach, set, reattach pattern as for NFC, so syncing the toggle never triggers
            // a new admin request or a removal.
            if(MainActivity.isAdminOn()){
                admin.setOnCheckedChangeListener(null);
                admin.setChecked(true);
                admin.setOnCheckedChangeListener(admin_listener);
            }
            else{
                admin.setOnCheckedChangeListener(null);
                admin.setChecked(false);
                admin.setOnCheckedChangeListener(admin_listener);
            }

        }


        /**
         * With show 1 and admin inactive, launches the system request to add MainActivity's
         * component as device admin, and its answer comes back under Const.RESULT_ENABLE. Every
         * other combination calls removeActiveAdmin with that component.
         */
        public void setAdmin(int show){
            Log.i(Helper.getTag(this), "setAdmin");
            Log.d(Helper.getTag(this), "show: " + show);
            if (!MainActivity.isAdminOn() && show == 1) {
                Log.d(Helper.getTag(this), "attiva");
                Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,
                        MainActivity.instance.component_name);
                intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                        "Per mettere in lock il display è necessario permettere l'amministrazione del dispositivo");


                startActivityForResult(intent, Const.RESULT_ENABLE);
            } else {
                Log.d(Helper.getTag(this), "disattiva");
                MainActivity.instance.device_manager.removeActiveAdmin(MainActivity.instance.component_name);
            }


        }

    }

    //Pagina di preferenze dell'app (SMS, Profili social)
    public static class TutorialPage3 extends Fragment{

        private ToggleButton SMS_auto_response;
        private ToggleButton post_facebook;
        private ToggleButton SMS_auto_res_group_chat;
        private EditText edt_sms_name;
        /**
         * Editor on MainActivity's private preferences, created once per view and reused by the
         * name watcher for every change.
         */
        private SharedPreferences.Editor editor;
        private static TutorialPage3 instance;


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            final View rootView = inflater.inflate(R.layout.activity_tutorial_page3, container, false);

            // Needed before the preference read below, which resolves the key string through this
            // static reference.
            instance = this;

            //Binding toggle button
            SMS_auto_response = (ToggleButton)rootView.findViewById(R.id.SMS_auto_response);
            post_facebook = (ToggleButton)rootView.findViewById(R.id.post_facebook);
            SMS_auto_res_group_chat = (ToggleButton)rootView.findViewById(R.id.SMS_auto_response1);

            // Checking with SMS sending not granted (0) shows a dialog whose text depends on
            // whether the release is API 23 or later. Ok grants sending and enables the name
            // field. The cancel button unchecks the toggle, which re-enters here with false,
            // revokes the grant and dims the field to alpha 0.4. Checking while already granted
            // changes nothing.
            SMS_auto_response_listener = new CompoundButton.OnCheckedChangeListener(){
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // Se non ha acconsentito all'invio di SMS
                        if (MainActivity.isSendSMSGranted() == 0) {
                            String msg;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                                msg = Const.INVIO_SMS_SETTINGS_TESTO_23;
                            } else {
                                msg = Const.INVIO_SMS_SETTINGS_TESTO;
                            }
                            new AlertDialog.Builder(getActivity()).setTitle(Const.INVIO_SMS_SETTINGS_TITOLO).setMessage(
                                    msg).setPositiveButton(
                                    "Ok", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            //Consenti l'invio di SMS al dispositivo
                                            MainActivity.instance.sms_manager.sendSMSGranted(1);

                                            edt_sms_name.setEnabled(true);
                                            edt_sms_name.setAlpha(1);
                                        }
                                    }
                            ).setNegativeButton(
                                    "Cancella", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            SMS_auto_response.setChecked(false);
                                        }
                                    }
                            ).show();
                        }
                    } else {
                        //Non consentire l'invio di SMS al dispositivo
                        MainActivity.instance.sms_manager.sendSMSGranted(0);

                        edt_sms_name.setEnabled(false);
                        edt_sms_name.setAlpha(0.4f);
                    }

                }
            };

            // Same pattern as the SMS toggle: check with grant 0 asks first, Ok stores 1, the
            // cancel button unchecks, and every uncheck stores 0.
            post_facebook_listener = new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // Se non ha acconsentito alla pubblicazione dei post
                        if (MainActivity.isPostFacebookGranted() == 0) {
                            new AlertDialog.Builder(getActivity()).setTitle(
                                    Const.POST_FACEBOOK_SETTINGS_TITOLO)
                                    .setMessage(
                                            Const.POST_FACEBOOK_SETTINGS_TESTO
                                    ).setPositiveButton(
                                    "Ok", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            //Consenti la pubblicazione dei post
                                            MainActivity.instance.fb_manager.postFacebookGranted(1);
                                        }
                                    }
                            ).setNegativeButton(
                                    "Cancella", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            post_facebook.setChecked(false);
                                        }
                                    }
                            ).show();
                        }
                    } else {
                        //Non consentire la pubblicazione dei post
                        MainActivity.instance.fb_manager.postFacebookGranted(0);
                    }
                }
            };

            // No confirmation: each change writes the boolean straight to the chat_di_gruppo
            // preference, which onResume reads back.
            SMS_auto_res_group_chat_listener = new CompoundButton.OnCheckedChangeListener(){
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Helper.writeSharedPref(MainActivity.instance, MainActivity.instance.getString(R.string.chat_di_gruppo), isChecked, Activity.MODE_PRIVATE);
                }
            };


            edt_sms_name = (EditText)rootView.findViewById(R.id.edt_sms_name);

            // Carica dalle shared preferences il nome impostato
            SharedPreferences sharedPref = MainActivity.instance.getPreferences(Activity.MODE_PRIVATE);
            // A null default keeps the field's layout text when no name was ever saved; the text
            // is set before the watcher is attached, so this load does not write the preference
            // back.
            String sms_name = sharedPref.getString(instance.getString(R.string.sms_name), null);
            if (sms_name != null){
                edt_sms_name.setText(sms_name);
            }
            editor = sharedPref.edit();

            // Each edit commits the whole current text synchronously and copies it into
            // MainActivity.instance.sms_name, so onBackPressed sees the name as soon as it is
            // typed; clearing the field stores an empty string and blocks back again while SMS
            // sending is granted.
            edt_sms_name.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Scrittura shared preferences
                    editor.putString(getString(R.string.sms_name), s.toString());
                    editor.commit();

                    // aggiorno sms_name (nome da mandare nell'sms)
                    MainActivity.instance.sms_name = s.toString();
                }
            });

            //Imposta i font della pagina (LibreBaskerville)
            Typeface myTypefaceBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/LibreBaskerville-Bold.ttf");
            Typeface myTypefaceRegular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/LibreBaskerville-Regular.ttf");

            //Font delle parole
            TextView tut_03_a = (TextView) rootView.findViewById(R.id.tut_03_a);
            tut_03_a.setTypeface(myTypefaceBold);

            TextView txtview_SMS_granted = (TextView) rootView.findViewById(R.id.txtview_SMS_granted);
            txtview_SMS_granted.setTypeface(myTypefaceRegular);

            TextView txtview_SMS_granted_1a = (TextView) rootView.findViewById(R.id.txtview_SMS_granted_1a);
            txtview_SMS_granted_1a.setTypeface(myTypefaceRegular);

            TextView txtview_SMS_granted_3a = (TextView) rootView.findViewById(R.id.txtview_SMS_granted_3a);
            txtview_SMS_granted_3a.setTypeface(myTypefaceRegular);

            // This local looks up the same view as the field edt_sms_name and only shadows it, so
            // the font and size apply to the field the watcher is attached to.
            TextView edt_sms_name = (TextView) rootView.findViewById(R.id.edt_sms_name);
            edt_sms_name.setTypeface(myTypefaceRegular);
            edt_sms_name.setTextSize(12);

            TextView txtview_post_facebook_1 = (TextView) rootView.findViewById(R.id.txtview_post_facebook_1);
            txtview_post_facebook_1.setTypeface(myTypefaceRegular);

            TextView txtview_post_facebook_3 = (TextView) rootView.findViewById(R.id.txtview_post_facebook_3);
            txtview_post_facebook_3.setTypeface(myTypefaceRegular);


            return rootView;
        }

        @Override
        public void onResume() {
            super.onResume();

            // On every resume the three toggles are set again from the stored grants and
            // preferences, each passed along with its own listener.
            if(MainActivity.instance.fb_manager.isPostFacebookGranted() == 1){
                Helper.initToggleState(post_facebook, post_facebook_listener, true);
            }
            else{
                Helper.initToggleState(post_facebook, post_facebook_listener, false);
            }

            if(MainActivity.instance.sms_manager.isSendSMSGranted() == 1){
                Helper.initToggleState(SMS_auto_response, SMS_auto_response_listener, true);
                // Only a non-empty stored name replaces the field text; because the watcher is
                // already attached, that setText commits the same value again.
                String sms_name = Helper.readSharedPref(MainActivity.instance, instance.getString(R.string.sms_name), "", Activity.MODE_PRIVATE);
                if (!sms_name.equals("")){
                    edt_sms_name.setText(sms_name);
                }
                // The name field is editable only while SMS sending is granted, and is dimmed to
                // alpha 0.4 otherwise, matching what the SMS listener does on toggle.
                edt_sms_name.setEnabled(true);
                edt_sms_name.setAlpha(1);
            }
            else{
                Helper.initToggleState(SMS_auto_response, SMS_auto_response_listener, false);
                edt_sms_name.setEnabled(false);
                edt_sms_name.setAlpha(0.4f);
            }

            if(Helper.readSharedPref(MainActivity.instance, MainActivity.instance.getString(R.string.chat_di_gruppo), false, Activity.MODE_PRIVATE)){
                Helper.initToggleState(SMS_auto_res_group_chat, SMS_auto_res_group_chat_listener, true);
            }
            else{
                Helper.initToggleState(SMS_auto_res_group_chat, SMS_auto_res_group_chat_listener, false);
            }


        }


        private CompoundButton.OnCheckedChangeListener SMS_auto_response_listener;
        private CompoundButton.OnCheckedChangeListener post_facebook_listener;
        private CompoundButton.OnCheckedChangeListener SMS_auto_res_group_chat_listener;

        static FrameLayout frame_layout_03;


    }

    //Pagina finale del tutorial con la richiesta del dispositivo
    public static class TutorialPage4 extends Fragment{
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View rootView = inflater.inflate(R.layout.activity_tutorial_page4, container, false);


            // Stats are sent on every tap, and then the activity's own onBackPressed decides
            // whether the tutorial actually closes, so a tap with no name saved and SMS granted
            // sends stats but only shows the name dialog.
            rootView.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    //Invio le statistiche
                    Analytics.getInstance(getContext()).sendSettingsStats();

                    getActivity().onBackPressed();
                }
            });

            //Imposta i font della pagina (LibreBaskerville)
            Typeface myTypefaceBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/LibreBaskerville-Bold.ttf");
            Typeface myTypefaceRegular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/LibreBaskerville-Regular.ttf");

            TextView tut_04_aa = (TextView) rootView.findViewById(R.id.tut_04_aa);
            tut_04_aa.setTypeface(myTypefaceBold);
            TextView tut_04_ab = (TextView) rootView.findViewById(R.id.tut_04_ab);
            tut_04_ab.setTypeface(myTypefaceBold);
            TextView tut_04_ba = (TextView) rootView.findViewById(R.id.tut_04_ba);
            tut_04_ba.setTypeface(myTypefaceRegular);
            TextView tut_04_bb = (TextView) rootView.findViewById(R.id.tut_04_bb);
            tut_04_bb.setTypeface(myTypefaceRegular);
            TextView tut_04_c = (TextView) rootView.findViewById(R.id.tut_04_c);
            tut_04_c.setTypeface(myTypefaceRegular);
            TextView tut_04_d = (TextView) rootView.findViewById(R.id.tut_04_d);
            tut_04_d.setTypeface(myTypefaceRegular);
            tut_04_d.setText(Html.fromHtml("SantinoSafetySystem può ridurre le distrazioni alla guida ma non dimenticare che la sicurezza sulla strada dipende da te, dalla tua attenzione e dalla tua prudenza."));
            // Disclaimer shown at 10 sp, the smallest text in the tutorial.
            tut_04_d.setTextSize(10);
            TextView tut_04_e = (TextView) rootView.findViewById(R.id.tut_04_e);
            tut_04_e.setTypeface(myTypefaceRegular);
            // Tapping this text opens the device request web page through an ACTION_VIEW intent,
            // which leaves the choice of browser to the system.
            tut_04_e.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    String url = "https://device-request.example/richiestadispositivo/?app";

                    Intent i = new Intent(Intent.ACTION_VIEW);

                    i.setData(Uri.parse(url));

                    startActivity(i);
                }
            });

            return rootView;
        }
    }
}
