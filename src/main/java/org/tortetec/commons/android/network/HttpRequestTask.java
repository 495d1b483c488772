/*
 * Sends a form submission to a URL on a background thread. doInBackground takes its first argument
 * as the URL and passes it, with a fixed set of form fields, to postHttpsData. postHttpsData first
 * fetches the page with a GET and then posts the fields to the same URL on the same client.
 * postHttpData is a single-POST variant that reports failures as text instead of throwing.
 */
package org.tortetec.commons.android.network;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

/**
 * Simple class for sending Http requests.
 * 
 */
public class HttpRequestTask extends AsyncTask<String, Void, String> {

	@Override
	protected String doInBackground(String... params) {
		// A malformed or missing first argument, or any failure in the exchange, yields null
		// rather than an exception.
		try {
			URL url = new URL(params[0]);
			return postHttpsData(url.toString(), generateRequestParameters());
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(String result) {
	}

	public String postHttpData(String url, List<NameValuePair> nvps) {
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(url);

		try {
			httppost.setEntity(new UrlEncodedFormEntity(nvps));
			HttpResponse response = httpclient.execute(httppost);
			// Returns the status line text, not the body; failures come back as a message starting
			// with the exception type.
			return response.getStatusLine().toString();
		} catch (ClientProtocolException e) {
			return "ClientProtocolException: " + e;
		} catch (IOException e) {
			return "IOException: " + e;
		} finally {
			// Runs on every path, so the client's connections are shut down after each call.
			httpclient.getConnectionManager().shutdown();
		}
	}

	private List<NameValuePair> generateRequestParameters() {
		// The fields are encoded into the request body in the order they are added here.
		List<NameValuePair> result = new ArrayList<NameValuePair>(3);
		result.add(new BasicNameValuePair("username", "YOUR_USERNAME"));
		result.add(new BasicNameValuePair("password", "YOUR_PASSWORD"));
		result.add(new BasicNameValuePair("policy", "true"));
		result.add(new BasicNameValuePair("buttonClicked", "4"));
		result.add(new BasicNameValuePair("redirect_url", "http://www.google.com"));
		result.add(new BasicNameValuePair("err_flag", "0"));
		return result;
	}

	private List<NameValuePair> generateGoogleRequestParameters() {
		List<NameValuePair> result = new ArrayList<NameValuePair>(1);
		result.add(new BasicNameValuePair("q", "test"));
		return result;
	}

	public String postHttpsData(String getUrl, List<NameValuePair> nvps)
			throws ClientProtocolException, IOException, IllegalStateException,
			JSONException {
		HttpClient httpClient = WebClientDevWrapper.getNewHttpClient();

		HttpGet getRequest = new HttpGet(getUrl);
		HttpResponse response = httpClient.execute(getRequest);
		Log.i("ECWifi", response != null ? response.getStatusLine().toString()
				: "");
		// Consuming the GET body releases the connection, so the same client can execute the POST
		// next.
		if (response != null && response.getEntity() != null) {
			response.getEntity().consumeContent();
		}

		HttpPost request = new HttpPost(getUrl);
		request.setEntity(new UrlEncodedFormEntity(nvps, "utf-8"));
		// The Referer is set to the page that was just fetched.
		request.setHeader("Referer", getUrl);
		response = httpClient.execute(request);
		Log.i("ECWifi", response != null ? response.getStatusLine().toString()
				: "");
		httpClient.getConnectionManager().shutdown();
		return response != null ? response.getStatusLine().toString() : "";
	}
}
