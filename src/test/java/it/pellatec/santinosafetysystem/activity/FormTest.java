/*
 * Drives the Form activity against a local HTTPS server and checks what it validates, what it
 * sends and what it reports. Before each test, a separate JVM runs SafetyUsersServer; after its
 * first line, every output line is collected into requests as one received call. The second test
 * swaps in an in-process server that answers the verify call but fails the add call. send() clicks
 * the send button and keeps running the main looper until a new dialog appears, since the answer
 * arrives asynchronously.
 */
package it.pellatec.santinosafetysystem.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import it.pellatec.santinosafetysystem.Phone;
import it.pellatec.santinosafetysystem.R;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

/** The device request form against the server stand-in, on this machine's port 443. */
@RunWith(RobolectricTestRunner.class)
public class FormTest {

    /**
     * The path prefix of the web service; each call appends its method name to it, as the asserted
     * request lines show.
     */
    private static final String SERVICE = "/api/jsonws/assiflora-safety-ws-portlet.safetyusers/";

    private Process server;
    private final List<String> requests = new CopyOnWriteArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Runs the server as a single-file Java source on the same JVM as the tests, passing the
        // port, the key store and the trust store password, so the key store must open with that
        // password. Stderr is merged into stdout.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/SafetyUsersServer.java",
                "443", "target/server.p12", System.getProperty("javax.net.ssl.trustStorePassword"))
                .redirectErrorStream(true).redirectInput(new File("/dev/null")).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // Blocks until the server prints its first line, so no test reaches it before it listens;
        // any other first line, such as a startup error, fails the test with that line as the
        // message.
        String started = out.readLine();
        assertTrue(started, started.startsWith("listening"));
        // The reader thread is a daemon so it cannot keep the JVM alive, and the copy-on-write
        // list lets the test read requests while the thread appends to them.
        Thread reader = new Thread(() -> out.lines().forEach(requests::add));
        reader.setDaemon(true);
        reader.start();
    }

    @After
    public void stopServer() throws InterruptedException {
        server.destroy();
        server.waitFor();
    }

    /**
     * Fills every text field, ticks the privacy box and picks the "not a client" radio. No other
     * consent is ticked, so the request is expected to carry safetyusermerc=0.
     */
    private static void fill(Form form, String email) {
        int[] fields = {R.id.edit_nome, R.id.edit_cognome, R.id.edit_address, R.id.edit_city, R.id.edit_cap, R.id.edit_phone};
        String[] values = {"Mario", "Rossi", "Via Roma 1", "Milano", "20100", "3331234567"};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) form.findViewById(fields[i])).setText(values[i]);
        }
        ((EditText) form.findViewById(R.id.edit_email)).setText(email);
        form.findViewById(R.id.chk_privacy).performClick();
        form.findViewById(R.id.radiobtn_user_client_no).performClick();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Sends the form and waits for the dialog that answers it. */
    private static AlertDialog send(Form form) throws InterruptedException {
        // The dialog is detected by identity, as a different object from the one seen before the
        // click. After 1500 rounds of 20 ms, about 30 seconds, with no change, the old dialog is
        // returned and the assertions that follow fail.
        Object before = ShadowDialog.getLatestDialog();
        form.findViewById(R.id.btn_invia).performClick();
        for (int i = 0; i < 1500 && ShadowDialog.getLatestDialog() == before; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return Phone.shownDialog();
    }

    @Test
    public void requestIsCheckedSentOnceAndAnswered() throws Exception {
        Form form = Robolectric.buildActivity(Form.class).setup().get();
        AlertDialog dialog = send(form);
        assertEquals("Errore di compilazione", Phone.title(dialog));
        for (String field : new String[] {"Nome", "Cognome", "E-mail", "Indirizzo", "Città", "CAP", "Cellulare",
                "Informativa Privacy", "Sei già cliente Assiflora"}) {
            assertTrue(field, message(dialog).contains(field + " - Non compilato"));
        }
        assertFalse(message(dialog).contains("Trattamento dati personali"));
        form.findViewById(R.id.form_privacy_text).performClick();
        assertEquals("Informativa Privacy", Phone.title(Phone.shownDialog()));
        form.findViewById(R.id.form_trattamento_dati_text).performClick();
        assertEquals("Informativa Privacy Commerciale", Phone.title(Phone.shownDialog()));
        // Neither the rejected send nor opening the two privacy texts may reach the server.
        assertTrue(requests.isEmpty());

        fill(form, "mario.rossi@example.com");
        dialog = send(form);
        assertEquals("La tua richiesta è stata inviata. Riceverai una mail per confermare l'indirizzo di spedizione.", message(dialog));
        // A valid send makes two calls in order: first verify with the e-mail alone, then add with
        // every field URL-encoded, as the %40 and + in the expected values show.
        assertEquals(2, requests.size());
        assertEquals("POST " + SERVICE + "verify-safetyusers-rest safetyusermail=mario.rossi%40example.com", requests.get(0));
        for (String field : new String[] {"safetyusernome=Mario", "safetyusercogn=Rossi", "safetyusercell=3331234567",
                "safetyusermail=mario.rossi%40example.com", "safetyuserind=Via+Roma+1", "safetyusercitta=Milano",
                "safetyusercap=20100", "safetyuserpriv=1", "safetyusermerc=0", "safetyusercliente=0", "safetyusertest=0"}) {
            assertTrue(field, requests.get(1).startsWith("POST " + SERVICE + "add-safetyuser-rest ") && requests.get(1).contains(field));
        }
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Phone.idle(0);
        assertTrue(form.isFinishing());

        Form again = Robolectric.buildActivity(Form.class).setup().get();
        fill(again, "mario.rossi@example.com");
        // The server process keeps running between the two forms, so a second request with the
        // same e-mail meets the state left by the first, and the form shows a refusal instead of
        // success.
        assertEquals("Invio non riuscito, richiesta già inviata ", message(send(again)));
        // With the server stopped the connection fails, and the form falls back to its generic
        // server error.
        stopServer();
        assertEquals("Errore server, attendere qualche minuto e riprovare", message(send(again)));
    }

    /**
     * Conscrypt is turned off, so TLS in this test uses the JVM's default providers, the same ones
     * the HttpsServer below uses.
     */
    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF)
    public void anErrorPageForTheRequestIsReported() throws Exception {
        stopServer();
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/server.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        // A server in trouble: the e-mail is new, then the request gets an error page.
        HttpsServer troubled = HttpsServer.create(new InetSocketAddress(443), 0);
        troubled.setHttpsConfigurator(new HttpsConfigurator(tls));
        troubled.createContext(SERVICE, exchange -> {
            // Every path other than verify, which here means the add call, gets a 500 status and
            // an HTML body instead of the expected answer.
            boolean verify = exchange.getRequestURI().getPath().endsWith("verify-safetyusers-rest");
            byte[] body = (verify ? "false" : "<html><body><h1>500 Internal Server Error</h1></body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(verify ? 200 : 500, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        troubled.start();
        try {
            Form form = Robolectric.buildActivity(Form.class).setup().get();
            fill(form, "anna.bianchi@example.com");
            assertEquals("Errore server, attendere qualche minuto e riprovare", message(send(form)));
        } finally {
            troubled.stop(0);
        }
    }
}
