/*
 * Robolectric tests of the settings screen, driving its spinners, buttons, checkboxes and seek bar
 * and checking what follows in Kanalen's preferences, the notification channels and the media
 * players that were created. Screens and helpers come from Toestel, and every test starts the
 * screen anew. The @Before hook gives every player a 500 ms duration and records each player's
 * shadow in creation order. Tests can therefore pick players by the order in which sounds were
 * played. Several tests rebuild the screen, or pause and resume it, to see state that is only read
 * when the screen is set up or resumed.
 */
package nl.zenvator.p2000;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.net.*;
import android.provider.*;
import android.view.*;
import android.widget.*;

import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.util.*;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class InstellingenActivityTest {

    private final Context ctx = Toestel.context();
    private final NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    private final List<ShadowMediaPlayer> spelers = new ArrayList<>();

    @Before
    public void geluidenVanEenHalveSeconde() {
        // A 500 ms duration is short enough for Toestel.wacht(1000) in
        // luisterenSpeeltEenGeluidTegelijk to let a preview play to its end.
        ShadowMediaPlayer.setMediaInfoProvider(bron -> new MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((speler, schaduw) -> spelers.add(schaduw));
    }

    /**
     * The URI form expected both as channel sound and as player source for a sound in the app's
     * raw resources.
     */
    private static Uri raw(String geluid) {
        return Uri.parse("android.resource://nl.zenvator.p2000/raw/" + geluid);
    }

    @Test
    public void geluidKiezen() throws Exception {
        // The third spinner is the Politie row. Its 41 entries run from the default at index 0 to
        // the fixed Android-sound and vibrate-only entries at 39 and 40.
        Spinner politie = Toestel.views(Toestel.instellingen().get(), Spinner.class, null).get(2);
        assertEquals(41, politie.getCount());
        assertEquals("Standaard (Pager: kort signaal)", politie.getItemAtPosition(0));
        assertEquals("Standaard Android-geluid", politie.getItemAtPosition(39));
        assertEquals("Geen geluid (alleen trillen)", politie.getItemAtPosition(40));
        String oud = Kanalen.kanaalId(ctx, "politie");
        // Selecting the current sound again must leave the channel id as it was, so no channel is
        // rebuilt for a no-op.
        politie.getOnItemSelectedListener().onItemSelected(politie, null, 0, 0);  // hetzelfde geluid
        assertEquals(oud, Kanalen.kanaalId(ctx, "politie"));

        // A real change stores the choice, deletes the old channel and creates a new one with that
        // sound. It also previews the sound on the first player, and a rebuilt screen shows the
        // choice as selected.
        Toestel.kies(politie, "Sirene: wail");
        assertEquals("wail", Kanalen.gekozenGeluid(ctx, "politie"));
        assertTrue(shadowOf(nm).isChannelDeleted(oud));
        assertEquals(raw("wail"), nm.getNotificationChannel(Kanalen.kanaalId(ctx, "politie")).getSound());
        assertEquals(raw("wail"), spelers.get(0).getSourceUri());
        assertEquals("Sirene: wail",
                Toestel.views(Toestel.instellingen().get(), Spinner.class, null).get(2).getSelectedItem());
    }

    @Test
    public void luisterenSpeeltEenGeluidTegelijk() throws Exception {
        // Ambulance is set to silent so that its Luisteren button, the second one, has no sound to
        // play.
        Kanalen.prefs(ctx).edit().putString("geluid_ambulance", Kanalen.GELUID_STIL).apply();
        ActivityController<InstellingenActivity> scherm = Toestel.instellingen();
        List<Button> luister = Toestel.views(scherm.get(), Button.class, "▶  Luisteren");
        // Two clicks in a row end the first player before the second starts, so only one preview
        // sounds at a time.
        luister.get(0).performClick();
        luister.get(0).performClick();
        assertEquals(State.END, spelers.get(0).getState());
        assertEquals(State.STARTED, spelers.get(1).getState());
        assertEquals(raw("pager_prio1"), spelers.get(1).getSourceUri());
        // After 1000 ms the 500 ms sound has ended and its player is released.
        Toestel.wacht(1000);
        assertEquals(State.END, spelers.get(1).getState());  // uitgespeeld: losgelaten
        luister.get(0).performClick();
        // Pausing the screen ends a preview that is still playing.
        scherm.pause();
        assertEquals(State.END, spelers.get(2).getState());

        // A silent category makes no player, which leaves the count at 3, and shows a toast
        // instead.
        luister.get(1).performClick();
        assertEquals(3, spelers.size());
        assertEquals("Geen geluid: alleen trillen", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void testmeldingUitEenRij() throws Exception {
        // The fifth Testmelding button belongs to KNRM, and its notification must use KNRM's
        // current channel id.
        Toestel.views(Toestel.instellingen().get(), Button.class, "Testmelding").get(4).performClick();
        assertEquals("Testmelding KNRM / Kustwacht verstuurd", ShadowToast.getTextOfLatestToast());
        assertEquals(Kanalen.kanaalId(ctx, "knrm"), Toestel.wachtOpMeldingen(1).get(0).getChannelId());
    }

    @Test
    public void geluidDatInAndroidVeranderdIsTerugzetten() throws Exception {
        Toestel.instellingen();
        String oud = Kanalen.kanaalId(ctx, "politie");
        // The sound is changed directly on the channel, as a user would in Android's settings. The
        // rebuilt screen then offers exactly one reset button.
        nm.getNotificationChannel(oud).setSound(Settings.System.DEFAULT_NOTIFICATION_URI, null);
        InstellingenActivity scherm = Toestel.instellingen().get();
        List<Button> terug = Toestel.views(scherm, Button.class, "Terug naar geluid van de app");
        assertEquals(1, terug.size());

        // Resetting creates a new channel id with the app's default pager_kort sound and plays it.
        // The button disappears once the channel matches the app again.
        terug.get(0).performClick();
        Toestel.wacht(0);
        assertNotEquals(oud, Kanalen.kanaalId(ctx, "politie"));
        assertEquals(raw("pager_kort"), nm.getNotificationChannel(Kanalen.kanaalId(ctx, "politie")).getSound());
        assertEquals(State.STARTED, spelers.get(0).getState());
        assertTrue(Toestel.views(scherm, Button.class, "Terug naar geluid van de app").isEmpty());
    }

    @Test
    public void voorlezenInstellen() throws Exception {
        // A stored rate of 1.2 shows as progress 6 and progress 10 stores 1.6, which fits rate =
        // 0.6 + progress × 0.1.
        Kanalen.prefs(ctx).edit().putFloat("spreeksnelheid", 1.2f).apply();
        InstellingenActivity scherm = Toestel.instellingen().get();
        List<CheckBox> vakjes = Toestel.views(scherm, CheckBox.class, null);
        // The parent of the first checkbox is the options panel, which stays hidden until reading
        // aloud is switched on.
        View opties = (View) vakjes.get(0).getParent();
        assertEquals(View.GONE, opties.getVisibility());
        Toestel.views(scherm, CompoundButton.class, "Meldingen voorlezen").get(0).performClick();
        assertTrue(Kanalen.voorlezenAan(ctx));
        assertEquals(View.VISIBLE, opties.getVisibility());

        // By default every category is read aloud except Server en storingen.
        for (CheckBox vakje : vakjes) {
            assertEquals(!"Server en storingen".equals(vakje.getText().toString()), vakje.isChecked());
        }
        // The third checkbox is Politie; unticking it turns reading off for that category only.
        vakjes.get(2).performClick();
        assertFalse(Kanalen.voorlezenVoor(ctx, "politie"));

        SeekBar balk = Toestel.views(scherm, SeekBar.class, null).get(0);
        assertEquals(6, balk.getProgress());
        shadowOf(balk).getOnSeekBarChangeListener().onProgressChanged(balk, 10, true);
        assertEquals(1.6f, Kanalen.spreeksnelheid(ctx), 0.001f);
    }

    @Test
    public void waarschuwingBovenaan() throws Exception {
        ActivityController<InstellingenActivity> scherm = Toestel.instellingen();
        // The warning view is a private field of the activity, reached by reflection.
        TextView waarschuwing = ReflectionHelpers.getField(scherm.get(), "waarschuwing");
        assertEquals(View.GONE, waarschuwing.getVisibility());

        shadowOf(nm).setNotificationsEnabled(false);
        // The warning is only refreshed on resume, so each change is followed by pause and resume.
        scherm.pause().resume();
        assertTrue(waarschuwing.getText().toString().startsWith("⚠ Meldingen staan uit voor deze app."));
        assertEquals(View.VISIBLE, waarschuwing.getVisibility());

        shadowOf(nm).setNotificationsEnabled(true);
        for (String sleutel : new String[] {"politie", "storing"}) {
            // Channels set to IMPORTANCE_NONE are listed by name after the prefix, in category
            // order.
            nm.getNotificationChannel(Kanalen.kanaalId(ctx, sleutel)).setImportance(NotificationManager.IMPORTANCE_NONE);
        }
        scherm.pause().resume();
        assertEquals("⚠ Uitgezet in Android: Politie, Server en storingen", waarschuwing.getText().toString());
    }

    @Test
    public void knoppenNaarAndroid() throws Exception {
        InstellingenActivity scherm = Toestel.instellingen().get();
        Button meldingen = Toestel.views(scherm, Button.class, "Meldingsinstellingen van Android").get(0);
        Button accu = Toestel.views(scherm, Button.class, "Batterijbeperking voor deze app uitzetten").get(0);
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:nl.zenvator.p2000"));
        Intent accuLijst = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        // With no resolve checks, the notification button opens Android's per-app notification
        // screen for this package. The battery button opens the app details screen.
        meldingen.performClick();
        Intent geopend = shadowOf(scherm).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, geopend.getAction());
        assertEquals("nl.zenvator.p2000", geopend.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        accu.performClick();
        assertTrue(details.filterEquals(shadowOf(scherm).getNextStartedActivity()));

        // Een toestel dat steeds alleen het andere scherm kent
        ResolveInfo android = new ResolveInfo();
        android.activityInfo = new ActivityInfo();
        android.activityInfo.packageName = "com.android.settings";
        // From here an intent only starts if a resolve info is registered for it. Each setup
        // leaves exactly one settings screen reachable, and both buttons must fall back to
        // whichever one that is.
        shadowOf(scherm.getApplication()).checkActivities(true);
        shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(details, android);
        meldingen.performClick();
        assertTrue(details.filterEquals(shadowOf(scherm).getNextStartedActivity()));
        shadowOf(ctx.getPackageManager()).removeResolveInfosForIntent(details, "com.android.settings");
        shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(accuLijst, android);
        accu.performClick();
        assertTrue(accuLijst.filterEquals(shadowOf(scherm).getNextStartedActivity()));
    }

    @Test
    public void sluitenEnVoetregel() throws Exception {
        InstellingenActivity scherm = Toestel.instellingen().get();
        // The footer shows the app name and version once; both the top close button and the bottom
        // done button finish the activity.
        assertEquals(1, Toestel.views(scherm, TextView.class, "P2000 Monitor 1.4").size());
        Toestel.views(scherm, Button.class, "✕  Sluiten").get(0).performClick();
        assertTrue(scherm.isFinishing());
        scherm = Toestel.instellingen().get();
        Toestel.views(scherm, Button.class, "Klaar, terug naar de app").get(0).performClick();
        assertTrue(scherm.isFinishing());
    }
}
