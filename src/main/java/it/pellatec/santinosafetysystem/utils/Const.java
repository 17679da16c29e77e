/*
 * Holds the app's shared constants: Italian dialog titles and texts for permission and settings
 * prompts, the automatic SMS reply, request codes, HTTP status codes, form endpoints, and the HTML
 * privacy notices shown with the request form. Every value is a static final field that other
 * classes read directly; the singleton at the bottom carries no state. Texts come in TITOLO/TESTO
 * pairs, the title and the body of the same dialog.
 */
package it.pellatec.santinosafetysystem.utils;

public class Const {
    /**
     * Body asking the user to grant the app notification access by turning the option on in the
     * device settings; pairs with ACCESSO_NOTIFICHE_TITOLO.
     */
    public static final String ACCESSO_NOTIFICHE_TESTO = "È necessario autorizzare l'accesso alle notifiche del dispositivo da parte dell'app " +
                                                          "andando nelle impostazioni e attivando l'opzione \"Autorizza l'accesso alle notifiche\"";
    public static final String ACCESSO_NOTIFICHE_TITOLO = "Accesso alle notifiche";

    /**
     * Asks whether the device may send SMS replies to people trying to reach the user, and warns
     * that both requested permissions must be accepted.
     */
    public static final String INVIO_SMS_SETTINGS_TESTO = "Vuoi permettere al dispositivo di spedire SMS per rispondere agli utenti " +
                                                            "che cercano di contattarti? " +
                                                            "\"Sarà necessario accettare entrambi i permessi richiesti.";
    /**
     * Holds the same text as INVIO_SMS_SETTINGS_TESTO under a separate name with the 23 suffix.
     */
    public static final String INVIO_SMS_SETTINGS_TESTO_23 = "Vuoi permettere al dispositivo di spedire SMS per rispondere agli utenti " +
                                                            "che cercano di contattarti? " +
                                                            "\"Sarà necessario accettare entrambi i permessi richiesti.";
    public static final String INVIO_SMS_SETTINGS_TITOLO = "Invio SMS";

    /**
     * Explains that turning off the display needs device-administration rights, which the user
     * enables from the device settings.
     */
    public static final String AMMINISTRAZIONE_DISPOSITIVO_TESTO = "Per permettere al dispositivo di spegner il display è necessario lasciare all'app "+
                                                                    "l'amministrazione del telefono. " +
                                                                    "Questo è possibile andando in \"Impostazioni\" " +
                                                                    "e attivare \"Abilita l'amministrazione del dispositivo\"";
    public static final String AMMINISTRAZIONE_DISPOSITIVO_TITOLO = "Amministrazione dispositivo";

    /**
     * Settings-flow variant: explains the administration right and warns that notification access
     * will be requested next, by ticking the app's checkbox.
     */
    public static final String AMMINISTRAZIONE_DISPOSITIVO_SETTINGS_TESTO = "Per permettere al dispositivo di spegnere il display è necessario lasciare all'app "+
                                                                             "l'amministrazione del telefono. " +
                                                                             "Successivamente verrà richiesto anche di permettere l'accesso alle notifiche di sistema "+
                                                                             "selezionando la casella corrispondente all'app.";
    public static final String AMMINISTRAZIONE_DISPOSITIVO_SETTINGS_TITOLO = "Amministrazione dispositivo";

    /**
     * Confirmation asked before leaving; the body warns that exiting turns the app's functions
     * off.
     */
    public static final String CHIUDERE_APP_TITOLO = "Vuoi davvero chiudere l'app";
    public static final String CHIUDERE_APP_TESTO = "Uscendo ora chiuderai l'app disattivandone le funzionalità";

    public static final String RIMOZIONE_NOTIFICHE_SETTINGS_TITOLO = "Rimozione notifiche";
    /**
     * Explains that notifications are deleted as they arrive so they cannot trigger vibration, and
     * that they cannot be recovered after the app exits.
     */
    public static final String RIMOZIONE_NOTIFICHE_SETTINGS_TESTO = "Attivando la rimozione delle notifiche, queste, all'arrivo verranno " +
                                                                    "subito eliminate per evitare che la vibrazione possa attivarsi. " +
                                                                    "All'uscita dell'applicazione non saranno recuperabili";

