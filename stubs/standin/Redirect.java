// Stand-in for DNS and TLS to the app's web services: the JVM's handler for https URLs, which opens
// the app's hosts as plain http to the stand-in server (Services) on 127.0.0.1, at
// /<host><path>?<query>. Other https hosts are refused: there is no network here. The port sits in
// a system property, so the one factory the JVM takes serves every class loader (Robolectric's
// sandboxes) and whichever server runs now.
package standin;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.Set;

public final class Redirect implements URLStreamHandlerFactory {
    static final Set<String> HOSTS = Set.of("service.example", "reports.example", "service.hazards.example",
            "uploads.hazards.example", "www.alerts.example", "www.council.example", "maps.googleapis.com",
            "nominatim.openstreetmap.org");

    /** Sends the app's hosts to 127.0.0.1:port from now on (0: refuse them); installs the factory once per JVM. */
    public static synchronized void install(int port) {
        System.setProperty("standin.port", String.valueOf(port));
        if (System.getProperty("standin.installed") == null) {
            URL.setURLStreamHandlerFactory(new Redirect());
            System.setProperty("standin.installed", "true");
        }
    }

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        return "https".equals(protocol) ? new Handler() : null;
    }

    static final class Handler extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            int port = Integer.parseInt(System.getProperty("standin.port", "0"));
            if (!HOSTS.contains(u.getHost()) || port == 0) throw new IOException("no route to " + u);
            // Gives a plain HttpURLConnection, so a cast to HttpsURLConnection fails and no
            // certificate is checked, unlike a real https connection.
            return new URL("http", "127.0.0.1", port, "/" + u.getHost() + u.getFile()).openConnection(Proxy.NO_PROXY);
        }
    }
}
