/*
 * Robolectric tests of P2000MessagingService. They cover how a data push becomes a notification
 * (title with province, channel, colour and category from the push, tap intent to MainActivity
 * with click_url, large icon) and which pushes yield none. They also cover logo download over
 * HTTPS with cropping and a file cache under cacheDir/logos, token forwarding to the page, and a
 * test notification per category. Native graphics mode gives the icon bitmaps real pixels for
 * midden to sample.
 */
package nl.zenvator.p2000;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.*;

import com.sun.net.httpserver.*;

import org.json.*;
import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.annotation.*;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.*;
import java.util.*;
import java.util.concurrent.atomic.*;

import javax.net.ssl.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class P2000MessagingServiceTest {

    /**
     * Centre pixel of the large icon when the app icon is used instead of a logo.
     */
    private static final int APP_ICOON = 0xFFFF9900;
    /**
     * 8 × 24 × 60 × 60 × 1000 = 691,200,000 ms. That is old enough for the logo cache to count as
     * expired, as the test shows.
     */
    private static final long ACHT_DAGEN = 8L * 24 * 60 * 60 * 1000;

    private final Context ctx = Toestel.context();

    private static int midden(Notification n) {
        Bitmap icoon = n.getLargeIcon().getBitmap();
        return icoon.getPixel(icoon.getWidth() / 2, icoon.getHeight() / 2);
    }

    private static String tekst(Notification n, String sleutel) {
        return n.extras.getCharSequence(sleutel).toString();
    }

    @Test
    public void dataPushWordtMelding() {
        // The province is appended capitalised to the title, OMS maps to brandweer with its red
        // colour, and click_url travels in the tap intent.
        Notification n = Toestel.push(Map.of("titel", "P 1 BDH-01 Gebouwbrand", "tekst", "Voorstraat Harlingen",
                "provincie", "friesland", "categorie", "OMS", "click_url", "https://p2000-app.example/m/1"));
        assertEquals("P 1 BDH-01 Gebouwbrand Friesland", tekst(n, Notification.EXTRA_TITLE));
        assertEquals("Voorstraat Harlingen", tekst(n, Notification.EXTRA_TEXT));
        assertEquals("Voorstraat Harlingen", tekst(n, Notification.EXTRA_BIG_TEXT));
        assertEquals(Kanalen.kanaalId(ctx, "brandweer"), n.getChannelId());
        assertEquals(0xFFE53935, n.color);
        assertEquals(Notification.CATEGORY_EVENT, n.category);
        Intent tik = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tik.getComponent().getClassName());
        assertEquals("https://p2000-app.example/m/1", tik.getStringExtra("click_url"));
        assertEquals(APP_ICOON, midden(n));
    }

    @Test
    public void kanaalEnSoortVanEenPush() {
        // The type heli wins over categorie brandweer, and without a titel the title is P2000.
        Notification heli = Toestel.push(Map.of("type", "heli", "categorie", "brandweer"));
        assertEquals(Kanalen.kanaalId(ctx, "heli"), heli.getChannelId());
        assertEquals("P2000", tekst(heli, Notification.EXTRA_TITLE));
        // squawk gives an alarm and the storing channel an error. An empty push and a
        // cleanup_check push give no notification.
        assertEquals(Notification.CATEGORY_ALARM, Toestel.push(Map.of("categorie", "squawk 7700")).category);
        assertEquals(Notification.CATEGORY_ERROR, Toestel.push(Map.of("channel_id", "p2000_storing")).category);
        assertNull(Toestel.push(Map.of()));
        assertNull(Toestel.push(Map.of("type", "cleanup_check", "titel", "Opruimen")));
    }

    @Test
    public void logoViaHttpsBijgesnedenEnGecachet() throws Exception {
        // Een rood logo van 80 x 30 met een doorzichtige rand van 10 px.
        Bitmap bron = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        Canvas tekenen = new Canvas(bron);
        tekenen.clipRect(10, 10, 90, 40);
        tekenen.drawColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bron.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Counts requests to the server, which shows whether a push hit the cache or downloaded.
        AtomicInteger verzoeken = new AtomicInteger();
        HttpsServer server = logoServer(png.toByteArray(), verzoeken);
        String url = "https://localhost:" + server.getAddress().getPort() + "/logo.png";
        Map<String, String> push = Map.of("titel", "Test", "tekst", "logo", "logo_url", url);

        assertEquals(Color.RED, midden(Toestel.push(push)));
        File[] cache = new File(ctx.getCacheDir(), "logos").listFiles();
        Bitmap logo = BitmapFactory.decodeFile(cache[0].getPath());
        assertEquals(192, logo.getWidth());
        assertEquals(Color.RED, logo.getPixel(3, 96));  // 80 px breed wordt 192 px
        assertEquals(0, Color.alpha(logo.getPixel(96, 50)));  // 30 px hoog wordt 72 px, gecentreerd
        assertEquals(Color.RED, logo.getPixel(96, 70));

        // A fresh file is reused. After its date is set back eight days it is fetched again. If
        // the download then fails the old file is still used, and with no file the app icon
        // returns.
        Toestel.push(push);  // verse cache: geen download
        assertEquals(1, verzoeken.get());
        cache[0].setLastModified(System.currentTimeMillis() - ACHT_DAGEN);
        Toestel.push(push);  // verlopen: opnieuw downloaden
        assertEquals(2, verzoeken.get());

        server.stop(0);
        cache[0].setLastModified(System.currentTimeMillis() - ACHT_DAGEN);
        assertEquals(Color.RED, midden(Toestel.push(push)));  // download mislukt: oude cache
        cache[0].delete();
        assertEquals(APP_ICOON, midden(Toestel.push(push)));  // geen cache: app-icoon
    }

    /** Een https-server alleen op loopback, met een eigen certificaat voor localhost. */
    private static HttpsServer logoServer(byte[] png, AtomicInteger verzoeken) throws Exception {
        // keytool makes a self-signed RSA key for localhost, valid two days, in a PKCS12 store.
        File ks = new File(Files.createTempDirectory("logo").toFile(), "logo.p12");
        char[] wachtwoord = "geheim".toCharArray();
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "logo",
                "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", "geheim").start().waitFor();
        KeyStore sleutels = KeyStore.getInstance(ks, wachtwoord);
        KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        km.init(sleutels, wachtwoord);
        TrustManagerFactory tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store serves as trust store, so the client accepts exactly this certificate.
        tm.init(sleutels);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(km.getKeyManagers(), tm.getTrustManagers(), null);
        // Every HttpsURLConnection made after this in the process uses this context, which is how
        // the service's download reaches the test server.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());

        // Port 0 lets the system choose a free port, read back when building the URL.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/logo.png", verzoek -> {
            verzoeken.incrementAndGet();
            verzoek.sendResponseHeaders(200, png.length);
            verzoek.getResponseBody().write(png);
            verzoek.close();
        });
        server.start();
        return server;
    }

    @Test
    public void nieuwTokenGaatAlsRegistrationNaarDePagina() throws Exception {
        MainActivity main = Toestel.start().get();
        // The page first listens for registration, and a new token must reach it as that event's
        // value.
        Toestel.roep(main, "PushNotifications", "addListener", new JSONObject().put("eventName", "registration"));
        Robolectric.setupService(P2000MessagingService.class).onNewToken("fcm-token-123");
        Toestel.wachtOpPlugins(main);
        String js = shadowOf(main.getBridge().getWebView()).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("\"methodName\":\"addListener\"") && js.contains("\"value\":\"fcm-token-123\""));
    }

    @Test
    public void testmeldingVoorElkeCategorie() throws Exception {
        Map<String, Notification> perKanaal = new HashMap<>();
        for (Kanalen.Categorie c : Kanalen.CATEGORIEEN) {
            P2000MessagingService.toonTestmelding(ctx, c.sleutel);
            // Every category has its own channel, so waiting for one more notification each round
            // and keying by channel id collects one per category.
            for (Notification n : Toestel.wachtOpMeldingen(perKanaal.size() + 1)) perKanaal.put(n.getChannelId(), n);
        }
        for (Kanalen.Categorie c : Kanalen.CATEGORIEEN) {
            Notification n = perKanaal.get(Kanalen.kanaalId(ctx, c.sleutel));
            // Titles start with the HH:mm:ss time and then the name. heli, squawk and storing
            // carry their own text, and heli uses lifeliner's colour.
            assertTrue(tekst(n, Notification.EXTRA_TITLE).matches("\\d\\d:\\d\\d:\\d\\d " + c.naam));
            if (!c.sleutel.matches("heli|squawk|storing")) {
                assertEquals("Testmelding. Zo klinkt en ziet een " + c.naam + "-melding eruit.",
                        tekst(n, Notification.EXTRA_TEXT));
            }
        }
        Notification heli = perKanaal.get(Kanalen.kanaalId(ctx, "heli"));
        assertEquals("Test: Airborne - UMCG Groningen", tekst(heli, Notification.EXTRA_TEXT));
        assertEquals(Kanalen.categorie("lifeliner").kleur, heli.color);
    }
}
