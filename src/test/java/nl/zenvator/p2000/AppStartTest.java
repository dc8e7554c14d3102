package nl.zenvator.p2000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.view.WindowCompat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * De start van de app, zoals het startscherm van Android hem start, en daarna het
 * instellingen-scherm zoals de webapp het opent. Bewaart van beide schermen een PNG in
 * target/schermen (README: de startopdracht).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void startEnOpenInstellingenViaDeBridge() throws Exception {
        MainActivity main = Toestel.start();

        assertNotNull(main.getBridge().getPlugin("P2000Native"));
        assertNotNull(main.getBridge().getPlugin("PushNotifications"));
        assertEquals("https://p2000-app.example",
                shadowOf(main.getBridge().getWebView()).getLastLoadedUrl());
        NotificationManager nm = main.getSystemService(NotificationManager.class);
        for (Kanalen.Categorie c : Kanalen.CATEGORIEEN) {
            assertNotNull(c.sleutel, nm.getNotificationChannel(Kanalen.kanaalId(main, c.sleutel)));
        }
        assertTrue(Kanalen.prefs(main).getBoolean("migratie_14", false));
        assertEquals(0xFF131A22, ((ColorDrawable) main.getWindow().getDecorView().getBackground()).getColor());
        assertFalse(WindowCompat.getInsetsController(main.getWindow(), main.getWindow().getDecorView())
                .isAppearanceLightStatusBars());
        bewaar(main, "start.png");

        Toestel.roep(main, "P2000Native", "openInstellingen", new JSONObject());
        Intent geopend = shadowOf(main).getNextStartedActivity();
        assertEquals(InstellingenActivity.class.getName(), geopend.getComponent().getClassName());
        InstellingenActivity instellingen =
                Robolectric.buildActivity(InstellingenActivity.class, geopend).setup().get();

        List<String> teksten = new ArrayList<>();
        int kiezers = 0;
        for (View v : instellingen.getWindow().getDecorView().getTouchables()) {
            if (v instanceof Spinner) kiezers++;
        }
        verzamel(instellingen.getWindow().getDecorView(), teksten);
        assertEquals(9, kiezers);
        assertTrue(teksten.contains("Meldingen"));
        assertTrue(teksten.contains("✕  Sluiten"));
        assertTrue(teksten.contains("VOORLEZEN"));
        assertTrue(teksten.contains("ANDROID"));
        bewaar(instellingen, "instellingen.png");
    }

    private static void verzamel(View v, List<String> teksten) {
        if (v instanceof TextView) teksten.add(((TextView) v).getText().toString());
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) verzamel(g.getChildAt(i), teksten);
        }
    }

    /** Tekent het hele venster, ook wat onder de rand van het scherm doorloopt, naar een PNG. */
    private static void bewaar(Activity scherm, String naam) throws Exception {
        View venster = scherm.getWindow().getDecorView();
        int breedte = MeasureSpec.makeMeasureSpec(venster.getWidth(), MeasureSpec.EXACTLY);
        venster.measure(breedte, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        if (venster.getMeasuredHeight() < venster.getHeight()) {
            venster.measure(breedte, MeasureSpec.makeMeasureSpec(venster.getHeight(), MeasureSpec.EXACTLY));
        }
        venster.layout(0, 0, venster.getMeasuredWidth(), venster.getMeasuredHeight());
        Bitmap beeld = Bitmap.createBitmap(venster.getMeasuredWidth(), venster.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888);
        venster.draw(new Canvas(beeld));
        File bestand = new File("target/schermen", naam);
        bestand.getParentFile().mkdirs();
        try (FileOutputStream uit = new FileOutputStream(bestand)) {
            beeld.compress(Bitmap.CompressFormat.PNG, 100, uit);
        }
        System.out.println("Scherm bewaard: " + bestand.getAbsolutePath());
    }
}
