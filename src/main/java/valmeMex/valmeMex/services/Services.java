/*
 * Builds the single Retrofit client for the AppSheetService endpoint once, at class
 * initialisation. It is backed by an OkHttp client with fixed timeouts and, on API level 21 only,
 * a narrowed TLS setup.
 */
package valmeMex.valmeMex.services;

import android.os.Build;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.TlsVersion;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class Services {

    private static OkHttpClient createClient() {
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS)
                .connectTimeout(30, TimeUnit.SECONDS);

        // on API level 21 restrict connections to TLS 1.2 with a fixed set of cipher suites
        if (Build.VERSION.SDK_INT == 21) {
            // The list holds one spec and replaces the default specs, so on that level a server
            // that cannot offer TLS 1.2 with one of these three suites fails to connect.
            clientBuilder.connectionSpecs(Collections.singletonList(
                    new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                            .tlsVersions(TlsVersion.TLS_1_2)
                            .cipherSuites(
                                    CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
                                    CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,
                                    CipherSuite.TLS_DHE_RSA_WITH_AES_128_GCM_SHA256)
                            .build()
                    )
            );
        }

        return clientBuilder.build();
    }

    /**
     * Created when the class is first loaded; the relative path declared in AppSheetService
     * resolves against this host, and Gson turns the response body into the declared return type.
     */
    public static final AppSheetService APPSHEET = new Retrofit.Builder()
            .baseUrl("https://www.appsheet.com")
            .addConverterFactory(GsonConverterFactory.create())
            .client(createClient())
            .build()
            .create(AppSheetService.class);

    private Services() {}
}
