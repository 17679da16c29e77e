/*
 * Runs a portrait sign-up screen: it styles the form's views, wraps each input in a FormElement
 * stored in array_fields under the key it is posted with, and handles taps in one onClick. Sending
 * runs as a fixed chain. validateForm checks the required elements, then sendFormByPost posts only
 * the e-mail to a verify endpoint. When that reply is the text false, verifyResponseHandler posts
 * every field built by setParamsToSend, and responseHandler turns the JSON reply into a message.
 * Results reach the user through alertFormRequestResponse, whose flag 1 closes the screen once the
 * dialog is dismissed. onCreate must load the typefaces and fill array_fields before anything
 * reads them.
 */
package it.pellatec.santinosafetysystem.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.ArrayMap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import it.pellatec.santinosafetysystem.R;
import it.pellatec.santinosafetysystem.utils.Const;
import it.pellatec.santinosafetysystem.utils.FormElement;
import it.pellatec.santinosafetysystem.utils.Helper;

import java.util.Map;

import org.json.JSONObject;

/**
 * Acts as its own click listener. The keyboard area, the send button, the close link and the two
 * consent texts all route to the single onClick below, which tells them apart by comparing view
 * references.
 */
public class Form extends AppCompatActivity implements View.OnClickListener {

    /**
     * Set in onCreate to the simple class name and used as the log tag. Being static, it is shared
     * by every instance of the screen.
     */
    public static String TAG;
    /**
     * Points at the most recently created instance, because onCreate overwrites it on each
     * creation.
     */
    public static Form instance;

    /**
     * These keys name the request parameters. setFormFields also uses them as the keys of
     * array_fields, so renaming one changes both the lookup key and the posted parameter name.
     */
    public static String FORM_FIELD_NOME = "safetyusernome";
    public static String FORM_FIELD_COGNOME = "safetyusercogn";
    public static String FORM_FIELD_CELL = "safetyusercell";
    public static String FORM_FIELD_MAIL = "safetyusermail";
    public static String FORM_FIELD_INDIRIZZO = "safetyuserind";
    public static String FORM_FIELD_CITTA = "safetyusercitta";
    public static String FORM_FIELD_CAP = "safetyusercap";

    /**
     * Keys for the two consent checkboxes, the customer radio choice and the hidden test element,
     * posted alongside the text fields.
     */
    public static String FORM_FIELD_PRIVACY = "safetyuserpriv";
    public static String FORM_FIELD_PROFILAZIONE = "safetyusermerc";
    public static String FORM_FIELD_CLIENTE = "safetyusercliente";
    public static String FORM_FIELD_USERTEST = "safetyusertest";

    /**
     * Loaded once by initFont. The styling in setStaticTextViews, setEditTextField and setButtons
     * reads these, so initFont has to run first.
     */
    private Typeface myTypefaceRegular;
    private Typeface myTypefaceItalic;

    private RelativeLayout relative_layout_form;
    private View root_layout;
    private TextView form_user_client;
    private RadioButton radiobtn_user_client_yes;
    private RadioButton radiobtn_user_client_no;
    private TextView txt_user_client_yes;
    private TextView txt_user_client_no;

    /**
     * Built with no view and initial value 0. It sits in array_fields only so that it goes through
     * validation and is posted like the visible fields.
     */
    private FormElement<?, Integer> mobile; //	hidden element
    private FormElement<CheckBox, Integer> chk_privacy;
    private FormElement<CheckBox, Integer> chk_trattamento_dati;
    /**
     * Stores the customer answer. It starts at 2 and becomes 1 or 0 only when one of the two radio
     * buttons is tapped, so the value shows whether either was chosen.
     */
    private FormElement<RadioGroup, Integer> radiogroup_user_client_hdn;

    private TextView form_trattamento_dati_text;
    private TextView form_privacy_text;
    private Button btn_invia;
    private TextView back;

    private FormElement<EditText, String> edit_nome;
    private FormElement<EditText, String> edit_cognome;
    private FormElement<EditText, String> edit_email;
    private FormElement<EditText, String> edit_address;
    private FormElement<EditText, String> edit_city;
    private FormElement<EditText, String> edit_cap;
    private FormElement<EditText, String> edit_phone;