    public static final String POST_FACEBOOK_SETTINGS_TITOLO = "Post profili social";
    /**
     * Asks whether to publish a post telling the user's contacts that they cannot answer.
     */
    public static final String POST_FACEBOOK_SETTINGS_TESTO = "Vuoi pubblicare un post per far sapere ai tuoi contatti che non puoi rispondere?";

    public static final String NOME_OBBLIGATORIO_TITOLO = "Nome obbligatorio";
    /**
     * Shown when the user's name is missing, since the SMS reply is personalised with it.
     */
    public static final String NOME_OBBLIGATORIO_TESTO = "È necessario inserire il proprio nome per personalizzare l'sms di risposta";

    public static final String WHATSAPP_NAME = "WhatsApp";
    /**
     * A package string identifies an installed app on the platform, separately from the display
     * name above it.
     */
    public static final String WHATSAPP_PACKAGE = "com.whatsapp";

    /**
     * Default automatic SMS reply. The escape is a UTF-16 surrogate pair, so the emoji counts as
     * two Java chars but one code point, which matters for any length check.
     */
    public static final String SMS_RESPONSE_TEXT = "Occupato! \uD83D\uDE07 by Santino Safety System";

    /**
     * Action string the platform broadcasts for an incoming SMS; a receiver must match it exactly
     * to be delivered those messages.
     */
    public static final String SMS_BROADCAST_RECEIVER = "android.provider.Telephony.SMS_RECEIVED";

    public static final String PHONE_NUMBER_UNSAVED = "Unsaved";

    /**
     * Request codes are returned with activity results, and results are told apart by comparing
     * against these values.
     */
    public static final int SHARE_ON_SOCIAL = 666;

    /**
     * The two hex request codes differ by one, and both fit in the lower 16 bits that a
     * FragmentActivity accepts for request codes; a larger value would be rejected when the
     * activity is started.
     */
    public static final int FACEBOOK_LOGIN  = 0xface;
    public static final int FACEBOOK_POST  = 0xfacf;

    /**
     * Permission request codes; onRequestPermissionsResult receives the same code back to tell
     * which request was answered.
     */
    public static final int MY_PERMISSIONS_REQUEST_BIND_DEVICE_ADMIN = 1;
    public static final int MY_SMS_PERMISSIONS_REQUESTS = 100;
    public static final int MY_CALL_PHONE_PERMISSIONS_REQUESTS = 200;

    /**
     * Codes compared against values returned to the activity, to decide which flow a result
     * belongs to.
     */
    public static final int RESULT_ENABLE = 1;
    public static final int GO_TO_SETTINGS = 123;
    public static final int NOTIFICATION_ACCESS_MOD = 2;

    /**
     * Standard HTTP status codes for success, bad request, not found and server error, to compare
     * against a response code.
     */
    public static final int HTTP_OK = 200;
    public static final int HTTP_BAD_REQUEST = 400;
    public static final int HTTP_NOT_FOUND = 404;
    public static final int HTTP_SERVER_ERROR = 500;

    /**
     * Form endpoints: a test host and a production host for the web-service call that adds a user
     * record, plus a production call that verifies users, all over HTTPS.
     */
    public static final String URL_FORM_TEST = "https://test.devstudio.example/api/jsonws/safety-ws-portlet.safetyusers/add-safetyuser-rest";
    public static final String URL_FORM = "https://www.insurer.example/api/jsonws/safety-ws-portlet.safetyusers/add-safetyuser-rest";
    public static final String URL_FORM_VERIFY = "https://www.insurer.example/api/jsonws/safety-ws-portlet.safetyusers/verify-safetyusers-rest";
    /**
     * HTML title for the request form with one %s slot, so it must be formatted with exactly one
     * argument; String.format with a value places it on its own line between the two bold parts.
     */
    public static final String TESTO_TITOLO_FORM = "<strong>Compila il form e richiedi il dispositivo</strong><br>%s<br><strong>per la tua auto</strong>";

    /**
     * Labels for the form checkboxes: existing customer, consent to offers, and acceptance of the
     * privacy notice.
     */
    public static final String TESTO_CHK_CLIENTE = "Sono già cliente Compagnia Modello";
    public static final String TESTO_CHK_TRATTAMENTO_DATI = "Quale utilizzatore del SantinoSafetySystem, desidero ricevere da Compagnia Modello S.p.A. le offerte e promozioni a me dedicate.";
    /**
     * Uses <u> to underline the notice title, so it needs an HTML-aware view to show that
     * formatting.
     */
    public static final String TESTO_CHK_PRIVACY = "Dichiaro di aver letto e di accettre l'<u>informativa sul Trattamento dei Dati Personali</u>.";

