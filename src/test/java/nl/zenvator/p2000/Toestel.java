package nl.zenvator.p2000;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Wat een toestel de app geeft en Robolectric niet heeft: een geïnstalleerde WebView (met
 * ServiceWorkerController), en een webapp die via de bridge van Capacitor de plugins aanroept.
 */
final class Toestel {

    private static int volgnummer;

    private Toestel() {}

    /** Start de app zoals het startscherm van Android dat doet. */
    static MainActivity start() {
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        return start(ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName()));
    }

    static MainActivity start(Intent intent) {
        PackageInfo webview = new PackageInfo();
        webview.packageName = "com.google.android.webview";
        webview.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webview);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * Roept een plugin-methode aan zoals de webapp dat doet (een bericht aan de bridge) en geeft
     * het JavaScript terug dat daarna naar de pagina ging.
     */
    static String roep(MainActivity app, String plugin, String methode, JSONObject opties) throws Exception {
        WebView webView = app.getBridge().getWebView();
        MessageHandler brug = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        brug.postMessage(new JSONObject().put("callbackId", String.valueOf(++volgnummer))
                .put("pluginId", plugin).put("methodName", methode).put("options", opties).toString());
        wachtOpPlugins();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /** Wacht tot de plugin-thread van Capacitor en daarna de hoofdthread klaar zijn. */
    static void wachtOpPlugins() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof android.os.HandlerThread && "CapacitorPlugins".equals(t.getName())) {
                shadowOf(((android.os.HandlerThread) t).getLooper()).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** De WebView-provider van een toestel: de bridge geeft hier zijn service-worker-client af. */
    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) { }
            };
        }
    }
}
