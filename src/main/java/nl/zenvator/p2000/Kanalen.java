package nl.zenvator.p2000;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 *  Notificatiekanalen en geluiden van de P2000-app.
 *
 *  Elke categorie heeft een VASTE sleutel (bv. "brandweer"). Het
 *  daadwerkelijke Android-kanaal krijgt bij een geluidswijziging een
 *  VERSIE-achtervoegsel (bv. "p2000_brandweer_1"), omdat Android het
 *  geluid van een bestaand kanaal niet meer laat wijzigen.
 *
 *  Het geluid wordt opgehaald uit raw/. De lijst met beschikbare
 *  geluiden staat in ALLE_GELUIDEN.
 */
public final class Kanalen {

    /**
     * Every setting in this class (sound choices, channel versions, the migration flag and the
     * read-aloud switches) is kept in this one preferences file, so renaming it loses all of them.
     */
    static final String PREFS = "p2000_meldingen";

    /** Bijzondere "geluid"-waarden: geen geluid, resp. het standaard
     *  Android-notificatiegeluid. Alle andere waarden zijn raw-resource-namen. */
    static final String GELUID_STIL   = "_stil";
    /**
     * Special values start with "_". gekozenGeluid and migreer accept any value with that prefix
     * without looking for a raw file, so a raw sound name must not start with "_".
     */
    static final String GELUID_ANDROID = "_android";

    /** Markeert dat de migratie van 1.4 al gedaan is */
    private static final String MIGRATIE = "migratie_14";

    // ============================================================
    // Categorieen (vaste sleutel per categorie)
    // ============================================================

    static final class Categorie {
        final String sleutel;        // interne sleutel (ook de pref-naam)
        final String kanaal;         // stamnaam van het Android-kanaal
        final String naam;           // weergavenaam van het kanaal
        final String beschrijving;   // korte uitleg
        final int    belang;         // Android IMPORTANCE_*
        final String standaardGeluid;// raw-naam
        final int    kleur;          // lichtkleur van het kanaal

        /**
         * sleutel is also the suffix of the keys "geluid_<sleutel>" and "versie_<sleutel>", so
         * changing it drops the stored sound and channel version for that category.
         */
        Categorie(String sleutel, String kanaal, String naam,
                  String beschrijving, int belang,
                  String standaardGeluid, int kleur) {
            this.sleutel = sleutel;
            this.kanaal  = kanaal;
            this.naam    = naam;
            this.beschrijving = beschrijving;
            this.belang  = belang;
            this.standaardGeluid = standaardGeluid;
            this.kleur   = kleur;
        }
    }

    /** Alle categorieen. */
    static final List<Categorie> CATEGORIEEN = new ArrayList<>();
    static {
        CATEGORIEEN.add(new Categorie("brandweer", "p2000_brandweer",
            "Brandweer", "P2000 Brandweer- en OMS-meldingen",
            NotificationManager.IMPORTANCE_HIGH, "pager_prio1", 0xFFE53935));
        CATEGORIEEN.add(new Categorie("ambulance", "p2000_ambulance",
            "Ambulance", "P2000 Ambulancemeldingen",
            NotificationManager.IMPORTANCE_HIGH, "pager_drie", 0xFFFDD835));
        CATEGORIEEN.add(new Categorie("politie", "p2000_politie",
            "Politie", "P2000 Politiemeldingen",
            NotificationManager.IMPORTANCE_DEFAULT, "pager_kort", 0xFF1E5BD8));
        CATEGORIEEN.add(new Categorie("lifeliner", "p2000_lifeliner",
            "MMT-inzet", "P2000-alarmering voor de MMT (Lifeliner)",
            NotificationManager.IMPORTANCE_HIGH, "pager_wissel", 0xFFFFD600));
        CATEGORIEEN.add(new Categorie("knrm", "p2000_knrm",
            "KNRM / Kustwacht", "KNRM-reddingboten en Kustwacht",
            NotificationManager.IMPORTANCE_DEFAULT, "semafoon_lang", 0xFF0099FF));
        CATEGORIEEN.add(new Categorie("heli", "p2000_heli",
            "HeliTracker", "Traumaheli of Kustwacht start op of komt airborne (ADS-B)",
            NotificationManager.IMPORTANCE_HIGH, "turbine_start", 0xFFFF6D00));
        CATEGORIEEN.add(new Categorie("squawk", "p2000_squawk",
            "Noodsquawk", "Vliegtuig met noodcode 7700, 7600 of 7500",
            NotificationManager.IMPORTANCE_HIGH, "atc_alarm", 0xFFD50000));
        CATEGORIEEN.add(new Categorie("storing", "p2000_storing",
            "Server en storingen", "Meldingen als er iets uitvalt op de server",
            NotificationManager.IMPORTANCE_HIGH, "storing", 0xFF9E9E9E));
        CATEGORIEEN.add(new Categorie("default", "p2000_default",
            "Overig", "Overige meldingen",
            NotificationManager.IMPORTANCE_DEFAULT, "pager_melodie2", 0xFFFF9900));
    }

