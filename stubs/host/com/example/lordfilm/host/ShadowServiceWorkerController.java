// Stand-in for the WebView provider's ServiceWorkerController, which Robolectric lacks (getInstance() throws
// there): a Robolectric shadow, named in src/test/resources/robolectric.properties and so in force for every
// Robolectric run. It keeps the settings and the ServiceWorkerClient that it is handed, so that the client
// can be called later as a WebView would call it.
package com.example.lordfilm.host;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebSettings;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    private static Controller instance;

    @Implementation
    protected static ServiceWorkerController getInstance() {
        if (instance == null) {
            instance = new Controller();
        }
        return instance;
    }

    @Resetter
    public static void reset() {
        instance = null;
    }

    public static class Controller extends ServiceWorkerController {
        public ServiceWorkerClient client;
        private final Settings settings = new Settings();

        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            return settings;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
            this.client = client;
        }
    }

    private static class Settings extends ServiceWorkerWebSettings {
        private int cacheMode = WebSettings.LOAD_DEFAULT;
        private boolean allowContentAccess = true;
        private boolean allowFileAccess = true;
        private boolean blockNetworkLoads;

        @Override
        public void setCacheMode(int mode) {
            cacheMode = mode;
        }

        @Override
        public int getCacheMode() {
            return cacheMode;
        }

        @Override
        public void setAllowContentAccess(boolean allow) {
            allowContentAccess = allow;
        }

        @Override
        public boolean getAllowContentAccess() {
            return allowContentAccess;
        }

        @Override
        public void setAllowFileAccess(boolean allow) {
            allowFileAccess = allow;
        }

        @Override
        public boolean getAllowFileAccess() {
            return allowFileAccess;
        }

        @Override
        public void setBlockNetworkLoads(boolean flag) {
            blockNetworkLoads = flag;
        }

        @Override
        public boolean getBlockNetworkLoads() {
            return blockNetworkLoads;
        }
    }
}