    /**
     * Holds every FormElement keyed by its parameter name and is the only source for validateForm
     * and setParamsToSend. Android's ArrayMap orders entries by key hash rather than insertion, so
     * both loops visit fields in that order.
     */
    private ArrayMap<String, FormElement<?, ?>> array_fields;

    /**
     * Creation order matters. The layout must be set before any findViewById, the fonts loaded
     * before styling, and setFormFields run before the send button can be tapped.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_form);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Helper.hideActionBar(this);

        // Assigning TAG here rather than in its declaration means log calls made before the first
        // onCreate would see null.
        TAG = this.getClass().getSimpleName();
        instance = this;

        initFont();
        setStaticTextViews();

        setFormFields();

        setButtons();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Called on every resume, not just at creation, so the status bar is hidden again whenever
        // the screen returns to the foreground.
        Helper.hideStatusBar(this);
    }

    /**
     * Used both by the close link and by a success dialog with flag 1 to leave the screen.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {

        // Taps on the form background or its grandparent view drop focus from the keyboard. Both
        // views are registered in setButtons only when relative_layout_form exists.
        if (v == relative_layout_form || v == root_layout) {
            // rimuovi la tastiera
            InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Uses the tapped view's window token, which works because the background views share
            // the window of the focused EditText.
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }

        else if (v == btn_invia) {
            // An empty map means every required element passed, and only then is the network chain
            // started.
            ArrayMap<String, String> errors = validateForm();
            if (!errors.isEmpty()) {
                String alert_error_msg = "";
                // Builds one line per failed field. For example, a missing name and a bad e-mail
                // give "Nome - Non compilato\nE-mail - Non compilato o non corretto\n", in
                // ArrayMap order.
                for (Map.Entry<String, String> entry : errors.entrySet()) {
                    String key = entry.getKey();
                    String error_msg = entry.getValue();

                    alert_error_msg += key + " - " + error_msg + "\n";
                }
                // Flag 0 keeps the user on the form after the dialog closes, so the fields can be
                // corrected.
                alertFormRequestResponse("Errore di compilazione", alert_error_msg, 0);
            }
            else {
                sendFormByPost();
            }
        }

        else if (v == back) {
            onBackPressed();
        }

        else if (v == form_privacy_text) {
            // The privacy text is set in code into the inflated layout's textmsg view. Only the br
            // tags create line breaks, because Html.fromHtml treats the embedded newline as plain
            // whitespace.
            final View view = LayoutInflater.from(this).inflate(R.layout.layout_privacy, null);
            TextView textview = (TextView) view.findViewById(R.id.textmsg);
            textview.setText(Html.fromHtml("<html>In applicazione della normativa sulla "+""+
                    "\"privacy\" (D. Lgs. 196/2003) La informiamo sull’uso dei dati personali che " +
                    "Assiflora S.p.A. (di seguito “Società”) si troverà a raccogliere per consentire " +
                    "l’invio del dispositivo tecnologico “Santino Safety System”. " +
                    "In base alla normativa sopra richiamata, i dati raccolti saranno trattati sulla base dei principi di correttezza, liceità, trasparenza e " +
                    "nel rispetto dei Suoi diritti. "+"<br>"+"<br>"+"" +
                    "<strong><i>1. Trattamento dei dati personali</i></strong> <br>" +
                    "I dati personali sono utilizzati dalla Società per consentire l’invio del dispositivo tecnologico “Santino Safety System” da Lei richiesto mediate l’accesso al sito web della Società o all’applicazione Santino Safety System presente sullo store Google Play e la compilazione del form di richiesta." +
                    " <br><br>Il servizio di invio del dispositivo tecnologico “Santino Safety System” prevede l’acquisizione di dati senza i quali non potremmo fornirLe il servizio. "+"<br><br>"+"" +
                    "<strong><i>2. Modalità di uso dei dati personali</i></strong> <br>" +
                    "Il trattamento dei Suoi dati personali comprende le operazioni di raccolta, registrazione, organizzazione, conservazione, consultazione, elaborazione, compresi modifica, selezione, estrazione, raffronto, " +
                    "utilizzo, interconnessione, blocco, comunicazione, cancellazione, distruzione di dati. Ogni operazione di trattamento è effettuata in modo da garantire la sicurezza e la protezione, comprese accessibilità, confidenzialità, integrità, tutela e riservatezza dei dati personali, in ottemperanza alle vigenti " +
                    "normative. I Suoi dati personali non sono soggetti a diffusione.I Suoi dati personali sono utilizzati con modalità e procedure strettamente necessarie per fornirLe il servizio da Lei richiesto. \n" +
                    "All'interno della Società, i dati sono trattati, nell'ambito delle rispettive funzioni e in conformità alle istruzioni ricevute, da persone nominate responsabili e da dipendenti e collaboratori incaricati, per le sole finalità indicate nella presente informativa." +
                    "La informiamo che i Suoi dati personali saranno utilizzati da società di servizi informatici e telematici o di archiviazione; nonché società di servizi postali indicate nel plico postale." +
                    "I Suoi dati personali sono trattati con modalità e procedure anche informatiche e telematiche, " +
                    "strettamente necessarie per fornire il servizio richiesto, nonché per la comunicazione ai soggetti indicati sopra anche mediante l'uso di dispositivi automatici di chiamata, di telefax, comunicazioni elettroniche o via web." +
                    " I Suoi dati personali non verranno diffusi."+"<br><br>"+ "<strong><i>3. Diritti dell'Interessato</i></strong> <br>" +
                    "Lei ha il diritto, in ogni momento, di esercitare i diritti di accesso, correzione, aggiornamento e opposizione previsti dall’art. 7 del D. Lgs. 196/2003 nei confronti del Titolare del trattamento." +
                    "Per l'esercizio dei Suoi diritti può scrivere a: Assiflora S.p.A. (Titolare del Trattamento), via Esempio n. 1  - 00000 Esempiopoli, indirizzando la Sua richiesta al Responsabile pro tempore ex art 7 del D.lgs 196/03." +
                    "La informiamo, infine, che i responsabili pro-tempore, per Assiflora S.p.A. sono disponibili sul sito www.assiflora.example</html>"));
            // The neutral button's listener is empty. AlertDialog dismisses itself after a button
            // tap anyway, so Chiudi just closes the dialog.
            AlertDialog alert = new AlertDialog.Builder(this)
                    .setTitle("Informativa Privacy")
                    .setView(view)
                    .setNeutralButton("Chiudi", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
        }

        else if (v == form_trattamento_dati_text) {
            // Same pattern as the privacy dialog, but with a separate layout and a longer text
            // that adds the section on commercial use of data.
            final View view_com = LayoutInflater.from(this).inflate(R.layout.layout_privacy_commerciale, null);
            TextView textview_com = (TextView) view_com.findViewById(R.id.textmsg);
            textview_com.setText(Html.fromHtml("<html>In applicazione della normativa sulla "+""+
                    "\"privacy\" (D. Lgs. 196/2003) La informiamo sull’uso dei dati personali che " +
                    "Assiflora S.p.A. (di seguito “Società”) si troverà a raccogliere per consentire " +
                    "l’invio del dispositivo tecnologico “Santino Safety System”. " +
                    "In base alla normativa sopra richiamata, i dati raccolti saranno trattati sulla base dei principi di correttezza, liceità, trasparenza e " +
                    "nel rispetto dei Suoi diritti. "+"<br>"+"<br>"+"" +
                    "<strong><i>1. Trattamento dei dati personali</i></strong> <br>" +
                    "I dati personali sono utilizzati dalla Società per consentire l’invio del dispositivo tecnologico “Santino Safety System” da Lei richiesto mediate l’accesso al sito web della Società o all’applicazione Santino Safety System presente sullo store Google Play e la compilazione del form di richiesta." +
                    " Il servizio di invio del dispositivo tecnologico “Santino Safety System” prevede l’acquisizione di dati senza i quali non potremmo fornirLe il servizio. "+"<br><br>"+"" +
                    "<strong><i>2. Trattamento dei dati personali per ricerche di mercato e/o finalità promozionali</i></strong> <br>" +
                    "Il trattamento dei Suoi dati personali può anche essere diretto all'espletamento da parte della Società delle finalità" +
                    " di informazione e promozione commerciale di prodotti assicurativi/previdenziali/finanziari della Società stessa, nonché allo" +
                    " svolgimento di ricerche di mercato e di indagini sulla qualità dei servizi. Precisiamo che il Suo consenso in" +
                    " relazione al trattamento dei Suoi dati personali per le finalità di cui al presente punto è facoltativo ovvero" +
                    " preclude la possibilità di svolgere attività di promozione e informazione commerciale di prodotti" +
                    " assicurativi/previdenziali/finanziari, nonché ricerche di mercato e indagini sulla qualità dei servizi, nei confronti" +
                    " dell'Interessato. <br><br>"+"" +
                    "<strong><i>3. Modalità di uso dei dati personali</i></strong> <br>" +
                    "Il trattamento dei Suoi dati personali comprende le operazioni di raccolta, registrazione, organizzazione," +
                    " conservazione, consultazione, elaborazione, compresi modifica, selezione, estrazione, raffronto," +
                    " utilizzo, interconnessione, blocco, comunicazione, cancellazione, distruzione di dati. Ogni" +
                    " operazione di trattamento è effettuata in modo da garantire la sicurezza e la" +
                    " protezione, comprese accessibilità, confidenzialità, integrità, tutela e riservatezza dei dati personali, in " +
                    "ottemperanza alle vigenti normative. I Suoi dati personali non sono soggetti a diffusione.I Suoi " +
                    "dati personali sono utilizzati con modalità e" +
                    " procedure strettamente necessarie per fornirLe il" +
                    " servizio da Lei richiesto. \n" +
                    "All'interno della Società, i " +
                    "dati sono trattati, nell'ambito delle rispettive funzioni e " +
                    "in conformità alle istruzioni ricevute, da persone nominate responsabili e da" +
                    " dipendenti e collaboratori incaricati, per le sole finalità indicate nella presente informativa." +
                    "La informiamo che i" +
                    " Suoi dati personali saranno utilizzati da soggetti facenti parte della" +
                    " nostra catena distributiva quali agenti, subagenti, mediatori di assicurazione e riassicurazione, produttori" +
                    " ed altri canali di acquisizione di contratti di assicurazione, societ" +
                    "à di servizi informatici e telematici o di archiviazione;" +
                    " nonché società di servizi postali indicate nel plico postale, società di revisione e di consulenza. I Suoi " +
                    "dati personali sono trattati con modalità e" +
                    " procedure anche informatiche e telematiche, strettamente necessarie " +
                    "per fornire il servizio richiesto, nonché per la comunicazione ai soggetti indicati sopra anche" +
                    " mediante l'uso di dispositivi automatici di chiamata, di telefax, comunicazioni elettroniche o via web. I Suoi" +
                    " dati personali non verranno diffusi."+"<br><br>"+ "" +
                    "<strong><i>4. Diritti dell'Interessato</i></strong> <br>Lei ha il diritto, in ogni momento, di esercitare" +
                    " i diritti di accesso, correzione, aggiornamento e opposizione previsti dall’art. 7 del D. Lgs. 196/2003" +
                    " nei confronti del Titolare del trattamento. Per l'esercizio dei Suoi diritti può scrivere a:" +
                    " Assiflora S.p.A. (Titolare del Trattamento)," +
                    " via Esempio n. 1 - 00000 Esempiopoli, indirizzando la Sua richiesta al Responsabile pro tempore ex art 7 del D.lgs 196/03." +
                    " La informiamo, infine, che i responsabili pro-tempore, per Assiflora S.p.A. sono disponibili sul" +
                    " sito www.assiflora.example</html>"));
            // Like the first dialog, this one is dismissed by its empty Chiudi listener and has no
            // effect on form state.
            AlertDialog alert_com = new AlertDialog.Builder(this)
                    .setTitle("Informativa Privacy Commerciale")
                    .setView(view_com)
                    .setNeutralButton("Chiudi", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
        }

    }

    /**
     * Creates both typefaces from font files in the app assets. A missing file makes
     * createFromAsset throw, which fails onCreate.
     */
    private void initFont() {
        myTypefaceRegular = Typeface.createFromAsset(getAssets(),"fonts/LibreBaskerville-Regular.ttf");
        myTypefaceItalic = Typeface.createFromAsset(getAssets(),"fonts/LibreBaskerville-Italic.ttf");
    }