    /**
     * Base privacy notice as HTML in three numbered sections: why data are processed, how they are
     * handled, and the rights of the person concerned. A literal \n inside collapses to a space
     * when rendered as HTML, so visible breaks come only from <br>.
     */
    public static final String TESTO_PRIVACY = "<html>In applicazione della normativa sulla \"privacy\" (D. Lgs. 196/2003) La informiamo sull’uso dei dati personali che Compagnia Modello S.p.A. (di seguito “Società”) si troverà a raccogliere per consentire l’invio del dispositivo tecnologico “Santino Safety System”. In base alla normativa sopra richiamata, i dati raccolti saranno trattati sulla base dei principi di correttezza, liceità, trasparenza e nel rispetto dei Suoi diritti. <br><br><strong><i>1. Trattamento dei dati personali</i></strong> <br>I dati personali sono utilizzati dalla Società per consentire l’invio del dispositivo tecnologico “Santino Safety System” da Lei richiesto mediate l’accesso al sito web della Società o all’applicazione Santino Safety System presente sullo store Google Play e la compilazione del form di richiesta. "+
        "<br><br>Il servizio di invio del dispositivo tecnologico “Santino Safety System” prevede l’acquisizione di dati senza i quali non potremmo fornirLe il servizio. "+
        "<br><br><strong><i>2. Modalità di uso dei dati personali</i></strong> <br>Il trattamento dei Suoi dati personali comprende le operazioni di raccolta, registrazione, organizzazione, conservazione, consultazione, elaborazione, compresi modifica, selezione, estrazione, raffronto, utilizzo, interconnessione, blocco, comunicazione, cancellazione, distruzione di dati. Ogni operazione di trattamento è effettuata in modo da garantire la sicurezza e la protezione, comprese accessibilità, confidenzialità, integrità, tutela e riservatezza dei dati personali, in ottemperanza alle vigenti normative. I Suoi dati personali non sono soggetti a diffusione."+
        "I Suoi dati personali sono utilizzati con modalità e procedure strettamente necessarie per fornirLe il servizio da Lei richiesto. \n" +
        "All'interno della Società, i dati sono trattati, nell'ambito delle rispettive funzioni e in conformità alle istruzioni ricevute, da persone nominate responsabili e da dipendenti e collaboratori incaricati, per le sole finalità indicate nella presente informativa."+
        "La informiamo che i Suoi dati personali saranno utilizzati da società di servizi informatici e telematici o di archiviazione; nonché società di servizi postali indicate nel plico postale."+
        "I Suoi dati personali sono trattati con modalità e procedure anche informatiche e telematiche, strettamente necessarie per fornire il servizio richiesto, nonché per la comunicazione ai soggetti indicati sopra anche mediante l'uso di dispositivi automatici di chiamata, di telefax, comunicazioni elettroniche o via web. I Suoi dati personali non verranno diffusi."+
        "<br><br><strong><i>3. Diritti dell'Interessato</i></strong> " +
        "<br>Lei ha il diritto, in ogni momento, di esercitare i diritti di accesso, correzione, aggiornamento e opposizione previsti dall’art. 7 del D. Lgs. 196/2003 nei confronti del Titolare del trattamento." +
        "Per l'esercizio dei Suoi diritti può scrivere a: Compagnia Modello S.p.A. (Titolare del Trattamento), via Esempio n. 1  - 00000 Città, indirizzando la Sua richiesta al Responsabile pro tempore ex art 7 del D.lgs 196/03."+
        "La informiamo, infine, che i responsabili pro-tempore, per Compagnia Modello S.p.A. sono disponibili sul sito www.insurer.example</html>";

