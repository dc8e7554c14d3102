package nl.zenvator.p2000;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.Locale;

/**
 *  Leest meldingen voor met de TextToSpeech van Android, in het Nederlands.
 *
 *  Voorlezen staat aan of uit in de instellingen (Kanalen.voorlezenAan),
 *  ook per categorie (Kanalen.voorlezenVoor). Staat de telefoon op stil of
 *  trillen, of staat Niet storen aan, dan blijft het stil.
 */
public final class Voorlezer {

    /** Wachttijd na het tonen van de melding, zodat eerst het meldingsgeluid klinkt. */
    static final long NA_GELUID_MS = 3000;

    private static final Locale NEDERLANDS = new Locale("nl", "NL");
    private static final String ZIN_ID = "p2000_zin";

    private Voorlezer() {}

    /** Leest een getoonde melding voor, na het meldingsgeluid, als dat mag. */
    static void melding(Context ctx, String channel, String titel, String tekst) {
        if (!Kanalen.voorlezenAan(ctx) || !Kanalen.voorlezenVoor(ctx, channel)) return;
        if (!magSpreken(ctx)) return;
        spreek(ctx, maakZin(titel, tekst), NA_GELUID_MS);
    }

    /** Leest een zin meteen voor (knop "Test voorlezen"), op de gekozen snelheid. */
    static void test(Context ctx, String zin) {
        spreek(ctx, zin, 0);
    }

    /** De zin die wordt uitgesproken: de titel zonder de kloktijd vooraan
     *  (testmeldingen beginnen met HH:mm:ss), daarna de tekst. */
    static String maakZin(String titel, String tekst) {
        String t = titel.replaceFirst("^\\d{2}:\\d{2}:\\d{2}\\s+", "");
        return tekst.isEmpty() ? t : t + ". " + tekst;
    }

    /** Niet spreken als de beltoon op stil of trillen staat, of als Niet storen aan staat. */
    private static boolean magSpreken(Context ctx) {
        AudioManager am = ctx.getSystemService(AudioManager.class);
        if (am != null && am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) return false;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // INTERRUPTION_FILTER_ALL (of onbekend) betekent: Niet storen staat uit.
        return nm == null || nm.getCurrentInterruptionFilter() <= NotificationManager.INTERRUPTION_FILTER_ALL;
    }

    /** Start na `wachtMs` een TextToSpeech, spreekt de zin en laat de engine daarna los. */
    private static void spreek(Context ctx, String zin, long wachtMs) {
        Context app = ctx.getApplicationContext();
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            TextToSpeech[] tts = new TextToSpeech[1];
            tts[0] = new TextToSpeech(app, status -> {
                if (status != TextToSpeech.SUCCESS) {
                    tts[0].shutdown();
                    return;
                }
                tts[0].setLanguage(NEDERLANDS);
                tts[0].setSpeechRate(Kanalen.spreeksnelheid(app));
                tts[0].setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override public void onStart(String id) { }
                    @Override public void onDone(String id) { tts[0].shutdown(); }
                    @Override public void onError(String id) { tts[0].shutdown(); }
                });
                if (tts[0].speak(zin, TextToSpeech.QUEUE_FLUSH, null, ZIN_ID) != TextToSpeech.SUCCESS) {
                    tts[0].shutdown();
                }
            });
        }, wachtMs);
    }
}
