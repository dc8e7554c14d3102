/*
 * Builds a settings screen entirely in code, with no layout XML, inside a scrolling vertical list.
 * It covers a sound choice per notification category, spoken read-out options, shortcuts to
 * Android's settings screens, and the app version. Every choice is written straight to Kanalen's
 * preferences when the control changes, so there is no save step. onResume refreshes a warning
 * about notifications switched off in Android, and onPause releases any preview sound. The whole
 * list can be rebuilt in place by clearing it and calling bouw again, which the restore button in
 * each sound row does.
 */
package nl.zenvator.p2000;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Scherm waar je de geluiden per soort melding kiest.
 */
public class InstellingenActivity extends AppCompatActivity {

    /**
     * Colours are ARGB ints with full alpha, used directly by setTextColor and GradientDrawable.
     */
    private static final int GRIJS = 0xFF93A1B0;
    private static final int ACCENT = 0xFFFF9900;
    private static final int TEKST = 0xFFE8EDF2;
    private static final int VLAK = 0xFF1C2530;

    /**
     * Root container that every section is added to; bouw fills it and the restore button empties
     * and refills it.
     */
    private LinearLayout lijst;
    /**
     * Warning label created by bouw and filled by werkWaarschuwingBij; it is replaced with a new
     * view each time the screen is rebuilt.
     */
    private TextView waarschuwing;
    /**
     * The one preview player; non-null only while a sound is prepared or playing, and released by
     * stopSpeler.
     */
    private MediaPlayer speler;

    @Override
    protected void onCreate(Bundle bundel) {
        super.onCreate(bundel);
        // Called before bouw, so the screen is built after Kanalen has had a chance to set up its
        // channels.
        Kanalen.zorgVoorKanalen(this);

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(getColor(R.color.p2000_achtergrond));
        lijst = new LinearLayout(this);
        lijst.setOrientation(LinearLayout.VERTICAL);
        int m = dp(16);
        lijst.setPadding(m, m, m, m);
        scroll.addView(lijst);
        setContentView(scroll);

        // Ruimte laten voor de systeembalken en een eventuele uitsparing
        ViewCompat.setOnApplyWindowInsetsListener(scroll, (v, windowInsets) -> {
            Insets ins =
                    windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()
                            | WindowInsetsCompat.Type.displayCutout());
            v.setPadding(ins.left, ins.top, ins.right, ins.bottom);
            // Returning CONSUMED stops the insets from reaching the child views, so the padding is
            // applied only once, on the ScrollView.
            return WindowInsetsCompat.CONSUMED;
        });

