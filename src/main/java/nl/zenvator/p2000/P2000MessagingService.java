package nl.zenvator.p2000;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Ontvangt P2000-berichten als FCM data-push en toont ze zelf als notificatie,
 * met het kanaal, de kleur en het logo die bij de categorie horen.
 *
 * Payload (data): titel, tekst, provincie, categorie, channel_id, type,
 * click_url, logo_url.
 */
public class P2000MessagingService extends FirebaseMessagingService {

    private static final String TAG = "P2000Messaging";
    /**
     * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000. A cached logo older than
     * this is downloaded again.
     */
    private static final long LOGO_CACHE_MS = 7L * 24 * 60 * 60 * 1000;

    /** Opvolgend getal voor elke notificatie, zodat berichten zich stapelen. */
    private static final AtomicInteger notificationId =
            new AtomicInteger((int) (System.currentTimeMillis() / 1000 % 100000) * 10);
    /**
     * Counts every notification built since the last resetBadgeCount() and is passed to setNumber
     * as the badge number.
     */
    private static final AtomicInteger badgeCount = new AtomicInteger(0);

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        // A message without data gets no notification.
        if (data.isEmpty()) {
            Log.w(TAG, "Geen data payload, skip");
            return;
        }
        // Cleanup-signalen krijgen geen notificatie
        if ("cleanup_check".equals(data.get("type"))) return;

        String rawTitel = data.get("titel");
        String rawTekst = data.get("tekst");
        String provincie = data.get("provincie");

        // A missing title falls back to "P2000", and missing text to an empty string.
        String titel = rawTitel != null ? rawTitel : "P2000";
        String tekst = rawTekst != null ? rawTekst : "";
        // The empty check also keeps substring(0, 1) from throwing. For example, "groningen" is
        // added to the title as " Groningen".
        if (provincie != null && !provincie.isEmpty()) {
            titel = titel + " " + provincie.substring(0, 1).toUpperCase() + provincie.substring(1);
        }

        // Een heli-bericht gaat over het eigen heli-kanaal.
        String channel = "heli".equals(data.get("type"))
                ? "heli"
                : Kanalen.normaliseer(data.get("categorie"), data.get("channel_id"));
        // Categorie is apart nodig: die bepaalt kleur en het lokale logo.
        String categorie = Kanalen.normaliseer(data.get("categorie"), data.get("channel_id"));

