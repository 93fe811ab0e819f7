/*
 * Collects query and form parameters for one endpoint URL and sends them synchronously through
 * Retrofit. addParam writes to both maps, while the other two adders write to one. executeGet
 * sends only the query map, and executePost puts the query map in the URL and sends the post map
 * as a form body. Parameters are never cleared, so repeated calls resend them. Both calls block,
 * so they are meant to run off the main thread, as DefAPI runs them.
 */
package com.dalmeria.inevent.network;

import android.util.Log;

import com.dalmeria.inevent.helper.NetworkHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;

public class HttpClientHelper {

    private Retrofit retrofit;

    /**
     * Both calls target "." relative to the Retrofit instance's base URL, with parameters added as
     * query or form fields.
     */
    public static interface Service{
        @FormUrlEncoded
        @POST(".")
        Call<String> post(
                @QueryMap() Map<String, String> options,
                @FieldMap Map<String, String> params);

        @GET(".")
        Call<String> get(@QueryMap() Map<String, String> options);
    }

    public final static boolean debug = false;

    /**
     * Keyed maps, so adding a key again replaces its earlier value.
     */
    private Map<String,String> dataPost = new HashMap<>();
    private Map<String,String> dataGet = new HashMap<>();
    private String url;
    private  String path;

    public HttpClientHelper(String url){

        this.url = url;

        init();
    }

    public HttpClientHelper(String url, String path){

        this.url = url;
        this.path = path;

        init();
    }

    public HttpClientHelper(String url, String path, boolean debug){

        this.url = url;
        this.path = path;

        init();
    }

    private void init(){
        Log.d("HCH", "Using old API.");
    }

    public void addParam(String key, String value){
        dataPost.put(key,value);
        dataGet.put(key, value);
    }

    public void addParamForGet(String key, String value){
        dataGet.put(key, value);
    }

    public void addParamForPost(String key, String value){
        dataPost.put(key, value);
    }


    public Response<String> executePost(){
        Retrofit r;
        // A URL equal to the configured default host uses the shared Retrofit from NetworkHelper;
        // any other URL gets a Retrofit built for it.
        if (url.equals(DefAPI.HOST))
            r = NetworkHelper.getRetrofitOld();
        else
            r = NetworkHelper.getCustomRetrofit(url);

        Service service = r.create(Service.class);

        try {
            // execute runs the call synchronously on the current thread. HTTP error statuses still
            // return a Response, while network failures become a null return that DefAPI treats as
            // no internet.
            return service.post(dataGet,dataPost).execute();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

    }

    public Response<String> executeGet(){
        Retrofit r;
        if (url.equals(DefAPI.HOST))
            r = NetworkHelper.getRetrofitOld();
        else
            r = NetworkHelper.getCustomRetrofit(url);

        Service service = r.create(Service.class);

        try {
            return service.get(dataGet).execute();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

    }



}