        bouw();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, so changes made in Android's settings show up
        // without rebuilding.
        werkWaarschuwingBij(); // zichtbare waarschuwing als een kanaal uit staat
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops and releases a playing preview when the screen leaves the foreground.
        stopSpeler();
    }

    /**
     * Adds all views to lijst in order: header, explanation, warning label, sound rows, read-out
     * section, Android section, back button and version footer. Because it only appends, a rebuild
     * must call lijst.removeAllViews() first.
     */
    private void bouw() {
        // Koptekst
        LinearLayout koptekst = new LinearLayout(this);
        koptekst.setOrientation(LinearLayout.HORIZONTAL);
        koptekst.setGravity(Gravity.CENTER_VERTICAL);
        TextView titel = tekst("Meldingen", 24, TEKST, true);
        // Width 0 with weight 1 makes the title take the remaining width and pushes the close
        // button to the right edge.
        koptekst.addView(titel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button sluit = knop("✕  Sluiten", true);
        sluit.setOnClickListener(view -> finish());
        // These explicit params replace the ones knop set, so the small button's left and top
        // margins do not apply here.
        koptekst.addView(sluit, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        lijst.addView(koptekst);

        TextView uitleg = tekst("Kies per soort melding een geluid. Met Luisteren hoor je het "
                + "geluid, Testmelding laat een echte proefmelding zien.", 14, GRIJS, false);
        lijst.addView(uitleg);

        // Waarschuwing als meldingen of een soort melding uit staan in de Android-instellingen
        waarschuwing = tekst("", 14, 0xFFFFB74D, true);
        waarschuwing.setPadding(0, dp(10), 0, 0);
        lijst.addView(waarschuwing);

        // Beschikbare geluiden ophalen
        final List<Kanalen.Geluid> geluiden = Kanalen.geluiden(this);
        String[] geluidNamen = new String[geluiden.size()];
        for (int i = 0; i < geluiden.size(); i++) geluidNamen[i] = geluiden.get(i).naam;

        sectie("Geluiden");
        // One row is added per category, in the order of Kanalen.CATEGORIEEN.
        for (Kanalen.Categorie c : Kanalen.CATEGORIEEN) {
            lijst.addView(geluidRij(c, geluiden, geluidNamen));
        }

        // Voorlezen: melding uitspreken
        sectie("Voorlezen");
        LinearLayout voorleesVlak = vlak();
        SwitchCompat aan = new SwitchCompat(this);
        aan.setText("Meldingen voorlezen");
        aan.setTextColor(TEKST);
        aan.setTextSize(16);
        aan.setChecked(Kanalen.voorlezenAan(this));
        voorleesVlak.addView(aan);
        voorleesVlak.addView(tekst("Na het meldingsgeluid leest de telefoon de melding voor. "
                + "Niet als je telefoon op stil of trillen staat, of als Niet storen aan staat.",
                13, GRIJS, false));

        LinearLayout opties = new LinearLayout(this);
        opties.setOrientation(LinearLayout.VERTICAL);
        opties.setPadding(0, dp(8), 0, 0);
        for (Kanalen.Categorie c : Kanalen.CATEGORIEEN) {
            CheckBox cb = new CheckBox(this);
            cb.setText(c.naam);
            cb.setTextColor(TEKST);
            cb.setChecked(Kanalen.voorlezenVoor(this, c.sleutel));
            // Each checkbox writes its own key, "voorlezen_" plus the category key, as soon as it
            // is toggled.
            cb.setOnCheckedChangeListener((b, checked) ->
                    Kanalen.prefs(this).edit()
                            .putBoolean("voorlezen_" + c.sleutel, checked).apply());
            opties.addView(cb);
        }

        TextView snelheidLabel = tekst("Spreeksnelheid", 14, TEKST, false);
        snelheidLabel.setPadding(0, dp(8), 0, 0);
        opties.addView(snelheidLabel);
        SeekBar balk = new SeekBar(this);
        // The range 0 to 10 maps to a speaking rate of 0.6 to 1.6 in steps of 0.1. For example, a
        // stored rate of 1.0 gives progress round(0.4 * 10) = 4.
        balk.setMax(10);
        balk.setProgress(Math.round((Kanalen.spreeksnelheid(this) - 0.6f) * 10));
        balk.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean user) {
                // Only user drags are saved, so the setProgress call above does not write a
                // rounded value back. Progress 4 stores 0.6 + 0.4 = 1.0.
                if (user) Kanalen.prefs(InstellingenActivity.this).edit()
                        .putFloat("spreeksnelheid", 0.6f + p / 10f).apply();
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
        opties.addView(balk);

        Button test = knop("Test voorlezen", false);
        test.setOnClickListener(view ->
                Voorlezer.test(this, Voorlezer.maakZin("17:02:11 Brandweer Friesland",
                        "P 1 BDH-01 Gebouwbrand Woning Voorstraat Harlingen 8861BM 023456")));
        opties.addView(test);

        // The options start hidden when read-out is off, and the switch listener below keeps the
        // visibility and the stored "voorlezen" flag in step.
        opties.setVisibility(aan.isChecked() ? View.VISIBLE : View.GONE);
        aan.setOnCheckedChangeListener((b, checked) -> {
            Kanalen.prefs(this).edit()
                    .putBoolean("voorlezen", checked).apply();
            opties.setVisibility(checked ? View.VISIBLE : View.GONE);
        });
        voorleesVlak.addView(opties);
        lijst.addView(voorleesVlak);

        sectie("Android");
        LinearLayout androidVlak = vlak();
        Button appMeldingen = knop("Meldingsinstellingen van Android", false);
        appMeldingen.setOnClickListener(view -> openAppMeldingen());
        androidVlak.addView(appMeldingen);

        Button accu = knop("Batterijbeperking voor deze app uitzetten", false);
        accu.setOnClickListener(view -> openAccu());
        androidVlak.addView(accu);
        androidVlak.addView(tekst("Sommige telefoons (Samsung, Xiaomi, Huawei) houden meldingen "
                + "tegen of vertragen ze als de app op batterijbesparing staat. Zet de P2000 Monitor "
                + "daar op 'Niet beperkt'.", 13, GRIJS, false));
        lijst.addView(androidVlak);

        // Versie en knop terug
        String versie = "";
        try {
            // If the package lookup throws, the footer shows the app name with an empty version.
            versie = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception ignored) { }
        Button klaar = knop("Klaar, terug naar de app", false);
        klaar.setOnClickListener(view -> finish());
        LinearLayout.LayoutParams kp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        kp.topMargin = dp(18);
        lijst.addView(klaar, kp);

        TextView voet = tekst("P2000 Monitor " + versie, 12, GRIJS, false);
        voet.setGravity(Gravity.CENTER);
        voet.setPadding(0, dp(16), 0, 0);
        lijst.addView(voet);
    }

    /**
     * Builds one card for a category: a coloured dot with the name and description, a sound
     * spinner, an optional warning with a restore button, and Listen and Test buttons. The spinner
     * and the buttons read and write the stored choice through Kanalen under c.sleutel.
     */
    private View geluidRij(final Kanalen.Categorie c, final List<Kanalen.Geluid> alle,
                           String[] namen) {
        LinearLayout rij = vlak();

        LinearLayout koptekst = new LinearLayout(this);
        koptekst.setOrientation(LinearLayout.HORIZONTAL);
        koptekst.setGravity(Gravity.CENTER_VERTICAL);
        View bolletje = new View(this);
        GradientDrawable cirkel = new GradientDrawable();
        cirkel.setShape(GradientDrawable.OVAL);
        cirkel.setColor(c.kleur);
        bolletje.setBackground(cirkel);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(dp(10), dp(10));
        bp.rightMargin = dp(8);
        koptekst.addView(bolletje, bp);
        koptekst.addView(tekst(c.naam, 16, TEKST, true));
        rij.addView(koptekst);
        rij.addView(tekst(c.beschrijving, 12, GRIJS, false));

        // Keuzelijst: eerst de app-standaard, dan de overige geluiden.
        final List<Kanalen.Geluid> keuzes = new ArrayList<>();
        // Zoek de naam van het standaardgeluid voor het label
        String standaardNaam = c.standaardGeluid;
        // Finds the display name of the category's default sound, with " (origineel)" removed. If
        // no sound has that id, the label falls back to the raw id.
        for (Kanalen.Geluid g : alle) {
            if (g.id.equals(c.standaardGeluid)) {
                standaardNaam = g.naam.replace(" (origineel)", "");
            }
        }
        // The default sound always comes first (index 0), under a "Standaard (...)" label. Every
        // entry in alle with the same id is left out below, so it appears only once.
        keuzes.add(new Kanalen.Geluid(c.standaardGeluid, "Standaard (" + standaardNaam + ")"));
        for (Kanalen.Geluid g : alle) {
            if (!g.id.equals(c.standaardGeluid)) keuzes.add(g);
        }
        String[] keuzeNamen = new String[keuzes.size()];
        for (int i = 0; i < keuzes.size(); i++) keuzeNamen[i] = keuzes.get(i).naam;

        Spinner spinner = new Spinner(this);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, keuzeNamen) {
            // Only the collapsed spinner view gets the light 15sp text; the dropdown rows keep the
            // default look of simple_spinner_dropdown_item.
            @Override public View getView(int pos, View convertView, ViewGroup parent) {
                TextView v = (TextView) super.getView(pos, convertView, parent);
                v.setTextColor(TEKST);
                v.setTextSize(15);
                return v;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        GradientDrawable achtergrond = new GradientDrawable();
        achtergrond.setColor(0xFF243040);
        achtergrond.setCornerRadius(dp(8));
        spinner.setBackground(achtergrond);
        spinner.setPadding(dp(10), dp(10), dp(10), dp(10));

        String huidig = Kanalen.gekozenGeluid(this, c.sleutel);
        // Selects the first entry whose id equals the stored choice. If none matches, the spinner
        // stays on index 0, the default.
        for (int i = 0; i < keuzes.size(); i++) {
            if (keuzes.get(i).id.equals(huidig)) {
                // The false argument stops the selection from being animated.
                spinner.setSelection(i, false);
                break;
            }
        }
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                String gekozen = keuzes.get(pos).id;
                // Saves and plays only when the picked id differs from the stored one, so the
                // spinner's callback for the initial selection does nothing when that entry
                // matches.
                if (!gekozen.equals(Kanalen.gekozenGeluid(InstellingenActivity.this, c.sleutel))) {
                    Kanalen.kiesGeluid(InstellingenActivity.this, c.sleutel, gekozen);
                    speel(gekozen);
                }
            }
            @Override public void onNothingSelected(AdapterView<?> p) { }
        });
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sp.topMargin = dp(8);
        rij.addView(spinner, sp);

        // Als de keuze buiten de app is veranderd (bij Android), een waarschuwing tonen
        if (Kanalen.inAndroidGewijzigd(this, c.sleutel)) {
            TextView w = tekst("Dit geluid is in de Android-instellingen veranderd. Daar kun je "
                    + "alleen geluiden van je telefoon kiezen.", 13, 0xFFFFB74D, false);
            w.setPadding(0, dp(8), 0, 0);
            rij.addView(w);
            Button herstel = knop("Terug naar geluid van de app", false);
            herstel.setOnClickListener(view -> {
                Kanalen.herstel(this, c.sleutel);
                speel(Kanalen.gekozenGeluid(this, c.sleutel));
                // The screen is rebuilt so this warning and the spinner selection reflect the
                // restored sound. It is rebuilt in place: recreate() would pause the screen and so
                // stop the sound that was just started.
                lijst.removeAllViews();
                // bouw builds a new waarschuwing view with empty text, so werkWaarschuwingBij must
                // follow to show the current warning.
                bouw();
                werkWaarschuwingBij();
            });
            rij.addView(herstel);
        }

        // Knoppen: luisteren en testmelding
        LinearLayout knopRij = new LinearLayout(this);
        knopRij.setOrientation(LinearLayout.HORIZONTAL);
        Button luister = knop("▶  Luisteren", true);
        // Plays the stored choice at click time rather than a value captured when the row was
        // built.
        luister.setOnClickListener(view -> speel(Kanalen.gekozenGeluid(this, c.sleutel)));
        Button testMelding = knop("Testmelding", true);
        testMelding.setOnClickListener(view -> {
            P2000MessagingService.toonTestmelding(this, c.sleutel);
            Toast.makeText(this, "Testmelding " + c.naam + " verstuurd",
                    Toast.LENGTH_SHORT).show();
        });
        // Two equal weights split the row in half. The 4dp inner margins on each button give an
        // 8dp gap between them.
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        lp1.topMargin = dp(8); lp1.rightMargin = dp(4);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        lp2.topMargin = dp(8); lp2.leftMargin = dp(4);
        knopRij.addView(luister, lp1);
        knopRij.addView(testMelding, lp2);
        rij.addView(knopRij);
        return rij;
    }

    /** Speelt een geluid af als voorbeeld. */
    private void speel(String geluidId) {
        // Releasing any earlier player first means previews never overlap and only one MediaPlayer
        // is held.
        stopSpeler();
        Uri uri = Kanalen.geluidUri(this, geluidId);
        // A null uri means the choice has no sound, so the user gets a toast and nothing is
        // played.
        if (uri == null) {
            Toast.makeText(this, "Geen geluid: alleen trillen", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            speler = new MediaPlayer();
            // Notification usage routes the preview through the notification stream, so it follows
            // that volume rather than the media volume.
            speler.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            speler.setDataSource(this, uri);
            // The player releases itself when the sound ends, so speler is null again afterwards.
            speler.setOnCompletionListener(mp -> stopSpeler());
            // prepare is synchronous, which is acceptable for a short local sound; any failure in
            // setup or playback releases the player in the catch.
            speler.prepare();
            speler.start();
        } catch (Exception e) {
            stopSpeler();
        }
    }

    private void stopSpeler() {
        if (speler != null) {
            // release errors are ignored, and the field is cleared either way so a later call does
            // not release it twice.
            try { speler.release(); } catch (Exception ignored) { }
            speler = null;
        }
    }

    /**
     * Controleert of meldingen of een soort melding in de Android-instellingen
     * uit staan, en toont dan een waarschuwing.
     */
    private void werkWaarschuwingBij() {
        // Guards against a call before bouw has created the label.
        if (waarschuwing == null) return;
        StringBuilder tekstWaarschuwing = new StringBuilder();

        NotificationManagerCompat beheerder = NotificationManagerCompat.from(this);
        // When notifications are off for the whole app, only that message is shown and the
        // per-channel check is skipped.
        if (!beheerder.areNotificationsEnabled()) {
            tekstWaarschuwing.append("⚠ Meldingen staan uit voor deze app. ")
                    .append("Zet ze aan via 'Meldingsinstellingen van Android' hieronder.");
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) {
                StringBuilder uit = new StringBuilder();
                for (Kanalen.Categorie c : Kanalen.CATEGORIEEN) {
                    // Looks up each category's channel through Kanalen.kanaalId; a channel that
                    // does not exist (null) is skipped.
                    NotificationChannel kanaal = nm.getNotificationChannel(Kanalen.kanaalId(this, c.sleutel));
                    if (kanaal != null && kanaal.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                        // Names are joined with commas. For example, two disabled categories A and
                        // B give "⚠ Uitgezet in Android: A, B".
                        if (uit.length() > 0) uit.append(", ");
                        uit.append(c.naam);
                    }
                }
                if (uit.length() > 0) {
                    tekstWaarschuwing.append("⚠ Uitgezet in Android: ").append(uit);
                }
            }
        }
        waarschuwing.setText(tekstWaarschuwing);
        // An empty text hides the label completely, so it takes no space when everything is on.
        waarschuwing.setVisibility(tekstWaarschuwing.length() > 0 ? View.VISIBLE : View.GONE);
    }

    private void openAppMeldingen() {
        Intent i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        i.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        // If no activity can handle the app notification settings screen, it falls back to the
        // general app details page; that fallback is not caught.
        try {
            startActivity(i);
        } catch (Exception e) {
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName())));
        }
    }

    /**
     * Opens the app details page first. The system list of battery optimisations is used only if
     * that page cannot be started.
     */
    private void openAccu() {
        try {
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName())));
        } catch (Exception e) {
            startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
        }
    }

    // Hulpmethoden voor het opbouwen van het scherm
    private void sectie(String inhoud) {
        // Section headings are upper-cased, in the accent colour and letter-spaced, with more
        // space above than below.
        TextView t = tekst(inhoud.toUpperCase(), 13, ACCENT, true);
        t.setPadding(0, dp(22), 0, dp(6));
        t.setLetterSpacing(0.08f);
        lijst.addView(t);
    }

    private LinearLayout vlak() {
        LinearLayout l = new LinearLayout(this);
        l.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable achtergrond = new GradientDrawable();
        achtergrond.setColor(VLAK);
        achtergrond.setCornerRadius(dp(10));
        l.setBackground(achtergrond);
        l.setPadding(dp(14), dp(12), dp(14), dp(12));
        // Setting the params on the view itself means a plain addView(l) uses them: full width
        // with an 8dp gap below each card.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dp(8);
        l.setLayoutParams(lp);
        return l;
    }

    private TextView tekst(String inhoud, int sp, int kleur, boolean vet) {
        TextView t = new TextView(this);
        t.setText(inhoud);
        // Sizes are in sp, so they follow the user's font scale.
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(kleur);
        if (vet) t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }

    /**
     * klein selects an outlined, accent-coloured button that wraps its content with a 48dp minimum
     * width. Otherwise the button is filled and full width. Callers that pass their own params to
     * addView replace these.
     */
    private Button knop(String inhoud, boolean klein) {
        Button b = new Button(this);
        b.setText(inhoud);
        b.setAllCaps(false);
        b.setTextColor(klein ? ACCENT : TEKST);
        GradientDrawable achtergrond = new GradientDrawable();
        achtergrond.setColor(klein ? 0x00000000 : 0xFF2A3644);
        achtergrond.setCornerRadius(dp(8));
        if (klein) achtergrond.setStroke(dp(1), 0x66FF9900);
        b.setBackground(achtergrond);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                klein ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(6);
        if (klein) { lp.leftMargin = dp(6); b.setMinWidth(dp(48)); b.setMinimumWidth(dp(48)); }
        b.setLayoutParams(lp);
        return b;
    }

    private int dp(int dp) {
        // Converts dp to pixels, rounded to the nearest pixel. At density 2.75, dp(16) =
        // round(44.0) = 44 and dp(10) = round(27.5) = 28.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
