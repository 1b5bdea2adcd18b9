package com.cyvonor.util;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The backend the app talks to, from the system property cyvonor.backend (e.g.
 * http://127.0.0.1:8080). When it is set, every request keeps its path and query but goes to that
 * scheme, host and port; unset, requests go where the code sends them.
 */
public class BackendSetting {

    public static final String PROPERTY = "cyvonor.backend";

    private static HttpUrl target() {
        String value = System.getProperty(PROPERTY);
        return value == null || value.trim().length() == 0 ? null : HttpUrl.parse(value.trim());
    }

    /** The url sent to the backend of the setting, or the url itself when unset or not http(s). */
    public static String map(String url) {
        HttpUrl target = target();
        HttpUrl parsed = url == null ? null : HttpUrl.parse(url);
        if (target == null || parsed == null) {
            return url;
        }
        return parsed.newBuilder().scheme(target.scheme()).host(target.host()).port(target.port()).build().toString();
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
                HttpUrl url = request.url().newBuilder().scheme(target.scheme()).host(target.host()).port(target.port()).build();
                return chain.proceed(request.newBuilder().url(url).build());
            }
        };
    }
}
