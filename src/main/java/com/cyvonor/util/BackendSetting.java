/*
 * Sends network traffic to a backend named by a system property. The property is read again on
 * every request, so a change takes effect without a restart. OkHttp requests and URL connections
 * are both rebuilt with the target's scheme, host and port, keeping path and query. When the
 * property is unset or blank, the URL is used unchanged.
 */
package com.cyvonor.util;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The backend the app talks to, from the system property cyvonor.backend (e.g.
 * http://127.0.0.1:8080). When it is set, every request keeps its path and query but goes to that
 * scheme, host and port; unset, requests go where the code sends them. OkHttp's requests go through
 * {@link #interceptor()}, the app's own URL connections (http, https) through {@link #install()}.
 */
public class BackendSetting {

    public static final String PROPERTY = "cyvonor.backend";

    private static HttpUrl target() {
        String value = System.getProperty(PROPERTY);
        // HttpUrl.parse gives null for a value it cannot parse, which also means no redirect.
        return value == null || value.trim().length() == 0 ? null : HttpUrl.parse(value.trim());
    }

    /**
     * Sends every http(s) URL connection of this process to the backend of the setting, through the
     * JDK's own handlers (called at the app's start; a process has one factory for all).
     */
    public static void install() {
        try {
            // Created before the factory is installed, so these two URLs still hold the default
            // handlers. They are the route back to those handlers once every later http(s) URL
            // comes through this factory.
            final URL http = new URL("http://localhost/"), https = new URL("https://localhost/");
            // Returning null for other protocols leaves them, such as file or jar, on their
            // default handlers.
            URL.setURLStreamHandlerFactory(protocol -> !"http".equals(protocol) && !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    HttpUrl target = target();
                    // With a target of http on port 8080, a URL with path /api/list?page=2 keeps
                    // that path and query but takes http, the target host and port 8080.
                    String url = target == null ? u.toExternalForm() : HttpUrl.get(u).newBuilder().scheme(target.scheme()).host(target.host()).port(target.port()).build().toString();
                    // a URL made in the context of one made before the factory keeps the JDK's handler
                    return new URL("https".equals(target == null ? u.getProtocol() : target.scheme()) ? https : http, url).openConnection();
                }
            });
        } catch (MalformedURLException | Error alreadySet) {
            // set at an earlier start in this process, or by this class in another class loader (Robolectric's sandboxes): it reads the same setting
        }
    }

    public static Interceptor interceptor() {
        return new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                HttpUrl target = target();
                if (target == null) {
                    return chain.proceed(request);
                }
                // Performs the same rewrite as the connection handler, but only for a client that
                // was given this interceptor.
                HttpUrl url = request.url().newBuilder().scheme(target.scheme()).host(target.host()).port(target.port()).build();
                return chain.proceed(request.newBuilder().url(url).build());
            }
        };
    }
}
