/*
 * Callback contract for DefAPI requests: subclasses supply a context and receive request results,
 * while getAPI returns null and bitmapDelegate does nothing unless overridden.
 */
package com.dalmeria.inevent.network;

import android.content.Context;
import android.graphics.Bitmap;

import org.json.JSONObject;

import retrofit2.Response;

public abstract class Delegate{
    public abstract Context getContext();
    public abstract void requestResults( boolean hasInternet, Response<String> response, JSONObject json, String value );
    public DefAPI getAPI(){
        return null;
    }
    public void bitmapDelegate(Bitmap res, int requestId, int requestCode){}
}