    /**
     * Each title view is null-checked, so a layout without one of these ids is simply skipped.
     * Text sizes are in sp, the default unit of setTextSize(float).
     */
    private void setStaticTextViews() {
        TextView form_title_1 = (TextView) findViewById(R.id.form_title_1);
        TextView form_title_3 = (TextView) findViewById(R.id.form_title_3);
        TextView form_title_4 = (TextView) findViewById(R.id.form_title_4);

        if (form_title_1 != null) {
            form_title_1.setTypeface(myTypefaceRegular);
            form_title_1.setTextSize(12.0f);
        }

        if (form_title_3 != null) {
            form_title_3.setTypeface(myTypefaceRegular);
            form_title_3.setTextSize(12.0f);
        }

        if (form_title_4 != null) {
            form_title_4.setTypeface(myTypefaceRegular);
            form_title_4.setTextSize(7.0f);
        }
    }

    /**
     * Collects one message per required element whose hasRequiredValue returns false. Optional
     * elements, such as the marketing checkbox, are never reported.
     */
    private ArrayMap<String, String> validateForm() {
        ArrayMap<String, String> errors = new ArrayMap<String, String>();
        for(Map.Entry<String, FormElement<?, ?>> elem : array_fields.entrySet()) {
            FormElement<?, ?> field = elem.getValue();
            // The result map is keyed by the display label, so two elements with the same label
            // would share one entry. The labels set in setFormFields are all distinct.
            if (field.required && !field.hasRequiredValue()) {
                // E-mail elements get a wider message because their check may also fail on format,
                // not just on emptiness.
                if (!field.is_email)
                    errors.put(field.label, "Non compilato");
                else
                    errors.put(field.label, "Non compilato o non corretto");
            }
        }
        return errors;
    }

