/*
 * Tests reading pushes aloud under Robolectric. A test writes its settings to Kanalen.prefs,
 * delivers a data push through Toestel, and advances the main looper in time. It then checks the
 * last shadowed TextToSpeech instance for the spoken text, rate and language. The settings-screen
 * test finds the switch and the button by their visible labels.
 */
package nl.zenvator.p2000;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.media.*;
import android.os.*;
import android.speech.tts.*;
import android.widget.*;

import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.*;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class VoorlezerTest {

    private final Context ctx = Toestel.context();

    /** De gestarte engine, nadat Android meldt dat hij klaar is. */
    private static ShadowTextToSpeech spreker() {
        // Calling the stored init listener with SUCCESS plays the part of Android reporting the
        // engine ready; the assertions then read what was spoken after this callback.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return shadowOf(tts);
    }

    private static float snelheid(ShadowTextToSpeech spreker) {
        // The rate sits as an int percentage in the private Bundle of the wrapped TextToSpeech, so
        // 1.3f is stored as 130 and divides back to 1.3.
        Bundle params = ReflectionHelpers.getField(ReflectionHelpers.getField(spreker, "tts"), "mParams");
        return params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE) / 100f;
    }

    @Test
    public void pushWordtNaHetMeldingsgeluidVoorgelezen() {
        Kanalen.prefs(ctx).edit().putBoolean("voorlezen", true).putFloat("spreeksnelheid", 1.3f).apply();
        Toestel.push(Map.of("titel", "P 1 BDH-01 Gebouwbrand", "tekst", "Voorstraat Harlingen",
                "provincie", "friesland", "categorie", "brandweer"));
        // Idling 100 ms short of NA_GELUID_MS and finding no engine, then idling the last 100 ms,
        // pins the start of speech to that delay.
        Toestel.wacht(Voorlezer.NA_GELUID_MS - 100);
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
        Toestel.wacht(100);

        ShadowTextToSpeech spreker = spreker();
        // Expected: the title, the capitalised province and a full stop, then the text.
        assertEquals("P 1 BDH-01 Gebouwbrand Friesland. Voorstraat Harlingen", spreker.getLastSpokenText());
        assertEquals(1.3f, snelheid(spreker), 0.001f);
        assertEquals("nl", spreker.getCurrentLanguage().getLanguage());
        // One more idle of the main looper lets the engine shut down after speaking.
        Toestel.wacht(0);
        assertTrue(spreker.isShutdown());
    }

    @Test
    public void stilAlsVoorlezenUitStaatOfDeTelefoonStilMoetZijn() {
        Map<String, String> push = Map.of("titel", "Test", "tekst", "tekst", "categorie", "politie");
        AudioManager audio = ctx.getSystemService(AudioManager.class);
        // Each of the five pushes hits a different reason to stay silent.
        Toestel.push(push);  // voorlezen staat standaard uit
        Kanalen.prefs(ctx).edit().putBoolean("voorlezen", true).putBoolean("voorlezen_politie", false).apply();
        Toestel.push(push);  // uit voor deze categorie
        Kanalen.prefs(ctx).edit().putBoolean("voorlezen_politie", true).apply();
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        Toestel.push(push);
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        Toestel.push(push);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        ctx.getSystemService(NotificationManager.class)
                .setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);  // Niet storen
        Toestel.push(push);
        // Ten seconds is well past NA_GELUID_MS, so a null instance means none of the pushes
        // spoke.
        Toestel.wacht(10_000);
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    @Test
    public void maakZinLaatDeKloktijdWeg() {
        // Only a leading hh:mm:ss time is dropped; 12:30 later in the title stays, and an empty
        // text leaves the title without a full stop.
        assertEquals("Brandweer Friesland. P 1", Voorlezer.maakZin("17:02:11 Brandweer Friesland", "P 1"));
        assertEquals("A1 Ambulance 12:30. Rit", Voorlezer.maakZin("A1 Ambulance 12:30", "Rit"));
        assertEquals("Overig", Voorlezer.maakZin("Overig", ""));
    }

    @Test
    public void knopTestVoorlezenSpreektHetVoorbeeld() throws Exception {
        Kanalen.prefs(ctx).edit().putFloat("spreeksnelheid", 0.8f).apply();
        InstellingenActivity scherm = Toestel.instellingen().get();
        // Voorlezen is off by default, so one click on the switch turns it on.
        Toestel.views(scherm, CompoundButton.class, "Meldingen voorlezen").get(0).performClick();
        Toestel.views(scherm, Button.class, "Test voorlezen").get(0).performClick();
        Toestel.wacht(0);
        ShadowTextToSpeech spreker = spreker();
        assertEquals("Brandweer Friesland. P 1 BDH-01 Gebouwbrand Woning Voorstraat Harlingen 8861BM 023456",
                spreker.getLastSpokenText());
        assertEquals(0.8f, snelheid(spreker), 0.001f);
    }
}
