package nl.zenvator.p2000;

import android.content.Intent;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Capacitor-plugin (JS-naam "P2000Native") voor native Android-features die de
 * webapp niet zelf kan: het instellingen-scherm, app-info en testmeldingen.
 */
@CapacitorPlugin(name = "P2000Native")
public class P2000NativePlugin extends Plugin {

    /** Opent het afzonderlijke instellingen-scherm. */
    @PluginMethod
    public void openInstellingen(PluginCall call) {
        Intent intent = new Intent(getContext(), InstellingenActivity.class);
        // Needs an attached activity to start the settings screen.
        getActivity().startActivity(intent);
        call.resolve();
    }

    /**
     * Levert alles op wat het instellingen-scherm nodig heeft in één aanroep:
     * de versie, of er voorgelezen wordt, en de categorieën met het nu gekozen
     * geluid.
     */
    @PluginMethod
    public void info(PluginCall call) {
        JSObject result = new JSObject();
        try {
            result.put("versie", getContext().getPackageManager()
                    .getPackageInfo(getContext().getPackageName(), 0).versionName);
        } catch (Exception e) {
            // On failure the version is an empty string, so the JS side always gets a string.
            result.put("versie", "");
        }
        result.put("voorlezen", Kanalen.voorlezenAan(getContext()));

        JSArray kanalen = new JSArray();
        for (Kanalen.Categorie cat : Kanalen.CATEGORIEEN) {
            JSObject k = new JSObject();
            k.put("sleutel", cat.sleutel);
            k.put("naam", cat.naam);
            k.put("geluid", Kanalen.gekozenGeluid(getContext(), cat.sleutel));
            kanalen.put(k);
        }
        result.put("kanalen", kanalen);
        call.resolve(result);
    }

    /**
     * Stuurt een testmelding op het gekozen kanaal (parameter `soort`), net
     * als een echt bericht.
     */
    @PluginMethod
    public void testmelding(PluginCall call) {
        // A missing `soort` becomes "default", which uses the default text and logo branches.
        String soort = call.getString("soort", "default");
        // Resolves right away; the notification itself is built on a separate thread.
        P2000MessagingService.toonTestmelding(getContext(), soort);
        call.resolve();
    }

}
