/*
 * Runs HTTP requests built in an HttpClientHelper off the main thread and hands the outcome to a
 * Delegate. InEventAPIRequest executes GET or POST in doInBackground and parses the body into a
 * JSONObject. onPostExecute then either posts an UnauthorizedEvent on HTTP 401 or calls the
 * delegate's requestResults with a connectivity flag, the raw response, the parsed JSON and an
 * optional pass-through value. Host settings live here as static fields.
 */
package com.dalmeria.inevent.network;

import android.os.AsyncTask;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.helper.Logger;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import retrofit2.Response;

public class DefAPI {
    public static final String HOST_DEBUG = "192.168.57.1";

    public static final Map<String, String> regionHosts = new HashMap<String, String>(){{
        put("na", "host-na.example");
        put("eu", "host-eu.example");
    }};

    /**
     * Mutable; HttpClientHelper compares its url with this value to choose the shared Retrofit
     * over a custom one. It starts equal to the "na" entry of regionHosts.
     */
    public static String HOST = "host-na.example";
    public static final String PATH = "api/";
    public static final int VERSION = 2;
    /**
     * Method codes for InEventAPIRequest; any value other than POST is sent as GET.
     */
    public static final int GET = 0;
    public static final int POST = 1;
    private static final String TAG = "DefAPI";
    private Delegate delegateReceiver;

    public DefAPI( Delegate delegateReceiver ){
        this.delegateReceiver = delegateReceiver;
    }
    public Delegate getDelegateReceiver(){
        return delegateReceiver;
    }
    /**
     * Uses the delegate passed here, not the one stored by the constructor; the string given to
     * execute is not read.
     */
    public final void newRequest(HttpClientHelper httpClientHelper, int method, Delegate delegateReceiver){
        new InEventAPIRequest(httpClientHelper, method,delegateReceiver).execute( "" );
    }
    public static class InEventAPIRequest extends AsyncTask< String, String, String > {
        private HttpClientHelper client = null;
        private int method = GET;
        private Delegate delegateReceiver = null;
        private Response<String> response = null;
        private JSONObject result = null;
        /**
         * Returned unchanged to the delegate, so a caller can tag which request a result belongs
         * to.
         */
        private String value = null;
        /**
         * When true the request still runs, but requestResults is not called.
         */
        private boolean isForSync = false;
        private boolean hasInternet = true;
        public InEventAPIRequest( HttpClientHelper HttpClientHelper, int method ){
            this.client = HttpClientHelper;
            this.method = method;
        }
        public InEventAPIRequest( HttpClientHelper HttpClientHelper, int method, Delegate delegateReceiver ){
            this.client = HttpClientHelper;
            this.method = method;
            this.delegateReceiver = delegateReceiver;
        }
        public InEventAPIRequest(HttpClientHelper HttpClientHelper, int method, Delegate delegateReceiver, String value){
            this.client = HttpClientHelper;
            this.method = method;
            this.delegateReceiver = delegateReceiver;
            this.value = value;
        }
        public InEventAPIRequest(HttpClientHelper HttpClientHelper, int method, Delegate delegateReceiver, boolean isForSync){
            this.isForSync = isForSync;
            this.client = HttpClientHelper;
            this.method = method;
            this.delegateReceiver = delegateReceiver;
        }

        @Override
        protected String doInBackground( String... inputs ) {
            if(delegateReceiver != null) {
                delegateReceiver.getContext();
            }
            switch (method){
                default:
                case GET:
                    this.response = client.executeGet();
                    break;
                case POST:
                    this.response = client.executePost();
                    break;
            }
            // A null response, a null body or a non-JSON body all leave an empty JSONObject, so
            // result is an empty object rather than null.
            try{
                this.result = new JSONObject(this.response.body());
            }catch ( Exception e ){
                this.result = new JSONObject();
            }

            // Results are kept in fields for onPostExecute rather than passed through the return
            // value.
            return null;
        }

        @Override
        protected void onPostExecute( String response ){
            super.onPostExecute( response );
            // A null response means the helper caught an IOException, and this is reported to the
            // delegate as no internet.
            if(this.response == null)
                hasInternet = false;
            // With a null response code() throws; the exception is caught and logged, and the
            // delegate is still called with hasInternet false.
            try {
                // On 401 the app-wide unauthorized event replaces the delegate callback, but only
                // when the delegate has a context.
                if (this.response.code() == 401 && delegateReceiver.getContext() != null) {
                    EventBus.getDefault().post(new InEvent.UnauthorizedEvent());
                    return;
                }
            }catch(Exception e){
                Logger.d(TAG, "NO INTERNET CONNECTION!");
            }
            if(!isForSync && delegateReceiver != null)
                delegateReceiver.requestResults( hasInternet, this.response, this.result, value );
        }
    }
}
