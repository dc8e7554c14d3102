package nl.zenvator.p2000;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.res.*;
import android.os.*;
import android.view.*;
import android.webkit.*;
import android.widget.*;

import com.getcapacitor.*;
import com.google.firebase.messaging.*;

import org.json.*;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.util.*;
import org.xmlpull.v1.*;

import java.time.*;
import java.util.*;

/** Hoe Android, Firebase en de webapp de app aanroepen, voor de tests. */
final class Toestel {

    private static int volgnummer;

    private Toestel() {}

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Start de app zoals het startscherm van Android dat doet. */
    static ActivityController<MainActivity> start() {
        return start(context().getPackageManager().getLaunchIntentForPackage(context().getPackageName()));
    }

    static ActivityController<MainActivity> start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Opent het instellingen-scherm met de snelkoppeling van het startscherm (xml/snelkoppelingen). */
    static ActivityController<InstellingenActivity> instellingen() throws Exception {
        XmlResourceParser xml = context().getResources().getXml(R.xml.snelkoppelingen);
        while (xml.next() != XmlPullParser.START_TAG || !"intent".equals(xml.getName())) { }
        String ns = "http://schemas.android.com/apk/res/android";
        Intent intent = new Intent(xml.getAttributeValue(ns, "action")).setClassName(
                xml.getAttributeValue(ns, "targetPackage"), xml.getAttributeValue(ns, "targetClass"));
        assertEquals(InstellingenActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(InstellingenActivity.class, intent).setup();
    }

    /** Roept een plugin aan zoals de webapp; geeft het antwoord aan de pagina. */
    static String roep(MainActivity app, String plugin, String methode, JSONObject opties) throws Exception {
        WebView webView = app.getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(new JSONObject()
                .put("callbackId", String.valueOf(++volgnummer)).put("pluginId", plugin)
                .put("methodName", methode).put("options", opties).toString());
        wachtOpPlugins(app);
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /** Wacht tot de plugin-thread van Capacitor en daarna de hoofdthread klaar zijn. */
    static void wachtOpPlugins(MainActivity app) {
        shadowOf(((HandlerThread) ReflectionHelpers.getField(app.getBridge(), "handlerThread")).getLooper()).idle();
        wacht(0);
    }

    static void wacht(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Levert een data-push af zoals Firebase; geeft de melding die getoond werd, of null. */
    static Notification push(Map<String, String> data) {
        NotificationManager nm = context().getSystemService(NotificationManager.class);
        nm.cancelAll();
        Robolectric.setupService(P2000MessagingService.class)
                .onMessageReceived(new RemoteMessage.Builder("p2000@fcm.googleapis.com").setData(data).build());
        List<Notification> getoond = shadowOf(nm).getAllNotifications();
        return getoond.isEmpty() ? null : getoond.get(0);
    }

    /** Wacht (hooguit 20 s) op zoveel meldingen; testmeldingen komen van een eigen thread. */
    static List<Notification> wachtOpMeldingen(int aantal) throws InterruptedException {
        NotificationManager nm = context().getSystemService(NotificationManager.class);
        for (int i = 0; i < 200 && shadowOf(nm).getAllNotifications().size() < aantal; i++) Thread.sleep(100);
        return shadowOf(nm).getAllNotifications();
    }

    static void kies(Spinner lijst, String regel) {
        for (int i = 0; i < lijst.getCount(); i++) {
            if (regel.equals(lijst.getItemAtPosition(i))) lijst.setSelection(i);
        }
        wacht(0);
    }

    /** Alle views van deze soort (met deze tekst, of elke tekst bij null), in schermvolgorde. */
    static <T extends View> List<T> views(Activity scherm, Class<T> soort, String tekst) {
        List<T> lijst = new ArrayList<>();
        zoek(scherm.getWindow().getDecorView(), soort, tekst, lijst);
        return lijst;
    }

    private static <T extends View> void zoek(View v, Class<T> soort, String tekst, List<T> lijst) {
        if (soort.isInstance(v) && (tekst == null || tekst.equals(((TextView) v).getText().toString()))) {
            lijst.add(soort.cast(v));
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            zoek(((ViewGroup) v).getChildAt(i), soort, tekst, lijst);
        }
    }
}
