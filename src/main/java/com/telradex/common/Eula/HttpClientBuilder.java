package com.telradex.common.Eula;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;

/**
 * Builds the client that records EULA acceptances; the service takes HTTP basic authentication.
 */
public class HttpClientBuilder {
    private static final String USERNAME = "YOUR_EULA_USERNAME";
    private static final String PASSWORD = "YOUR_EULA_PASSWORD";

    /**
     * Every request carries the credentials up front rather than waiting for a challenge.
     */
    public static OkHttpClient buildBasicAuthHttpClient() {
        final String credentials = Credentials.basic(USERNAME, PASSWORD);
        return new OkHttpClient.Builder()
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                        .header("Authorization", credentials)
                        .build()))
                .build();
    }
}