    /**
     * First step of the send chain. It asks the server about the e-mail only, and the full form is
     * posted later from verifyResponseHandler.
     */
    private void sendFormByPost() {
        Log.i(TAG, "sendFormByPost");


        Log.i(TAG, "sendFormByPost - FORM_FIELD_MAIL: " + FORM_FIELD_MAIL);
        Log.i(TAG, "sendFormByPost - value: " + edit_email.getValue());

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();

        // The verify request carries a single parameter, named by FORM_FIELD_MAIL, with the
        // current e-mail value.
        params.put(Form.FORM_FIELD_MAIL, edit_email.getValue());

        // AsyncHttpClient runs the request off the main thread and delivers these callbacks back
        // to it, so they can show dialogs directly. Any HTTP or network failure ends in the
        // generic server-error dialog.
        client.post("https://www.assiflora.example/api/jsonws/assiflora-safety-ws-portlet.safetyusers/verify-safetyusers-rest", params, new TextHttpResponseHandler(){

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                // The plain-text body decides the next step. The throwable argument is null
                // because this is the success path.
                verifyResponseHandler(statusCode, headers, null, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
                alertFormRequestResponse("Errore invio richiesta", "Errore server, attendere qualche minuto e riprovare", 0);
            }
            });
    }



    /**
     * Copies every element in array_fields, including the hidden test element and both checkboxes,
     * into request parameters under their map keys. Values are passed as getValue returns them,
     * either String or Integer.
     */
    private RequestParams setParamsToSend() {
        RequestParams params = new RequestParams();

        for(Map.Entry<String, FormElement<?, ?>> entry : array_fields.entrySet()) {
            String key = entry.getKey();
            FormElement<?, ?> value = entry.getValue();

            params.put(key, value.getValue());
            Log.d(TAG, "setParamsToSend - key: " + key + ", value: " + value.getValue());
        }

        Log.d(TAG, "setParamsToSend - params: " + params);
        return params;
    }