    /**
     * Commercial variant in four sections. It adds an optional consent for promotions and market
     * research as section 2, renumbers the rest, and names more recipients, such as the
     * distribution chain and audit or consulting firms.
     */
    public static final String TESTO_PRIVACY_COMMERCIALE = "<html>In applicazione della normativa sulla \"privacy\" (D. Lgs. 196/2003) La informiamo sull’uso dei dati personali che Compagnia Modello S.p.A. (di seguito “Società”) si troverà a raccogliere per consentire l’invio del dispositivo tecnologico “Santino Safety System”. In base alla normativa sopra richiamata, i dati raccolti saranno trattati sulla base dei principi di correttezza, liceità, trasparenza e nel rispetto dei Suoi diritti. <br><br><strong><i>1. Trattamento dei dati personali</i></strong> <br>I dati personali sono utilizzati dalla Società per consentire l’invio del dispositivo tecnologico “Santino Safety System” da Lei richiesto mediate l’accesso al sito web della Società o all’applicazione Santino Safety System presente sullo store Google Play e la compilazione del form di richiesta. Il servizio di invio del dispositivo tecnologico “Santino Safety System” prevede l’acquisizione di dati senza i quali non potremmo fornirLe il servizio. "+
        "<br><br><strong><i>2. Trattamento dei dati personali per ricerche di mercato e/o finalità promozionali</i></strong> " +
        "<br>Il trattamento dei Suoi dati personali può anche essere diretto all'espletamento da parte della Società delle finalità di informazione e promozione commerciale di prodotti assicurativi/previdenziali/finanziari della Società stessa, nonché allo svolgimento di ricerche di mercato e di indagini sulla qualità dei servizi. "+
        "Precisiamo che il Suo consenso in relazione al trattamento dei Suoi dati personali per le finalità di cui al presente punto è facoltativo ovvero preclude la possibilità di svolgere attività di promozione e informazione commerciale di prodotti assicurativi/previdenziali/finanziari, nonché ricerche di mercato e indagini sulla qualità dei servizi, nei confronti dell'Interessato. " +
        "<br><br><strong><i>3. Modalità di uso dei dati personali</i></strong> <br>Il trattamento dei Suoi dati personali comprende le operazioni di raccolta, registrazione, organizzazione, conservazione, consultazione, elaborazione, compresi modifica, selezione, estrazione, raffronto, utilizzo, interconnessione, blocco, comunicazione, cancellazione, distruzione di dati. Ogni operazione di trattamento è effettuata in modo da garantire la sicurezza e la protezione, comprese accessibilità, confidenzialità, integrità, tutela e riservatezza dei dati personali, in ottemperanza alle vigenti normative. I Suoi dati personali non sono soggetti a diffusione."+
        "I Suoi dati personali sono utilizzati con modalità e procedure strettamente necessarie per fornirLe il servizio da Lei richiesto. \n" +
        "All'interno della Società, i dati sono trattati, nell'ambito delle rispettive funzioni e in conformità alle istruzioni ricevute, da persone nominate responsabili e da dipendenti e collaboratori incaricati, per le sole finalità indicate nella presente informativa."+
        "La informiamo che i Suoi dati personali saranno utilizzati da soggetti facenti parte della nostra catena distributiva quali agenti, subagenti, mediatori di assicurazione e riassicurazione, produttori ed altri canali di acquisizione di contratti di assicurazione, società di servizi informatici e telematici o di archiviazione; nonché società di servizi postali indicate nel plico postale, società di revisione e di consulenza. "+
        "I Suoi dati personali sono trattati con modalità e procedure anche informatiche e telematiche, strettamente necessarie per fornire il servizio richiesto, nonché per la comunicazione ai soggetti indicati sopra anche mediante l'uso di dispositivi automatici di chiamata, di telefax, comunicazioni elettroniche o via web. I Suoi dati personali non verranno diffusi."+
        "<br><br><strong><i>4. Diritti dell'Interessato</i></strong> " +
        "<br>Lei ha il diritto, in ogni momento, di esercitare i diritti di accesso, correzione, aggiornamento e opposizione previsti dall’art. 7 del D. Lgs. 196/2003 nei confronti del Titolare del trattamento. Per l'esercizio dei Suoi diritti può scrivere a: Compagnia Modello S.p.A. (Titolare del Trattamento), via Esempio n. 1 - 00000 Città, indirizzando la Sua richiesta al Responsabile pro tempore ex art 7 del D.lgs 196/03. La informiamo, infine, che i responsabili pro-tempore, per Compagnia Modello S.p.A. sono disponibili sul sito www.insurer.example</html>";

    /**
     * Created eagerly when the class loads; it holds no fields, since every constant is static.
     */
    private static Const ourInstance = new Const();

    /**
     * Returns the one shared instance; the constants themselves can be read without it.
     */
    public static Const getInstance() {
        return ourInstance;
    }

    /**
     * Private, so no other instance can be created outside this class.
     */
    private Const() {
    }
}
