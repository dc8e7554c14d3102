/*
 * Robolectric tests of MainActivity as a Capacitor host. They cover start-up with plugins, page
 * URL and channels, and bar colours taken from the loaded page. They also cover links from
 * notification taps handed to the page with retries, the badge counter reset on resume, and the
 * P2000Native calls info, testmelding and openInstellingen. achtergrond and balken read back the
 * window colour and the light-icon flags that the activity sets.
 */
package nl.zenvator.p2000;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.*;
import android.graphics.drawable.*;
import android.net.*;
import android.view.*;
import android.view.View.MeasureSpec;
import android.webkit.*;
import android.widget.*;

import androidx.core.view.*;

import com.getcapacitor.*;

import org.json.*;
import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.*;

import java.io.*;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The activity paints the decor view with a plain ColorDrawable, so its colour is the bar
     * colour set last.
     */
    private static int achtergrond(Activity scherm) {
        return ((ColorDrawable) scherm.getWindow().getDecorView().getBackground()).getColor();
    }

    /**
     * Gives the flags that tell whether status and navigation bar icons are drawn dark for a light
     * background.
     */
    private static WindowInsetsControllerCompat balken(Activity scherm) {
        return WindowCompat.getInsetsController(scherm.getWindow(), scherm.getWindow().getDecorView());
    }

    /** De startopdracht van de README: bewaart beide schermen als PNG in target/schermen. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void start() throws Exception {
        // At start both plugins are registered, the site is loaded and every category has a
        // channel. The bars start dark at 0xFF131A22 with light icons.
        MainActivity main = Toestel.start().get();
        assertNotNull(main.getBridge().getPlugin("P2000Native"));
        assertNotNull(main.getBridge().getPlugin("PushNotifications"));
        assertEquals("https://p2000-app.example", shadowOf(main.getBridge().getWebView()).getLastLoadedUrl());
        NotificationManager nm = main.getSystemService(NotificationManager.class);
        for (Kanalen.Categorie c : Kanalen.CATEGORIEEN) {
            assertNotNull(c.sleutel, nm.getNotificationChannel(Kanalen.kanaalId(main, c.sleutel)));
        }
        assertEquals(0xFF131A22, achtergrond(main));
        assertFalse(balken(main).isAppearanceLightStatusBars() || balken(main).isAppearanceLightNavigationBars());
        bewaar(main, "start.png");

        // openInstellingen starts InstellingenActivity, which is then built from that exact
        // intent: nine spinners, one per category.
        Toestel.roep(main, "P2000Native", "openInstellingen", new JSONObject());
        Intent geopend = shadowOf(main).getNextStartedActivity();
        assertEquals(InstellingenActivity.class.getName(), geopend.getComponent().getClassName());
        Activity instellingen = Robolectric.buildActivity(InstellingenActivity.class, geopend).setup().get();
        assertEquals(9, Toestel.views(instellingen, Spinner.class, null).size());
        for (String tekst : new String[] {"Meldingen", "✕  Sluiten", "VOORLEZEN", "ANDROID"}) {
            assertEquals(tekst, 1, Toestel.views(instellingen, TextView.class, tekst).size());
        }
        bewaar(instellingen, "instellingen.png");
    }

    /** Het hele venster, ook wat onder de rand doorloopt. */
    private static void bewaar(Activity scherm, String naam) throws Exception {
        View venster = scherm.getWindow().getDecorView();
        // Measuring with the window width and an unspecified height yields the full content
        // height, even past the window.
        venster.measure(MeasureSpec.makeMeasureSpec(venster.getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Laying out to the larger of window and content height makes getHeight return that
        // height. The bitmap then covers content below the window edge.
        venster.layout(0, 0, venster.getWidth(), Math.max(venster.getHeight(), venster.getMeasuredHeight()));
        Bitmap beeld = Bitmap.createBitmap(venster.getWidth(), venster.getHeight(), Bitmap.Config.ARGB_8888);
        venster.draw(new Canvas(beeld));
        File bestand = new File("target/schermen", naam);
        bestand.getParentFile().mkdirs();
        try (FileOutputStream uit = new FileOutputStream(bestand)) {
            beeld.compress(Bitmap.CompressFormat.PNG, 100, uit);
        }
        System.out.println("Scherm bewaard: " + bestand.getAbsolutePath());
    }

    @Test
    public void themakleurVanDePaginaKleurtDeBalken() {
        // This fires onPageLoaded on the bridge's listeners through a private getter. The activity
        // then evaluates its script for the page colour, whose callback is taken next.
        MainActivity main = Toestel.start().get();
        // Wat BridgeWebViewClient doet als een pagina geladen is.
        List<WebViewListener> luisteraars = ReflectionHelpers.callInstanceMethod(main.getBridge(), "getWebViewListeners");
        for (WebViewListener l : luisteraars) l.onPageLoaded(main.getBridge().getWebView());
        ValueCallback<String> paginaKleur = shadowOf(main.getBridge().getWebView()).getLastEvaluatedJavascriptCallback();

        // Values arrive JSON-quoted, as evaluateJavascript returns them, and the rows run in
        // order. A transparent or unreadable colour keeps the previous row's colour, and an alpha
        // of 0.5 still yields an opaque bar.
        Object[][] gevallen = {  // antwoord van het script, kleur daarna, donkere pictogrammen
            {"\"#fff\"", 0xFFFFFFFF, true},
            {"\"rgba(0, 0, 0, 0)\"", 0xFFFFFFFF, true},  // transparant: blijft staan
            {"\"rgb(19, 26, 34)\"", 0xFF131A22, false},
            {"\"rgb(10%, 20%, 30%)\"", 0xFF131A22, false},  // onleesbaar: blijft staan
            {"\"#FF9900\"", 0xFFFF9900, true},
            {"\"rgba(0, 153, 255, 0.5)\"", 0xFF0099FF, false},
        };
        for (Object[] geval : gevallen) {
            paginaKleur.onReceiveValue((String) geval[0]);
            assertEquals((String) geval[0], geval[1], achtergrond(main));
            assertEquals((String) geval[0], geval[2], balken(main).isAppearanceLightStatusBars());
            assertEquals((String) geval[0], geval[2], balken(main).isAppearanceLightNavigationBars());
        }
    }

    @Test
    public void tikOpMeldingGeeftDeLinkAanDePagina() {
        // A tap carries its link as click_url, which the activity removes from its intent once
        // taken, so a recreated activity does not repeat it.
        ActivityController<MainActivity> app = Toestel.start(new Intent(Toestel.context(), MainActivity.class)
                .putExtra("click_url", "https://p2000-app.example/melding/42"));
        ShadowWebView web = shadowOf(app.get().getBridge().getWebView());
        assertFalse(app.get().getIntent().hasExtra("click_url"));

        // Zolang de pagina "not_ready" antwoordt, opnieuw: 8 pogingen in totaal.
        Toestel.wacht(600);
        int pogingen = 0;
        for (ValueCallback<String> vorige = null; web.getLastEvaluatedJavascriptCallback() != vorige; pogingen++) {
            vorige = web.getLastEvaluatedJavascriptCallback();
            // Slashes appear escaped as \/, as a JSON-quoted string, before being passed to
            // window.handleDeepLink.
            assertTrue(web.getLastEvaluatedJavascript()
                    .contains("window.handleDeepLink(\"https:\\/\\/p2000-app.example\\/melding\\/42\")"));
            vorige.onReceiveValue("\"not_ready\"");
            Toestel.wacht(750);
        }
        assertEquals(8, pogingen);

        // An ACTION_VIEW link on the www host is accepted too.
        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.p2000-app.example/m/7")));
        Toestel.wacht(600);
        assertTrue(web.getLastEvaluatedJavascript().contains("(\"https:\\/\\/www.p2000-app.example\\/m\\/7\")"));

        ValueCallback<String> laatste = web.getLastEvaluatedJavascriptCallback();
        // Rejected: http instead of https, a host that only starts with the site's name, and
        // another subdomain. None of them leads to a new script, so the callback stays the same
        // object.
        for (String vreemd : new String[] {"http://p2000-app.example/m/1", "https://p2000-app.example.nep.example/",
                "https://app.p2000-app.example/m/1"}) {
            app.newIntent(new Intent().putExtra("click_url", vreemd));
            Toestel.wacht(1000);
            assertSame(vreemd, laatste, web.getLastEvaluatedJavascriptCallback());
        }
    }

    @Test
    public void hervattenZetDeBadgeTellerTerug() {
        ActivityController<MainActivity> app = Toestel.start();
        Map<String, String> push = Map.of("titel", "Test", "tekst", "tekst");
        // Each push raises the badge number by one, and a resume resets the count so the next push
        // is 1 again.
        int eerste = Toestel.push(push).number;
        assertEquals(eerste + 1, Toestel.push(push).number);
        app.pause().resume();
        assertEquals(1, Toestel.push(push).number);
    }

    @Test
    public void infoGeeftHetOpHetInstellingenSchermGekozenGeluid() throws Exception {
        MainActivity main = Toestel.start().get();
        // The first spinner is Brandweer; its choice must show up in info's first channel entry.
        Toestel.kies(Toestel.views(Toestel.instellingen().get(), Spinner.class, null).get(0), "Sirene: wail");

        String js = Toestel.roep(main, "P2000Native", "info", new JSONObject());
        // The plugin answer is script text wrapping JSON in a call; the text between the first '('
        // and the last ')' is that JSON.
        JSONObject info = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')'))).getJSONObject("data");
        assertEquals("1.4", info.getString("versie"));
        assertFalse(info.getBoolean("voorlezen"));
        assertEquals(9, info.getJSONArray("kanalen").length());
        assertEquals("{\"sleutel\":\"brandweer\",\"naam\":\"Brandweer\",\"geluid\":\"wail\"}",
                info.getJSONArray("kanalen").getJSONObject(0).toString());
    }

    @Test
    public void testmeldingOpHetHuidigeKanaalVanDeSoort() throws Exception {
        MainActivity main = Toestel.start().get();
        Kanalen.kiesGeluid(main, "knrm", "sonar");
        Toestel.roep(main, "P2000Native", "testmelding", new JSONObject().put("soort", "knrm"));
        // The migration at start gave knrm _1, and choosing sonar moved it to _2, where the test
        // notification must land.
        assertEquals("p2000_knrm_2", Toestel.wachtOpMeldingen(1).get(0).getChannelId());
        // Cancelling first makes wachtOpMeldingen(1) see only the next notification, which without
        // soort uses the default channel.
        main.getSystemService(NotificationManager.class).cancelAll();
        Toestel.roep(main, "P2000Native", "testmelding", new JSONObject());
        assertEquals(Kanalen.kanaalId(main, "default"), Toestel.wachtOpMeldingen(1).get(0).getChannelId());
    }
}