    /**
     * Branches on the exact body text from the verify call. "false" starts the registration post,
     * and "true" reports that a request was already sent. Any other text, such as "False" or JSON,
     * matches neither branch, so no dialog appears.
     */
    private void verifyResponseHandler(int statusCode, Header[] headers, Throwable throwable, String response) {
        Log.d(TAG, "verifyResponseHandler - response:" + response);

        if (response.equals("false")){
            AsyncHttpClient client = new AsyncHttpClient();
            // The full parameter set is built only now, after validation and the e-mail check, so
            // it reflects the field values at the time of the second request.
            RequestParams params = setParamsToSend();


            // JsonHttpResponseHandler parses the reply. A JSON object goes to onSuccess or the
            // JSONObject onFailure, and both hand status and body to responseHandler.
            client.post("https://www.assiflora.example/api/jsonws/assiflora-safety-ws-portlet.safetyusers/add-safetyuser-rest", params, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Log.d(TAG, "onSuccess");
                    responseHandler(statusCode, headers, null, response);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    Log.d(TAG, "onFailure");
                    // On failure the status code is normally not the one responseHandler accepts,
                    // so this path usually shows the server-error dialog.
                    responseHandler(statusCode, headers, throwable, errorResponse);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // A body that is not JSON, such as an error page, arrives here.
                    alertFormRequestResponse("Errore invio richiesta", "Errore server, attendere qualche minuto e riprovare", 0);
                }
            });
        }
        else if (response.equals("true")){
            // Flag 0 leaves the form open after this message.
            alertFormRequestResponse("Errore invio richiesta", "Invio non riuscito, richiesta già inviata ", 0);

        }
    }

    /**
     * Only the status code compared with Const.HTTP_OK counts as success. With that status, an
     * empty JSON object means rejection and any object with at least one key means the request was
     * accepted.
     */
    private void responseHandler(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
        Log.d(TAG, "responseHandler - statusCode: " + statusCode);

        if (statusCode == Const.HTTP_OK) {
            Log.d(TAG, "responseHandler - response: " + response);

            // length() counts the keys of the object. For example, a reply of {} gives 0 and the
            // fill-in error, while a reply with one key gives 1 and the confirmation.
            if (response.length() == 0) {
                alertFormRequestResponse("Errore invio richiesta", "Invio non riuscito, ricontrollare che i campi obbligatori siano correttamente compilati e riprovare", 0);
            } else {
                // Flag 1 is the only case that closes the form, once the user dismisses this
                // confirmation.
                alertFormRequestResponse("Invio richiesta", "La tua richiesta è stata inviata. Riceverai una mail per confermare l'indirizzo di spedizione.", 1);
            }
        } else {
            alertFormRequestResponse("Errore invio richiesta", "Errore server, attendere qualche minuto e riprovare", 0);
        }
    }



    /**
     * Shows a titled message with one Chiudi button. The flag is read when that button is tapped:
     * 1 calls onBackPressed to leave the screen, and any other value only dismisses the dialog.
     */
    private void alertFormRequestResponse(String titolo, String msg, int flag){
        AlertDialog alert = new AlertDialog.Builder(this)
                .setTitle(titolo)
                .setMessage(msg)
                .setNeutralButton("Chiudi", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences sharedPref = Form.this.getPreferences(Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();

                        if (flag == 1) {
                            // torna indietro
                            onBackPressed();
                        }
                    }
                })
                .show();
    }


    /**
     * Each FormElement is built from its view, its parameter key, the label used in error
     * messages, an e-mail flag, a required flag and an initial value. The same key is then used
     * for array_fields, so it must match the second constructor argument.
     */
    private void setFormFields() {
        array_fields = new ArrayMap<>();

        // NOME
        edit_nome = new FormElement<>((EditText) findViewById(R.id.edit_nome), FORM_FIELD_NOME, "Nome", /*not an email*/ false, /*this field is required*/ true, "");
        // Styling goes through the element's elem field, which holds the EditText looked up above.
        setEditTextField(edit_nome.elem);
        array_fields.put(FORM_FIELD_NOME, edit_nome);


        // COGNOME
        edit_cognome = new FormElement<>((EditText) findViewById(R.id.edit_cognome), FORM_FIELD_COGNOME, "Cognome", /*not an email*/ false, /*this field is required*/ true, "");
        setEditTextField(edit_cognome.elem);
        array_fields.put(FORM_FIELD_COGNOME, edit_cognome);

        // E-MAIL
        edit_email = new FormElement<>((EditText) findViewById(R.id.edit_email), FORM_FIELD_MAIL, "E-mail", /*is an email*/ true, /*this field is required*/ true, "");
        setEditTextField(edit_email.elem);
        array_fields.put(FORM_FIELD_MAIL, edit_email);

        // INDIRIZZO
        edit_address = new FormElement<>((EditText) findViewById(R.id.edit_address), FORM_FIELD_INDIRIZZO, "Indirizzo", /*not an email*/ false, /*this field is required*/ true, "");
        setEditTextField(edit_address.elem);
        array_fields.put(FORM_FIELD_INDIRIZZO, edit_address);

        // CITTA'
        edit_city = new FormElement<>((EditText) findViewById(R.id.edit_city), FORM_FIELD_CITTA, "Città", /*not an email*/ false, /*this field is required*/ true, "");
        setEditTextField(edit_city.elem);
        array_fields.put(FORM_FIELD_CITTA, edit_city);

        // CAP
        edit_cap = new FormElement<>((EditText) findViewById(R.id.edit_cap), FORM_FIELD_CAP, "CAP", /*not an email*/ false, /*this field is required*/ true, "");
        setEditTextField(edit_cap.elem);
        array_fields.put(FORM_FIELD_CAP, edit_cap);

        // CELLULARE
        edit_phone = new FormElement<>((EditText) findViewById(R.id.edit_phone), FORM_FIELD_CELL, "Cellulare", /*not an email*/ false, /*this field is required*/ true, "");
        setEditTextField(edit_phone.elem);
        array_fields.put(FORM_FIELD_CELL, edit_phone);


        // PRIVACY POLICY
        chk_privacy = new FormElement<>((CheckBox) findViewById(R.id.chk_privacy), FORM_FIELD_PRIVACY, "Informativa Privacy", /*not an email*/ false, /*this field is required*/ true, 0);
        array_fields.put(FORM_FIELD_PRIVACY, chk_privacy);

        // TRATTAMENTO SUI DATI PERSONALI
        chk_trattamento_dati = new FormElement<>((CheckBox) findViewById(R.id.chk_trattamento_dati), FORM_FIELD_PROFILAZIONE, "Trattamento dati personali", /*not an email*/ false, /*this field is NOT required*/ false, 0);
        array_fields.put(FORM_FIELD_PROFILAZIONE, chk_trattamento_dati);

        // GIA CLIENTE
        radiogroup_user_client_hdn = new FormElement<>((RadioGroup) findViewById(R.id.radiogroup_user_client_hdn), FORM_FIELD_CLIENTE, "Sei già cliente Assiflora", /*not an email*/ false, /*this field is required*/ true, 2);
        array_fields.put(FORM_FIELD_CLIENTE, radiogroup_user_client_hdn);

        // TEST USER (hidden)
        mobile = new FormElement<>(null /* fields has no real view */, FORM_FIELD_USERTEST, "", /*not an email*/ false, /*this field is required*/ true, 0);
        array_fields.put(FORM_FIELD_USERTEST, mobile);
    }

    /**
     * Applies the italic face, an 11 sp size and a hint color taken from resources to every text
     * input, so all inputs share one look.
     */
    private void setEditTextField(EditText edt_text) {
        edt_text.setTypeface(myTypefaceItalic);
        edt_text.setTextSize(11.0f);
        edt_text.setHintTextColor(Helper.colorFromResources(this, R.color.edt_txt_color));
    }

    /**
     * Besides the buttons, this looks up and styles the consent texts, the customer question and
     * the radio buttons, and registers the click targets that onClick recognises.
     */
    private void setButtons() {
        relative_layout_form = (RelativeLayout) findViewById(R.id.relative_layout_form);
        if (relative_layout_form != null) {
            relative_layout_form.setOnClickListener(this);
            // Takes the grandparent of the form layout as the outer background, so taps outside
            // the inner layout also hide the keyboard.
            root_layout = (View) relative_layout_form.getParent().getParent();
            root_layout.setOnClickListener(this);
        }

        form_trattamento_dati_text = (TextView) findViewById(R.id.form_trattamento_dati_text);
        if(form_trattamento_dati_text != null){
            form_trattamento_dati_text.setTypeface(myTypefaceRegular);
            form_trattamento_dati_text.setText(Html.fromHtml("Quale utilizzatore del SantinoSafetySystem, desidero ricevere da Assiflora S.p.A. le offerte e promozioni a me dedicate."));
            form_trattamento_dati_text.setTextSize(8);
            // Registering this text opens the commercial privacy dialog from onClick.
            form_trattamento_dati_text.setOnClickListener(this);
        }

        form_privacy_text = (TextView) findViewById(R.id.form_privacy_text);
        if (form_privacy_text != null) {
            form_privacy_text.setTypeface(myTypefaceRegular);
            // The link text comes from Const.TESTO_CHK_PRIVACY and is rendered as HTML. Tapping it
            // opens the privacy dialog.
            form_privacy_text.setText(Html.fromHtml(Const.TESTO_CHK_PRIVACY));
            form_privacy_text.setTextSize(8);
            form_privacy_text.setOnClickListener(this);
        }

        form_user_client = (TextView) findViewById(R.id.form_user_client);
        if (form_user_client != null) {
            form_user_client.setTypeface(myTypefaceRegular);
            form_user_client.setText(Html.fromHtml("Sono già cliente Assiflora"));
            form_user_client.setTextSize(8);
            // This view is registered with the activity, but onClick has no branch for it, so a
            // tap on it does nothing.
            form_user_client.setOnClickListener(this);
        }

        radiobtn_user_client_yes = (RadioButton) findViewById(R.id.radiobtn_user_client_yes);
        if(radiobtn_user_client_yes != null) {
            radiobtn_user_client_yes.setTypeface(myTypefaceRegular);
            radiobtn_user_client_yes.setTextSize(8);
            radiobtn_user_client_yes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Writes 1 into the hidden group's element directly, not through the group's
                    // checked state, so the posted customer value comes from these two listeners.
                    radiogroup_user_client_hdn.setValue(1);
                }
            });
        }

        radiobtn_user_client_no = (RadioButton) findViewById(R.id.radiobtn_user_client_no);
        if(radiobtn_user_client_no != null) {
            radiobtn_user_client_no.setTypeface(myTypefaceRegular);
            radiobtn_user_client_no.setTextSize(8);
            radiobtn_user_client_no.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Writes 0 for the "no" answer. Until one of the buttons is tapped, the
                    // element keeps its initial value of 2.
                    radiogroup_user_client_hdn.setValue(0);
                }
            });
        }

        back = (TextView) findViewById(R.id.back);
        // Adds the underline paint flag to the close link's existing flags, and the u markup set
        // below underlines it too.
        back.setPaintFlags(back.getPaintFlags() |   Paint.UNDERLINE_TEXT_FLAG);
        if(back != null) {
            back.setTypeface(myTypefaceRegular);
            back.setText(Html.fromHtml("<u>Chiudi</u>"));
            back.setOnClickListener(this);
        }

        // The send button starts the validate, verify and register chain through onClick.
        btn_invia = (Button) findViewById(R.id.btn_invia);
        if (btn_invia != null) {
            btn_invia.setOnClickListener(this);
        }

    }
}