    // ============================================================
    // Beschikbare geluiden (raw-bronnen)
    // ============================================================

    /** Alle geluiden: raw-bestandsnaam + een korte beschrijving. */
    private static final String[][] ALLE_GELUIDEN = {
        // Pagergeluiden (typische P2000-pieptonen)
        {"pager_prio1", "Pager: prio 1-alarm"},
        {"pager_drie", "Pager: 3 x 3 piepjes"},
        {"pager_wissel", "Pager: wisseltoon"},
        {"pager_oplopend", "Pager: steeds harder"},
        {"tril_en_piep", "Pager: trilalarm en piep"},
        {"pager_melodie2", "Pager: melodietje"},
        {"pager_bos", "Pager: dubbele toonreeks"},
        {"pager_kort", "Pager: kort signaal"},
        // Semafoon en sirenes
        {"semafoon_lang", "Semafoon: lange piepen"},
        {"semafoon_numeriek", "Semafoon: lang + kort"},
        {"tweetoon", "Sirene: twee-toon"},
        {"yelp", "Sirene: yelp"},
        {"wail", "Sirene: wail"},
        {"wupwup", "Sirene: wup-wup"},
        {"luchtalarm", "Sirene: luchtalarm"},
        // Kazernegeluiden
        {"uitrukbel", "Kazerne: uitrukbel"},
        {"kazernegong", "Kazerne: gong"},
        {"omroepgong", "Kazerne: omroepgong"},
        {"alarmzoemer", "Kazerne: alarmzoemer"},
        // Lucht
        {"turbine_start", "Lucht: turbine start op"},
        {"rotor", "Lucht: rotor"},
        {"atc_alarm", "Lucht: cockpit-alarm"},
        {"noodalarm", "Lucht: noodalarm"},
        // Water
        {"scheepshoorn", "Water: scheepshoorn"},
        {"sonar", "Water: sonar"},
        // Systeem (storingen / herstel)
        {"storing", "Systeem: storing (dalend)"},
        {"hersteld", "Systeem: hersteld (stijgend)"},
        // Rustige geluiden
        {"zacht_belletje", "Rustig: zacht belletje"},
        {"ding_dong", "Rustig: ding-dong"},
        {"druppel", "Rustig: druppel"},
        {"kort_tik", "Rustig: kort tikje"},
        {"radio_piep", "Rustig: radio-piep"},
        // Oude geluiden uit versie 1.0
        {"brandweer", "Oud: brandweer (versie 1.0)"},
        {"ambulance", "Oud: ambulance (versie 1.0)"},
        {"politie", "Oud: politie (versie 1.0)"},
        {"lifeliner", "Oud: lifeliner (versie 1.0)"},
        {"knrm", "Oud: KNRM (versie 1.0)"},
        {"heli", "Oud: heli (versie 1.0)"},
        {"default_sound", "Oud: overig (versie 1.0)"},
    };

    // ============================================================
    // Hulpfuncties
    // ============================================================

    private Kanalen() {}

