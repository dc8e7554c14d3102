package nl.zenvator.p2000;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import org.json.JSONObject;

/**
 *  Zorgt voor de volgende dingen:
 *   1. Geeft de status- en navigatiebalk de themakleur van de app.
 *   2. Leest de themakleur uit de pagina (de <meta name="theme-color"> tag
 *      of de header-achtergrond) en past de balkkleur daarop aan.
 *   3. Handelt tikken op meldingen af door de URL naar de WebView te sturen.
 */
public class MainActivity extends BridgeActivity {

  /**
   * This is also the colour used before any page reports its own. Its luminance is about 0.10, so
   * the bars get light icons.
   */
  private static final int STANDAARD_KLEUR = 0xFF131A22;  // donkere standaardkleur (#131A22)
  private static final String TAG = "P2000Main";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // De eigen plugin moet vóór super.onCreate geregistreerd worden.
    registerPlugin(P2000NativePlugin.class);
    super.onCreate(savedInstanceState);

    // Maak de notificatiekanalen aan
    Kanalen.zorgVoorKanalen(this);

    zetBalkKleur(STANDAARD_KLEUR);
    volgThemaKleur();

    // Als de app via een melding geopend is, de link doorgeven.
    handleNotificationClick(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    handleNotificationClick(intent);
  }

  /** Wis de app-badge wanneer de app weer op de voorgrond komt. */
  @Override
  public void onResume() {
    super.onResume();
    P2000MessagingService.resetBadgeCount();
  }

  // ============= Status-/systeembalk-kleur =============

  /** Stel de kleur van de statusbalk (boven) en navigatiebalk (onder) in. */
  private void zetBalkKleur(int kleur) {
    // Hele venster-achtergrond in die kleur
    getWindow().setBackgroundDrawable(new ColorDrawable(kleur));

    // Bij een lichte kleur donkere pictogrammen, anders lichte.
    WindowInsetsControllerCompat c =
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
    // Above 0.6 the colour counts as light. Passing true asks the system for dark icons suited to
    // a light bar.
    boolean lichteBalk = luminantie(kleur) > 0.6;
    c.setAppearanceLightStatusBars(lichteBalk);
    c.setAppearanceLightNavigationBars(lichteBalk);
  }

  /** Gewogen luminantie (0..1) van een kleur. */
  private static double luminantie(int kleur) {
    double r = Color.red(kleur), g = Color.green(kleur), b = Color.blue(kleur);
    // Example: #131A22 gives (0.299·19 + 0.587·26 + 0.114·34) / 255 ≈ 0.097.
    return (0.299 * r + 0.587 * g + 0.114 * b) / 255.0;
  }

  /** Leest na elke geladen pagina de themakleur uit (de
   *  <meta name="theme-color"> tag, of de header-achtergrond) en
   *  werkt de balken bij. */
  private void volgThemaKleur() {
    if (getBridge() == null) return;
    getBridge().addWebViewListener(new WebViewListener() {
      @Override public void onPageLoaded(WebView webView) {
        // Eén JS-aanroep: geef de themakleur terug.
        String js = "(function(){"
            + "var m=document.querySelector('meta[name=theme-color]');"
            + "if(m&&m.content)return m.content;"
            + "var h=document.querySelector('header,.header,#header');"
            + "return h?getComputedStyle(h).backgroundColor:'';"
            + "})()";
        webView.evaluateJavascript(js, kleurTekst -> {
          int k = leesKleur(kleurTekst);
          // This runs after every page load, so the bars follow each page's own colour.
          if (k != 0) zetBalkKleur(k);     // 0 = onleesbaar -> laat staan
        });
      }
    });
  }

