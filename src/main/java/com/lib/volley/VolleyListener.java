package com.lib.volley;

import com.android.volley.Response;

/** Hears a Volley string request: its reply (onResponse) or its error (onErrorResponse). */
public interface VolleyListener extends Response.Listener<String>, Response.ErrorListener {
}