    static Categorie categorie(String sleutel) {
        for (Categorie c : CATEGORIEEN) {
            if (c.sleutel.equals(sleutel)) return c;
        }
        // Unknown keys, including null, map to "default". This recursion ends only because that
        // entry exists in CATEGORIEEN.
        return categorie("default");
    }

    /** Zet een type om naar een geldige categorie-sleutel. */
    static String normaliseer(String type, String kanaal) {
        // Order matters: all type checks run before the server channel is looked at, so a
        // recognised type always wins. Null or empty types fall through to the channel match or to
        // "default". The channel is compared with the stem name only, so a versioned id such as
        // "p2000_brandweer_1" is not recognised.
        String t = type == null ? "" : type.trim().toLowerCase();
        if (t.startsWith("lifeliner") || t.startsWith("medic") || t.equals("mmt")) return "lifeliner";
        if (t.equals("oms") || t.equals("brandweer")) return "brandweer";
        if (t.equals("kustwacht") || t.equals("knrm")) return "knrm";
        if (t.equals("ambulance") || t.equals("politie") || t.equals("heli")) return t;
        // Vliegtuignoodcode
        if (t.contains("squawk") || t.startsWith("nood") || t.equals("emergency")) return "squawk";
        // Serverstoring / beheermeldingen: eigen, opvallende categorie
        if (t.equals("storing") || t.equals("beheer") || t.equals("server")) return "storing";
        // Heeft de server een kanaal meegegeven dat herkenbaar is? Gebruik die.
        if (kanaal != null) {
            for (Categorie c : CATEGORIEEN) {
                if (c.kanaal.equals(kanaal)) return c.sleutel;
            }
        }
        return "default";
    }

    /** Welke geluiden daadwerkelijk als kies-optie worden aangeboden.
     *  Er wordt gecontroleerd welke raw-bestanden in de app zitten;
     *  ontbrekende bestanden worden niet getoond. */
    static List<Geluid> geluiden(Context ctx) {
        // Only raw files present in this build are offered. The Android default and silent options
        // are always appended last, so the list is never empty.
        List<Geluid> lijst = new ArrayList<>();
        for (String[] paar : ALLE_GELUIDEN) {
            if (rawBestaat(ctx, paar[0])) lijst.add(new Geluid(paar[0], paar[1]));
        }
        lijst.add(new Geluid(GELUID_ANDROID, "Standaard Android-geluid"));
        lijst.add(new Geluid(GELUID_STIL, "Geen geluid (alleen trillen)"));
        return lijst;
    }

    static final class Geluid {
        final String id; final String naam;
        Geluid(String id, String naam) { this.id = id; this.naam = naam; }
    }

    /** Ligt er een raw-bestand met deze naam in de app? */
    static boolean rawBestaat(Context ctx, String raw) {
        // getIdentifier returns 0 when no resource of that name and type exists.
        return ctx.getResources().getIdentifier(raw, "raw", ctx.getPackageName()) != 0;
    }

    /** Zet een geluid-id naar een URI die een notificatiekanaal of melding kan
     *  gebruiken. Geeft null bij "stil" (kanaal zonder geluid).
     *  Valt terug op het standaard notificatiegeluid als de raw-naam niet bestaat. */
    static Uri geluidUri(Context ctx, String geluid) {
        if (GELUID_STIL.equals(geluid)) return null;
        if (GELUID_ANDROID.equals(geluid)) return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // An unknown name, including a marker such as "_forceer", falls back to the system default
        // sound rather than to silence.
        if (!rawBestaat(ctx, geluid)) return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        return Uri.parse("android.resource://" + ctx.getPackageName() + "/raw/" + geluid);
    }

    static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Het voor deze categorie gekozen geluid (of de standaard,
     *  als dat geluid in deze app-build niet meer bestaat). */
    static String gekozenGeluid(Context ctx, String sleutel) {
        Categorie c = categorie(sleutel);
        SharedPreferences p = prefs(ctx);
        String g = p.getString("geluid_" + c.sleutel, null);
        // Any stored value starting with "_" is returned as is, "_forceer" included. Only a plain
        // name whose raw file is gone is replaced by the category default.
        if (g == null || g.startsWith("_") || rawBestaat(ctx, g)) {
            // nog nooit gekozen, speciaal (_stil/_android), of bestaand
            return g != null ? g : c.standaardGeluid;
        }
        // gekozen geluid bestaat niet (meer) -> terugval op standaard
        return c.standaardGeluid;
    }

