package nl.zenvator.p2000.stubs;

import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * STAND-IN (Robolectric shadow) voor de WebView-provider van een echt toestel (Chromium), die
 * Robolectric niet heeft. De bridge van Capacitor vraagt bij het laden welke WebView geïnstalleerd
 * is (om de versie te controleren) en geeft een service-worker-client af. Deze stand-in meldt een
 * geïnstalleerde WebView 120 en neemt de client aan zonder er iets mee te doen; pagina's worden
 * niet geladen of getekend. Ingesteld in src/test/resources/robolectric.properties.
 */
@Implements(WebView.class)
public class WebViewProvider extends ShadowWebView {

    @Implementation
    protected static PackageInfo getCurrentWebViewPackage() {
        PackageInfo webview = new PackageInfo();
        webview.packageName = "com.google.android.webview";
        webview.versionName = "120.0.6099.230";
        return webview;
    }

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
