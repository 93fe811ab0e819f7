/*
 * Builds the HTTP stack for the app's API: OkHttp clients, Retrofit instances and Gson
 * deserializers that take model objects out of a top-level "data" array. The synchronous and async
 * Retrofit instances and the OkHttp client are kept in static fields and built lazily by
 * synchronized getters. Both Retrofit instances are built on the one shared client, so it is
 * created first via getOkHttp. The other factory methods build a fresh client and Retrofit on
 * every call and cache nothing. Every client passes through enableTls12OnPreLollipop, and most
 * also get the interceptor that appends appVersion and lang to each URL.
 */
package com.dalmeria.inevent.helper;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.dalmeria.inevent.content.Badge;
import com.dalmeria.inevent.content.Beacon;
import com.dalmeria.inevent.content.Chat;
import com.dalmeria.inevent.content.Comment;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.EventPrinter;
import com.dalmeria.inevent.content.EventTool;
import com.dalmeria.inevent.content.Feed;
import com.dalmeria.inevent.content.FeedComment;
import com.dalmeria.inevent.content.GamificationTask;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.LinkItem;
import com.dalmeria.inevent.content.Lodging;
import com.dalmeria.inevent.content.Material;
import com.dalmeria.inevent.content.Notification;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Photo;
import com.dalmeria.inevent.content.Question;
import com.dalmeria.inevent.content.Quiz;
import com.dalmeria.inevent.content.Speaker;
import com.dalmeria.inevent.content.Sponsor;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.content.Tool;
import com.dalmeria.inevent.network.Tls12SocketFactory;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import me.jessyan.retrofiturlmanager.RetrofitUrlManager;

