/*
 * A lazily created singleton holds one asynchronous and one synchronous HTTP client with the same
 * timeout. It also holds a shared Gson that keeps nulls, leaves HTML characters unescaped and
 * pretty-prints.
 */
package com.norlalor.securetext.utility;

import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.SyncHttpClient;

public class HttpClientAndGsonHelper {

	private static HttpClientAndGsonHelper requestHttpClient = null;

	private AsyncHttpClient asyncClient = null;
	public AsyncHttpClient syncClient = null;
	
	private Gson gson;

	private HttpClientAndGsonHelper() {
		asyncClient = new AsyncHttpClient();
		syncClient = new SyncHttpClient();
		syncClient.setTimeout(3600000);
		asyncClient.setTimeout(3600000);
		setGson(new GsonBuilder().disableHtmlEscaping()
				.enableComplexMapKeySerialization().serializeNulls()
				.setPrettyPrinting().create());

	}

	public static HttpClientAndGsonHelper getInstance() {
		if (requestHttpClient == null)
			requestHttpClient = new HttpClientAndGsonHelper();
		return requestHttpClient;
	}

	public AsyncHttpClient getClient() {
		// The async client delivers callbacks through the calling thread's Looper, so threads
		// without one get the blocking client instead.
		return Looper.myLooper() == null ? syncClient : asyncClient;
	}
	
	public void cancelAllRequest() {
		// Cancels only the client chosen for the current thread.
		getClient().cancelAllRequests(true);
	}

	public Gson getGson() {
		return gson;
	}

	public void setGson(Gson gson) {
		this.gson = gson;
	}

}
