/*
 * Tests of Kanalen's category mapping and sound and channel bookkeeping. Channel ids get a _n
 * version suffix whenever a category's sound is applied anew, and the tests check when that suffix
 * moves.
 */
package nl.zenvator.p2000;

import static org.junit.Assert.*;

import android.app.*;
import android.content.*;
import android.provider.*;

import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class KanalenTest {

    private final Context ctx = Toestel.context();
    private final NotificationManager nm = ctx.getSystemService(NotificationManager.class);

    @Test
    public void normaliseer() {
        // Types are matched after trimming and without regard to case, and a known type wins over
        // the server's channel. A null type falls back to the channel id, while an empty type with
        // the versioned id p2000_ambulance_1 gives default.
        String[][] gevallen = {  // type, kanaal van de server, categorie
            {"Lifeliner3", null, "lifeliner"}, {"medic", null, "lifeliner"}, {"MMT", null, "lifeliner"},
            {" oms ", null, "brandweer"}, {"kustwacht", null, "knrm"}, {"politie", "p2000_brandweer", "politie"},
            {"noodcode", null, "squawk"}, {"server", null, "storing"}, {null, "p2000_ambulance", "ambulance"},
            {"", "p2000_ambulance_1", "default"}, {"onbekend", null, "default"},
        };
        // The failure message names the type and channel of the row that failed.
        for (String[] g : gevallen) assertEquals(g[0] + "/" + g[1], g[2], Kanalen.normaliseer(g[0], g[1]));
    }

    @Test
    public void gekozenGeluidValtTerugOpDeStandaard() {
        // An unknown stored name falls back to the category default, here pager_prio1 for
        // brandweer. Silent and a valid name are kept, and an unknown category gets
        // pager_melodie2.
        Kanalen.prefs(ctx).edit().putString("geluid_brandweer", "verdwenen_geluid")
                .putString("geluid_politie", Kanalen.GELUID_STIL).putString("geluid_knrm", "sonar").apply();
        assertEquals("pager_prio1", Kanalen.gekozenGeluid(ctx, "brandweer"));
        assertEquals(Kanalen.GELUID_STIL, Kanalen.gekozenGeluid(ctx, "politie"));
        assertEquals("sonar", Kanalen.gekozenGeluid(ctx, "knrm"));
        assertEquals("pager_drie", Kanalen.gekozenGeluid(ctx, "ambulance"));
        assertEquals("pager_melodie2", Kanalen.gekozenGeluid(ctx, "bestaat_niet"));
    }

    @Test
    public void kiesGeluidZetDeCategorieOpEenNieuweKanaalversie() {
        // The first choice creates version _1; repeating the same choice changes nothing, and
        // silent means a channel without sound.
        Kanalen.kiesGeluid(ctx, "politie", Kanalen.GELUID_STIL);
        Kanalen.kiesGeluid(ctx, "politie", Kanalen.GELUID_STIL);  // geen verandering
        assertEquals("p2000_politie_1", Kanalen.kanaalId(ctx, "politie"));
        assertNull(nm.getNotificationChannel("p2000_politie_1").getSound());

        // In Android veranderd: dezelfde keuze maakt het kanaal opnieuw.
        nm.getNotificationChannel("p2000_politie_1").setSound(Settings.System.DEFAULT_NOTIFICATION_URI, null);
        assertTrue(Kanalen.inAndroidGewijzigd(ctx, "politie"));
        Kanalen.kiesGeluid(ctx, "politie", Kanalen.GELUID_STIL);
        assertEquals("p2000_politie_2", Kanalen.kanaalId(ctx, "politie"));
        assertFalse(Kanalen.inAndroidGewijzigd(ctx, "politie"));
    }

    @Test
    public void migratieGeeftElkeCategorieZonderGeldigGeluidEenmaligDeStandaard() {
        // A valid stored sound keeps the unversioned id, while an invalid one is replaced by the
        // default and gets channel _1 with that sound. The nine channels are one per category.
        Kanalen.prefs(ctx).edit().putString("geluid_brandweer", "sonar")
                .putString("geluid_ambulance", "verdwenen_geluid").apply();
        Kanalen.zorgVoorKanalen(ctx);
        assertEquals("p2000_brandweer", Kanalen.kanaalId(ctx, "brandweer"));
        assertEquals("sonar", Kanalen.gekozenGeluid(ctx, "brandweer"));
        assertEquals("p2000_ambulance_1", Kanalen.kanaalId(ctx, "ambulance"));
        assertEquals("pager_drie", Kanalen.prefs(ctx).getString("geluid_ambulance", null));
        assertTrue(nm.getNotificationChannel("p2000_ambulance_1").getSound().toString().endsWith("/raw/pager_drie"));
        assertEquals(9, nm.getNotificationChannels().size());

        // Politie had no stored sound, so the first run already moved it to _1. The migration runs
        // once, so a second run leaves it there although its stored sound is now invalid.
        Kanalen.prefs(ctx).edit().putString("geluid_politie", "verdwenen_geluid").apply();
        Kanalen.zorgVoorKanalen(ctx);  // al gedaan
        assertEquals("p2000_politie_1", Kanalen.kanaalId(ctx, "politie"));
    }
}