  /** Leest een CSS-kleur ("#rgb", "#rrggbb", "rgb(...)", "rgba(...)") zoals
   *  die uit evaluateJavascript() terugkomt. Geeft 0 als hij niet te lezen is.
   *
   *  NB: een volledig transparante rgba-kleur geeft ook 0, zodat de huidige
   *  kleur blijft staan. */
  private static int leesKleur(String tekst) {
    if (tekst == null) return 0;
    // The result arrives JSON-encoded, e.g. "\"#abc\"". An empty script result becomes "" and ends
    // in 0.
    tekst = tekst.replace("\"", "").trim();      // JS-resultaat is een JSON-tekst
    try {
      if (tekst.startsWith("#")) {
        // #rgb wordt eerst naar #rrggbb omgezet; parseColor kent geen 3-hex-formaat.
        if (tekst.length() == 4) {
          // Example: "#abc" becomes "#aabbcc".
          tekst = "#" + tekst.charAt(1) + tekst.charAt(1)
                      + tekst.charAt(2) + tekst.charAt(2)
                      + tekst.charAt(3) + tekst.charAt(3);
        }
        return Color.parseColor(tekst);
      }
      if (tekst.startsWith("rgb")) {
        String inhoud = tekst.substring(tekst.indexOf('(') + 1, tekst.indexOf(')'));
        String[] delen = inhoud.split(",");
        // rgba met alpha 0 = onzichtbaar = als 'geen kleur' behandelen
        if (delen.length == 4 && Float.parseFloat(delen[3].trim()) == 0f) return 0;
        // Only the first three parts are used. Any alpha other than 0 is ignored and the colour
        // comes out fully opaque. Percent or fractional values throw and end in 0.
        return Color.rgb(Integer.parseInt(delen[0].trim()),
                         Integer.parseInt(delen[1].trim()),
                         Integer.parseInt(delen[2].trim()));
      }
    } catch (Exception e) { /* onleesbare waarde -> geen kleur */ }
    return 0;
  }

  // ============= Links uit meldingen =============

  /** Haalt de URL uit de intent en stuurt hem naar de WebView.
   *
   *  Eerst wordt een click_url-extra gebruikt (die daarna van de intent
   *  wordt verwijderd), anders de data-URI van de intent. */
  private void handleNotificationClick(Intent intent) {
    if (intent == null) return;

    String clickUrl = intent.getStringExtra("click_url");
    if (clickUrl != null && !clickUrl.isEmpty()) {
      // With the extra removed, a later pass over the same intent, such as via getIntent(), does
      // not deliver the link again.
      intent.removeExtra("click_url");
      deliverUrlToWebView(clickUrl);
      return;
    }

    Uri data = intent.getData();
    if (data != null) deliverUrlToWebView(data.toString());
  }

  /** Is de URL een eigen https-link? Andere links worden niet
   *  doorgegeven aan de WebView. */
  private static boolean eigenLink(String url) {
    try {
      Uri uri = Uri.parse(url);
      String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase();
      // Only https with exactly these two hosts passes. Other subdomains, http and unparseable
      // strings are rejected.
      return "https".equals(uri.getScheme())
          && (host.equals("p2000-app.example") || host.equals("www.p2000-app.example"));
    } catch (Exception e) {
      return false;
    }
  }

  /** Geeft de URL door aan window.handleDeepLink in de pagina. Zolang die
   *  functie nog niet bestaat, wordt het elke 0,75 s opnieuw geprobeerd
   *  (maximaal 8 pogingen). */
  private void deliverUrlToWebView(String url) {
    if (!eigenLink(url)) {
      Log.w(TAG, "Link genegeerd (niet p2000-app.example): " + url);
      return;
    }
    // The URL is inserted below as one quoted, escaped string argument.
    final String js = JSONObject.quote(url);        // escape voor JS-string
    final Handler handler = new Handler(Looper.getMainLooper());
    // Korte vertraging zodat de bridge en pagina kunnen laden.
    handler.postDelayed(new Runnable() {
      // The first attempt runs after 600 ms, then every 750 ms while the page answers "not_ready".
      // There are at most 8 attempts, the last about 5.85 s after the call.
      int pogingen = 0;
      @Override public void run() {
        // If the bridge or WebView is gone, the attempt is dropped without a retry.
        if (getBridge() == null || getBridge().getWebView() == null) return;
        Runnable herhaal = this;
        getBridge().getWebView().evaluateJavascript(
            "(function(){if(typeof window.handleDeepLink==='function'){window.handleDeepLink("
                + js + ");return 'ok';}return 'not_ready';})()",
            antwoord -> {
              // The answer is JSON-encoded, hence the quoted comparison. "ok", null or any other
              // answer ends the retries.
              if (!"\"not_ready\"".equals(antwoord)) return;   // afgehandeld -> klaar
              if (++pogingen < 8) handler.postDelayed(herhaal, 750);
            });
      }
    }, 600);
  }
}