        toon(getApplicationContext(), channel, categorie, titel, tekst,
                data.get("click_url"), data.get("logo_url"));
    }

    /**
     * Bouwt één notificatie en toont die. Gedeeld door echte berichten en de
     * testmeldingen uit de instellingen, zodat een test hetzelfde doet als een
     * bericht. Daarna wordt de melding voorgelezen via Voorlezer.
     */
    static void toon(Context context, String channel, String categorie,
                             String titel, String tekst, String clickUrl, String logoUrl) {
        // Channels must exist before notify() is called on them, so they are created first on
        // every call.
        Kanalen.zorgVoorKanalen(context);
        String kanaalId = Kanalen.kanaalId(context, channel);
        int kleur = Kanalen.categorie(categorie).kleur;
        // A heli notification replaces the category colour with a fixed one; knrm gets a different
        // colour than every other category.
        if ("heli".equals(channel)) kleur = "knrm".equals(categorie) ? 0xFFFF6D00 : 0xFFFFD600;

        // Logo downloaden (of uit de cache halen); lukt dat niet, dan het logo
        // uit de bundel.
        Bitmap logo = (logoUrl != null && !logoUrl.isEmpty()) ? logo(context, logoUrl) : null;
        // The bundled logo can also be null, and then no large icon is set.
        if (logo == null) logo = lokaalLogo(context, categorie);

        // Tik opent de MainActivity, met de click_url als die er is.
        Intent intent = new Intent(context, MainActivity.class);
        if (clickUrl != null && !clickUrl.isEmpty()) {
            intent.putExtra("click_url", clickUrl);
        }
        // If MainActivity is already on top, it is reused and receives this intent instead of a
        // new instance being started.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The same number is the request code and the notification id. Because request codes
        // differ, FLAG_UPDATE_CURRENT cannot overwrite the click_url extra of an earlier, still
        // visible notification.
        int nId = notificationId.getAndIncrement();
        PendingIntent pendingIntent = PendingIntent.getActivity(context, nId, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // Het icoon voor de statusbalk. Bestaat het niet, dan valt het terug
        // op een standaardicoon van Android.
        int smallIcon = context.getResources()
                .getIdentifier("notification_icon", "drawable", context.getPackageName());
        // getIdentifier returns 0 when the resource is absent. The order is drawable, then mipmap,
        // then the system icon.
        if (smallIcon == 0) {
            smallIcon = context.getResources()
                    .getIdentifier("notification_icon", "mipmap", context.getPackageName());
        }
        if (smallIcon == 0) smallIcon = android.R.drawable.stat_notify_more;

        // The badge counter increments here, even if the NotificationManager below turns out to be
        // null.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, kanaalId)
                .setSmallIcon(smallIcon)
                .setContentTitle(titel)
                .setContentText(tekst)
                .setAutoCancel(true)
                .setNumber(badgeCount.incrementAndGet())
                .setColor(kleur)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setShowWhen(true)
                .setCategory("squawk".equals(channel) ? NotificationCompat.CATEGORY_ALARM
                        : "storing".equals(channel) ? NotificationCompat.CATEGORY_ERROR
                        : NotificationCompat.CATEGORY_EVENT)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(tekst));
        if (logo != null) builder.setLargeIcon(logo);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // With no NotificationManager nothing is shown, but Voorlezer still reads the message
        // aloud.
        if (nm != null) {
            nm.notify(nId, builder.build());
            Log.d(TAG, "Notificatie getoond: " + titel + " (kanaal: " + kanaalId + ")");
        }

        // Melding voorlezen
        Voorlezer.melding(context, channel, titel, tekst);
    }

    /**
     * Knop `testmelding` uit de instellingen: een melding op het gekozen
     * kanaal, met het logo en geluid van dat kanaal.
     */
    static void toonTestmelding(Context context, String soort) {
        Kanalen.Categorie cat = Kanalen.categorie(soort);
        // Putting the time in the title tells repeated tests apart. Locale.ROOT fixes the digit
        // format.
        String tijd = new SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(new Date());
        String tekst;
        switch (soort) {
            case "squawk":
                tekst = "Test: squawk 7700 Noodgeval, PH-ABC op 3000 ft boven Leeuwarden";
                break;
            case "heli":
                tekst = "Test: Airborne - UMCG Groningen";
                break;
            case "storing":
                tekst = "Test: ontvanger P2000 geeft al 10 minuten geen data";
                break;
            default:
                tekst = "Testmelding. Zo klinkt en ziet een " + cat.naam + "-melding eruit.";
        }
        // Het logo van het gekozen kanaal.
        String logoUrl;
        switch (soort) {
            case "squawk":
                logoUrl = "https://logos.example/P2000/Images/TileLogo/Squawk-7700.png";
                break;
            case "heli":
            case "lifeliner":
                logoUrl = "https://logos.example/P2000/Images/TileLogo/Lifeliner-logo.png";
                break;
            case "ambulance":
                logoUrl = "https://logos.example/P2000/Images/TileLogo/Ambulance-Logo.png";
                break;
            case "politie":
                logoUrl = "https://logos.example/P2000/Images/TileLogo/Politie-logo.png";
                break;
            case "brandweer":
                logoUrl = "https://logos.example/P2000/Images/TileLogo/Brandweer-logo.png";
                break;
            case "knrm":
                logoUrl = "https://logos.example/P2000/Images/TileLogo/KNRM-Logo.png";
                break;
            case "storing":
                logoUrl = "https://logos.example/P2000/Images/TileLogo/Storing-Logo.png";
                break;
            default:
                logoUrl = "https://logos.example/P2000/Images/TileLogo/Overig-Logo.png";
        }
        String titel = tijd + " " + cat.naam;
        // Het logo wordt mogelijk gedownload: daarom op een eigen thread.
        Context app = context.getApplicationContext();
        // The heli test uses "lifeliner" as category for colour and bundled logo. It runs off the
        // calling thread because logo() can do network I/O. Only the application context is held
        // by the thread.
        new Thread(() -> toon(app, soort, "heli".equals(soort) ? "lifeliner" : soort, titel, tekst, null, logoUrl)).start();
    }

    @Override
    public void onNewToken(String token) {
        // Het token gaat naar de PushNotifications-plugin van Capacitor.
        Log.d(TAG, "Nieuw FCM token");
        // A failure in the plugin must not take down the service. The token is then only logged as
        // not passed on.
        try {
            PushNotificationsPlugin.onNewToken(token);
        } catch (Throwable t) {
            Log.w(TAG, "Token doorgeven mislukt: " + t.getMessage());
        }
    }

    /** Zet de teller voor het badge-getal terug op nul. */
    public static void resetBadgeCount() {
        badgeCount.set(0);
    }

    /**
     * Het PNG-logo van een https-URL, gecachet in cacheDir/logos zodat elk
     * logo niet bij elke melding opnieuw downloadt.
     *
     * @param context de context voor de cachemap
     * @param url     een https-URL naar een PNG
     * @return de bitmap, of null als downloaden en cache beide mislukken
     */
    private static Bitmap logo(Context context, String url) {
        // Non-https URLs get no download, and the caller falls back to the bundled logo.
        if (!url.startsWith("https://")) return null;
        File dir = new File(context.getCacheDir(), "logos");
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        // The file name depends only on the URL's hashCode, so one URL always maps to the same
        // file.
        File cache = new File(dir, "v2_" + Integer.toHexString(url.hashCode()) + ".png");

        // A fresh cache file that fails to decode falls through to a new download.
        if (cache.exists() && (System.currentTimeMillis() - cache.lastModified()) < LOGO_CACHE_MS) {
            Bitmap cached = BitmapFactory.decodeFile(cache.getAbsolutePath());
            if (cached != null) return cached;
        }
        Bitmap fresh = download(url);
        if (fresh != null) {
            // Transparante rand wegsnijden en in een vierkant van 192 px zetten.
            Bitmap logo = vierkant(fresh, 192);
            try (FileOutputStream out = new FileOutputStream(cache)) {
                // The stored file is already squared to 192 px, so a cache hit skips the trimming
                // and scaling.
                logo.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (Exception ignore) { /* cache is voordeel, geen noodzaak */ }
            return logo;
        }
        // If the download fails, an expired cache file is still better than nothing.
        return cache.exists() ? BitmapFactory.decodeFile(cache.getAbsolutePath()) : null;
    }

    private static Bitmap download(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // The notification waits on this download, so each phase is capped at 4 s.
            conn.setConnectTimeout(4000);
            conn.setReadTimeout(4000);
            conn.connect();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            try (InputStream in = conn.getInputStream()) {
                // decodeStream returns null for data that is not an image.
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            Log.w(TAG, "Logo download mislukt: " + e.getMessage());
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Zet een logo gecentreerd in een vierkant van `grootte` pixels.
     *
     * @param bron    het logo
     * @param grootte de zijde in pixels van het vierkant
     * @return een transparant `grootte` x `grootte` vlak met het logo gecentreerd erin
     */
    private static Bitmap vierkant(Bitmap bron, int grootte) {
        Bitmap logo = bijsnijden(bron);
        Bitmap out = Bitmap.createBitmap(grootte, grootte, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        // Fits the longer side. For example, a 400×100 logo gives a scale of 0.48, producing
        // 192×48 placed at y offset 72.
        float schaal = Math.min(grootte / (float) logo.getWidth(), grootte / (float) logo.getHeight());
        int w = Math.round(logo.getWidth() * schaal);
        int h = Math.round(logo.getHeight() * schaal);
        canvas.drawBitmap(logo, null,
                new Rect((grootte - w) / 2, (grootte - h) / 2,
                        (grootte - w) / 2 + w, (grootte - h) / 2 + h),
                new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        return out;
    }

    /**
     * Snijdt de transparante rand weg, zodat het logo het vlak zo goed
     * mogelijk vult.
     *
     * @param bron een ARGB-bitmap met transparantie
     * @return dezelfde bitmap als die geen overtollige rand heeft, anders een
     * uitsnede die alleen het ondoorzichtige deel bestrijkt
     */
    private static Bitmap bijsnijden(Bitmap bron) {
        int w = bron.getWidth(), h = bron.getHeight();
        // Holds every pixel at once; 1000×1000 needs 1,000,000 ints, which is 4 MB.
        int[] px = new int[w * h];
        bron.getPixels(px, 0, w, 0, 0, w, h);
        // Bounds start inverted, so the first visible pixel sets all four.
        int links = w, rechts = -1, boven = h, onder = -1;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Alpha above 16 (out of 255) counts as visible, so a faint halo is trimmed too.
                if ((px[y * w + x] >>> 24) > 16) {
                    if (x < links) links = x;
                    if (x > rechts) rechts = x;
                    if (y < boven) boven = y;
                    if (y > onder) onder = y;
                }
            }
        }
        // A fully transparent image (no visible pixel found) or one with no border is returned
        // unchanged.
        if (rechts < 0 || (links == 0 && boven == 0 && rechts == w - 1 && onder == h - 1)) {
            return bron;
        }
        // Bounds are inclusive. For example, visible columns 10..89 give a width of 80.
        return Bitmap.createBitmap(bron, links, boven, rechts - links + 1, onder - boven + 1);
    }

    /**
     * Logo uit de bundel (drawable `logo_<categorie>`); valt terug op het
     * app-icoon.
     */
    private static Bitmap lokaalLogo(Context context, String categorie) {
        // Returns null when neither logo_<categorie> nor ic_launcher exists.
        int res = context.getResources().getIdentifier("logo_" + categorie, "drawable", context.getPackageName());
        if (res == 0) res = context.getResources().getIdentifier("ic_launcher", "mipmap", context.getPackageName());
        return res != 0 ? BitmapFactory.decodeResource(context.getResources(), res) : null;
    }

}