import okhttp3.Cache;
import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.TlsVersion;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class NetworkHelper {

    /**
     * Read only when a Retrofit instance is built, so changing it later does not affect instances
     * that already exist.
     */
    public static String baseURL = "https://service.example/api/";
    public static String baseURLDebug = "http://10.0.2.2:8888/api/";

    /**
     * Maps a region key to its API base URL; the map reference is final, but its entries can still
     * be changed.
     */
    public static final Map<String, String> regionHosts = new HashMap<String, String>() {{
        put("na", "https://service.example/api/");
        put("eu", "https://service-eu.example/api/");
    }};

    public static final String ANDROID_CRASH_TOKEN = "YOUR_CRASH_TOKEN";

    private static Retrofit retrofit;
    private static Retrofit retrofitAsync;
    private static OkHttpClient client;

    public static String baseWebsite() {
        String websiteURL = NetworkHelper.baseURL.replaceAll("api/", "");
        return websiteURL;
    }

    /**
     * Passes the same site root as baseWebsite to RetrofitUrlManager, through which the shared
     * client is built; any exception is swallowed and the previous domain is kept.
     */
    public static void refreshRetrofitUrl() {
        try {
            RetrofitUrlManager.getInstance().setGlobalDomain(NetworkHelper.baseURL.replaceAll("api/", ""));
        } catch (Exception ex) {
            // Don't crash
        }
    }

    /**
     * Synchronized, so concurrent first callers build only one instance; the context matters only
     * on that first build.
     */
    public static synchronized Retrofit getRetrofit(Context context) {
        if (retrofit == null) {
            instantiateRetrofit(context, false);
        }

        return retrofit;
    }

    /**
     * Kept apart from the synchronous instance because its callbacks run on a dedicated background
     * executor.
     */
    public static synchronized Retrofit getRetrofitAsync(Context context) {
        if (retrofitAsync == null) {
            instantiateRetrofit(context, true);
        }

        return retrofitAsync;
    }

    /**
     * Shared by both cached Retrofit instances; the context is used only when the client is first
     * built, to pick the cache directory.
     */
    public static synchronized OkHttpClient getOkHttp(Context context) {
        if (client == null) {
            instantiateOkHttp(context);
        }

        return client;
    }

    /**
     * Builds a new instance on every call for any base URL; only JsonResponse gets the
     * "data"-unwrapping adapters. There is no cache, no query-parameter interceptor and no
     * RetrofitUrlManager, and OkHttp's default timeouts apply.
     */
    public static Retrofit getCustomRetrofit(String baseUrl) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        registerTypeAdapter(gsonBuilder, JsonResponse.class);
        Gson gson = gsonBuilder.create();

        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.NONE);

        OkHttpClient client = enableTls12OnPreLollipop(new OkHttpClient.Builder().addInterceptor(interceptor)).build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        return retrofit;
    }

    /**
     * Calling this directly replaces whichever cached instance the flag selects. Every listed
     * model gets adapters both for itself and for a List of it, so responses of either shape
     * unwrap the "data" array.
     */
    public static void instantiateRetrofit(Context context, boolean makeAsync) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        registerTypeAdapter(gsonBuilder, Person.class);
        registerTypeAdapter(gsonBuilder, Badge.class);
        registerTypeAdapter(gsonBuilder, Event.class);
        registerTypeAdapter(gsonBuilder, Feed.class);
        registerTypeAdapter(gsonBuilder, FeedComment.class);
        registerTypeAdapter(gsonBuilder, Tool.class);
        registerTypeAdapter(gsonBuilder, EventTool.class);
        registerTypeAdapter(gsonBuilder, Speaker.class);
        registerTypeAdapter(gsonBuilder, Notification.class);
        registerTypeAdapter(gsonBuilder, LinkItem.class);
        registerTypeAdapter(gsonBuilder, Tag.class);
        registerTypeAdapter(gsonBuilder, Sponsor.class);
        registerTypeAdapter(gsonBuilder, Lodging.class);
        registerTypeAdapter(gsonBuilder, Quiz.class);
        registerTypeAdapter(gsonBuilder, Beacon.class);
        registerTypeAdapter(gsonBuilder, EventPrinter.class);
        registerTypeAdapter(gsonBuilder, GamificationTask.class);
        registerTypeAdapter(gsonBuilder, Photo.class);
        registerTypeAdapter(gsonBuilder, Chat.class);
        registerTypeAdapter(gsonBuilder, Comment.class);
        registerTypeAdapter(gsonBuilder, Material.class);
        registerTypeAdapter(gsonBuilder, Question.class);
        registerTypeAdapter(gsonBuilder, JsonResponse.class);

        Gson gson = gsonBuilder.create();

        // Copied at build time, so the instance keeps this URL even if the static field changes
        // later.
        String baseURL = NetworkHelper.baseURL;

        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();

        if (makeAsync) {
            // Retrofit on Android delivers callbacks on the main thread by default; here they run
            // on one background thread instead, with a new executor for each build.
            retrofitBuilder.callbackExecutor(Executors.newSingleThreadExecutor());
        }

        Retrofit retrofit = retrofitBuilder
                .baseUrl(baseURL)
                .client(getOkHttp(context))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        if (makeAsync) {
            NetworkHelper.retrofitAsync = retrofit;
        } else {
            NetworkHelper.retrofit = retrofit;
        }
    }

    /**
     * Always builds a new client and overwrites the stored one, whether or not a client already
     * exists.
     */
    public static void instantiateOkHttp(Context context) {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.NONE);

        File httpCacheDirectory = null;

        try {
            // The application context is used for its cache directory. With no context, a temp
            // directory is created instead. If that fails, the HTTP cache is simply omitted.
            if (context != null) {
                httpCacheDirectory = context.getApplicationContext().getCacheDir();
            } else {
                // createTempFile makes a regular file. Deleting it and creating a directory at the
                // same path gives a unique directory; if either step fails, the cache is left out.
                httpCacheDirectory = File.createTempFile("tmp", "client");
                if (!httpCacheDirectory.delete() || !httpCacheDirectory.mkdir()) {
                    httpCacheDirectory = null;
                }
            }
        } catch (IOException e) {
            // An IOException leaves the directory null, so the client is built without a cache.
            e.printStackTrace();
        }

        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();

        clientBuilder.connectTimeout(1, TimeUnit.MINUTES);

        clientBuilder.readTimeout(30, TimeUnit.SECONDS);
        clientBuilder.writeTimeout(15, TimeUnit.SECONDS);

        if (httpCacheDirectory != null) {
            // 15 * 1024 * 1024 = 15,728,640 bytes, the most the disk cache may hold.
            clientBuilder.cache(new Cache(httpCacheDirectory, 15 * 1024 * 1024));
        }

        // The logging interceptor is set to NONE, so it logs nothing; the second interceptor adds
        // the appVersion and lang parameters.
        clientBuilder = enableTls12OnPreLollipop(clientBuilder.addInterceptor(interceptor).addInterceptor(interceptorWithQueryParameters()));

        OkHttpClient client = RetrofitUrlManager.getInstance().with(clientBuilder).build();
        NetworkHelper.client = client;
    }

    /**
     * Builds a new instance on every call. ScalarsConverterFactory converts bodies to String and
     * primitive types rather than model objects, and there is no HTTP cache.
     */
    public static Retrofit getRetrofitOld() {
        String baseURL = NetworkHelper.baseURL;

        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.NONE);

        OkHttpClient client = RetrofitUrlManager.getInstance().with(enableTls12OnPreLollipop(
                new OkHttpClient.Builder().addInterceptor(interceptor).addInterceptor(interceptorWithQueryParameters()))
                .connectTimeout(1, TimeUnit.MINUTES).readTimeout(30,
                        TimeUnit.SECONDS).writeTimeout(15, TimeUnit.SECONDS)).build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseURL)
                .addConverterFactory(ScalarsConverterFactory.create())
                .client(client)
                .build();

        return retrofit;
    }

    /**
     * Runs on every request, so a change of device language takes effect without rebuilding
     * clients. addQueryParameter appends, so a URL that already has lang or appVersion ends up
     * with both values.
     */
    public static Interceptor interceptorWithQueryParameters() {
        return new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request original = chain.request();
                HttpUrl originalHttpUrl = original.url();

                String locale3 = Locale.getDefault().getISO3Language().toLowerCase();
                String language = "en";

                // Maps the three-letter language code to a two-letter one: "por" gives "pt", "spa"
                // gives "es", and any other code, such as "fra", gives "en".
                switch (locale3) {
                    case "por":
                        language = "pt";
                        break;
                    case "spa":
                        language = "es";
                        break;
                    default:
                        language = "en";
                        break;
                }

                HttpUrl url = originalHttpUrl.newBuilder()
                        .addQueryParameter("appVersion", "1")
                        .addQueryParameter("lang", language)
                        .build();

                Request.Builder requestBuilder = original.newBuilder()
                        .url(url);

                Request request = requestBuilder.build();

                return chain.proceed(request);
            }
        };
    }

    /**
     * Builds a new instance on every call with BASIC logging and a plain Gson that has none of the
     * "data"-unwrapping adapters.
     */
    public static Retrofit getRetrofitWithDownloadProgress(final ProgressResponseBody.ProgressListener progressListener) {
        Gson gson = new GsonBuilder().create();
        String baseURL = NetworkHelper.baseURL;

        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

        OkHttpClient client = RetrofitUrlManager.getInstance().with(
                enableTls12OnPreLollipop(new OkHttpClient.Builder().addInterceptor(interceptor).addInterceptor(interceptorWithQueryParameters()).addInterceptor(new Interceptor() {
                            @Override
                            public Response intercept(Chain chain) throws IOException {
                                // The request is sent first, and then the body is replaced, so
                                // reading the body goes through the wrapper given the listener.
                                Response originalResponse = chain.proceed(chain.request());
                                return originalResponse.newBuilder()
                                        .body(new ProgressResponseBody(originalResponse.body(), progressListener))
                                        .build();
                            }
                        }
                )
                )).build();

        return new Retrofit
                .Builder()
                .client(client)
                .baseUrl(baseURL)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
    }

    /**
     * Gson matches adapters by exact type, so the second registration is needed for values
     * declared as List of clazz; both adapters expect the same "data"-array envelope.
     */
    public static void registerTypeAdapter(GsonBuilder gsonBuilder, Class<?> clazz) {
        gsonBuilder.registerTypeAdapter(clazz, new SingleDeserializer<>(clazz));

        gsonBuilder.registerTypeAdapter(
                ParameterizedTypeImpl.make(List.class, new Type[]{clazz}, null),
                new ListDeserializer<>(clazz));
    }

    private static OkHttpClient.Builder enableTls12OnPreLollipop(OkHttpClient.Builder client) {
        // API levels 16 to 21 get a TLSv1.2 socket factory and three specs tried in order: modern
        // TLS limited to 1.2, then COMPATIBLE_TLS, then CLEARTEXT. Every other level, including
        // those below 16, gets only the single spec in the else branch.
        if (Build.VERSION.SDK_INT >= 16 && Build.VERSION.SDK_INT < 22) {
            try {
                SSLContext sc = SSLContext.getInstance("TLSv1.2");
                // Null arguments make JSSE use its default key managers, trust managers and random
                // source.
                sc.init(null, null, null);
                client.sslSocketFactory(new Tls12SocketFactory(sc.getSocketFactory()));

                ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(TlsVersion.TLS_1_2)
                        .build();

                List<ConnectionSpec> specs = new ArrayList<>();
                specs.add(cs);
                specs.add(ConnectionSpec.COMPATIBLE_TLS);
                specs.add(ConnectionSpec.CLEARTEXT);

                client.connectionSpecs(specs);
            } catch (Exception exc) {
                // If a failure comes after the socket factory is set, the builder keeps that
                // factory but not the new specs; either way the builder is still returned.
                Log.e("OkHttpTLSCompat", "Error while setting TLS 1.2", exc);
            }
        } else {
            ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                    .tlsVersions(TlsVersion.TLS_1_2)
                    .cipherSuites(
                            CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384,
                            CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384,
                            CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA,
                            CipherSuite.TLS_DHE_RSA_WITH_AES_256_GCM_SHA384,
                            CipherSuite.TLS_DHE_RSA_WITH_AES_256_CBC_SHA256,
                            CipherSuite.TLS_DHE_RSA_WITH_AES_256_CBC_SHA
                    )
                    .build();

            // Connections are limited to this one spec: TLS 1.2 with the six listed cipher suites.
            client.connectionSpecs(Collections.singletonList(cs));
        }

        return client;
    }

    /**
     * Expects a root object holding a "data" array and builds each element through clazz's public
     * constructor that takes a JsonObject. Reflection failures drop that element silently, so the
     * list can be shorter than the array. A missing "data" key, a non-object root or a non-object
     * element throws instead.
     */
    static class ListDeserializer<T> implements JsonDeserializer<List<T>> {

        private final Class<T> clazz;

        public ListDeserializer(Class<T> clazz) {
            this.clazz = clazz;
        }

        @Override
        public List<T> deserialize(final JsonElement je, final Type type,
                                   final JsonDeserializationContext jdc)
                throws JsonParseException {
            JsonArray content = je.getAsJsonObject().get("data").getAsJsonArray();
            List<T> arr = new ArrayList<>();

            for (int i = 0; i < content.size(); i++) {
                try {
                    T newObject = clazz.getConstructor(JsonObject.class).newInstance(content.get(i).getAsJsonObject());
                    arr.add(newObject);
                } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException ex) {
                    // Ignore and continue
                }
            }

            return arr;
        }
    }

    /**
     * Uses only the first element of "data" and ignores the rest. An empty array or a reflection
     * failure gives null, while a missing "data" key or a non-object root throws.
     */
    static class SingleDeserializer<T> implements JsonDeserializer<T> {

        private final Class<T> clazz;

        public SingleDeserializer(Class<T> clazz) {
            this.clazz = clazz;
        }

        @Override
        public T deserialize(final JsonElement je, final Type type,
                             final JsonDeserializationContext jdc)
                throws JsonParseException {
            JsonArray content = je.getAsJsonObject().get("data").getAsJsonArray();

            if (content.size() > 0) {
                try {
                    return clazz.getConstructor(JsonObject.class).newInstance(content.get(0).getAsJsonObject());
                } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException ex) {
                    // Ignore and continue
                }
            }

            return null;
        }
    }

    /**
     * Runtime retention lets the exclusion strategy find the annotation by reflection, and it can
     * be placed only on fields.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Exclude {
        // yes this annotation is empty and that's OK
    }

    public static class AnnotationExclusionStrategy implements ExclusionStrategy {
        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            // Skips exactly the fields that carry Exclude; shouldSkipClass never excludes a whole
            // class.
            return f.getAnnotation(Exclude.class) != null;
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }
    }
}