    /** Het kanaal-versienummer voor deze categorie. */
    static int versie(Context ctx, String sleutel) {
        return prefs(ctx).getInt("versie_" + sleutel, 0);
    }

    /** De id van het Android-kanaal waar meldingen van deze categorie
     *  op worden gezet. Bij versie 0 is dat de stamnaam, anders met versienummer. */
    static String kanaalId(Context ctx, String sleutel) {
        Categorie c = categorie(sleutel);
        int v = versie(ctx, c.sleutel);
        // Example: version 0 gives "p2000_brandweer", and version 2 gives "p2000_brandweer_2".
        return v == 0 ? c.kanaal : c.kanaal + "_" + v;
    }

    // ============================================================
    // Migratie
    // ============================================================

    /** Eenmalig: elke categorie zonder geldig gekozen geluid krijgt het
     *  standaardgeluid op een nieuw (geversioneerd) kanaal. */
    static void migreer(Context ctx) {
        SharedPreferences p = prefs(ctx);
        // The flag is stored before the loop, so a later start never repeats the migration.
        if (p.getBoolean(MIGRATIE, false)) return;     // al gedaan
        p.edit().putBoolean(MIGRATIE, true).apply();
        for (Categorie c : CATEGORIEEN) {
            String g = p.getString("geluid_" + c.sleutel, null);
            if (g == null || (!g.startsWith("_") && !rawBestaat(ctx, g))) {
                // Writing "_forceer" first makes the stored choice differ from the default. This
                // keeps kiesGeluid from returning early, so the category always moves to a new
                // channel version.
                p.edit().putString("geluid_" + c.sleutel, "_forceer").apply();
                kiesGeluid(ctx, c.sleutel, c.standaardGeluid);
            }
        }
    }

    /** Aanroepen als de app opstart (MainActivity.onCreate).
     *  Voert de migratie eenmalig uit en maakt daarna alle notificatiekanalen aan. */
    static void zorgVoorKanalen(Context ctx) {
        // Channels exist only from API 26. Below that, neither the migration nor channel creation
        // runs.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        // The migration may raise channel versions, so it runs first. The loop below then creates
        // each channel under its current id.
        migreer(ctx);
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;
        for (Categorie c : CATEGORIEEN) {
            maakKanaal(ctx, nm, c, kanaalId(ctx, c.sleutel), gekozenGeluid(ctx, c.sleutel));
        }
    }

    /** Maak (of werk bij) een notificatiekanaal.
     *
     * @param id      volledige kanaal-id (mag versienummer bevatten)
     * @param geluid  gekozen geluid-id (of GELUID_STIL)
     */
    private static void maakKanaal(Context ctx, NotificationManager nm,
                                   Categorie c, String id, String geluid) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        NotificationChannel ch = new NotificationChannel(id, c.naam, c.belang);
        ch.setDescription(c.beschrijving);

        // Geluid. Op Android 26+ neemt het kanaal bij aanmaken het
        // geluid over; latere wijziging via createNotificationChannel()
        // wordt genegeerd. Daarom nieuw kanaal + verwijder oud-id.
        Uri uri = geluidUri(ctx, geluid);
        if (uri == null) {
            ch.setSound(null, null);
        } else {
            AudioAttributes aa = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
            ch.setSound(uri, aa);
        }

