/*
 * Stand-in for the RetrofitUrlManager library: once a global domain is set, every request of a
 * client built through with() goes to that domain's scheme, host and port, keeping its own path
 * and query. Until then requests go where they were addressed.
 */
package me.jessyan.retrofiturlmanager;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class RetrofitUrlManager {

    private static final RetrofitUrlManager INSTANCE = new RetrofitUrlManager();

    private volatile HttpUrl globalDomain;

    private RetrofitUrlManager() {
    }

    public static RetrofitUrlManager getInstance() {
        return INSTANCE;
    }

    /**
     * Throws IllegalArgumentException if the domain is not an http or https url.
     */
    public void setGlobalDomain(String domain) {
        globalDomain = HttpUrl.get(domain);
    }

    public OkHttpClient.Builder with(OkHttpClient.Builder builder) {
        return builder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                HttpUrl domain = globalDomain;
                if (domain == null) {
                    return chain.proceed(request);
                }
                HttpUrl url = request.url().newBuilder()
                        .scheme(domain.scheme())
                        .host(domain.host())
                        .port(domain.port())
                        .build();
                return chain.proceed(request.newBuilder().url(url).build());
            }
        });
    }
}
