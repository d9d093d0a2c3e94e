package com.lib.volley;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.Map;

/** Volley requests through one request queue. */
public final class HTTPUtils {

	private static RequestQueue sQueue;

	/** Posts params as a form to url; listener hears the reply text or the error. */
	public static void postVolley(Context context, String url, final Map<String, String> params, VolleyListener listener) {
		// Created once, on first use. The application context keeps the queue from holding an
		// activity alive.
		if (sQueue == null) {
			sQueue = Volley.newRequestQueue(context.getApplicationContext());
		}
		// The one listener is both the reply callback and the error callback.
		sQueue.add(new StringRequest(Request.Method.POST, url, listener, listener) {
			@Override
			protected Map<String, String> getParams() {
				return params;
			}
		});
	}

	private HTTPUtils() {
	}
}