        ch.enableVibration(true);
        // Android reads the pattern as alternating off/on milliseconds: no delay, then three 400
        // ms pulses with 150 ms pauses, 1.5 s in total.
        if ("squawk".equals(c.sleutel)) {
            // Vliegtuignoodcode: eigen trilpatroon
            ch.setVibrationPattern(new long[]{0, 400, 150, 400, 150, 400});
        }
        ch.enableLights(true);
        ch.setLightColor(c.kleur);
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(ch);
    }

    /** Sla de nieuwe geluid-keuze voor een categorie op, en zorg
     *  ervoor dat het Android-kanaal met het nieuwe geluid wordt aangemaakt.
     *
     *  Op Android 8.0+ ligt het geluid vast bij het aanmaken van een
     *  notificatiekanaal. De nieuwe instelling wordt daarom op een nieuw
     *  kanaal vastgelegd, na verwijderen van het huidige kanaal. */
    static void kiesGeluid(Context ctx, String sleutel, String geluid) {
        Categorie c = categorie(sleutel);
        // The method also proceeds when the existing channel's sound differs from the stored
        // choice. Picking the same sound again therefore rebuilds a channel whose sound was
        // changed in the system settings.
        if (geluid.equals(gekozenGeluid(ctx, c.sleutel)) && !inAndroidGewijzigd(ctx, c.sleutel)) {
            return;       // geen verandering
        }

        // Verhoog de kanaal-versie voor deze categorie.
        int nieuw = versie(ctx, c.sleutel) + 1;

        // The version is raised and stored even below API 26 or without a NotificationManager. The
        // next channel then just gets a higher suffix.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            if (nm != null) {
                // Verwijder het huidige kanaal van deze categorie en maak
                // het nieuwe kanaal aan.
                nm.deleteNotificationChannel(kanaalId(ctx, c.sleutel));
                // The id is built from nieuw directly, because the stored version is only written
                // after this.
                maakKanaal(ctx, nm, c, c.kanaal + "_" + nieuw, geluid);
            }
        }

        // Sla de keuze op nadat het kanaal is aangemaakt.
        prefs(ctx).edit()
            .putString("geluid_" + c.sleutel, geluid)
            .putInt("versie_" + c.sleutel, nieuw)
            .apply();
    }

    /** Controleert of het geluid van het kanaal afwijkt van het gekozen
     *  geluid van de categorie (bv. omdat het in de Android-instellingen
     *  is aangepast). */
    static boolean inAndroidGewijzigd(Context ctx, String sleutel) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return false;
        NotificationChannel k = nm.getNotificationChannel(kanaalId(ctx, sleutel));
        if (k == null) return false;
        Uri inKanaal = k.getSound();
        Uri gekozen  = geluidUri(ctx, gekozenGeluid(ctx, sleutel));
        // If either URI is null, the result is true unless both are null (null means silent).
        // Non-null URIs are compared by their string form. A missing channel counts as unchanged.
        if (inKanaal == null || gekozen == null) return inKanaal != gekozen;
        return !inKanaal.toString().equals(gekozen.toString());
    }

    // ============================================================
    // Herstel
    // ============================================================

    /** Zet het huidige geluid geforceerd op een NIEUW kanaal. */
    static void herstel(Context ctx, String sleutel) {
        String huidig = gekozenGeluid(ctx, sleutel);
        // The marker makes the stored choice differ from huidig, so kiesGeluid cannot return
        // early. It always creates a fresh channel version with the same sound.
        prefs(ctx).edit().putString("geluid_" + sleutel, "_forceer").apply();
        kiesGeluid(ctx, sleutel, huidig);
    }

    // ============================================================
    // VOORLEZEN VAN MELDINGEN (TTS)
    // per categorie aan/uit en spreeksnelheid.
    // ============================================================

    /** Globale schakelaar voor voorlezen. Standaard UIT. */
    static boolean voorlezenAan(Context ctx) {
        return prefs(ctx).getBoolean("voorlezen", false);
    }

    /** Lees deze categorie voor? Een opgeslagen keuze gaat voor de standaard.
     *
     *  Standaard staat alles aan, behalve storingen. */
    static boolean voorlezenVoor(Context ctx, String sleutel) {
        // With no stored choice, every category is read aloud except "storing".
        return prefs(ctx).getBoolean("voorlezen_" + sleutel, !"storing".equals(sleutel));
    }

    /** Spreeksnelheid. Standaard 1,0 (normaal). */
    static float spreeksnelheid(Context ctx) {
        return prefs(ctx).getFloat("spreeksnelheid", 1.0f);
    }
}
