/*
 * A Volley JsonObjectRequest whose constructor takes a Context ahead of the usual arguments and
 * passes the remaining ones unchanged to the superclass.
 */
package com.quarotor.branded.model;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

/**
 * A JSON request to the station's site.
 */
public class BrandedJsonObjectRequest extends JsonObjectRequest {

    public BrandedJsonObjectRequest(Context context, int method, String url, JSONObject jsonRequest,
                                    Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }
}
