package com.zennezo;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Fetches a URL with an HTTP GET and parses the body as a JSON object.
 */
public class JSONParser {

	Boolean status = false;

	public JSONParser() {
	}

	/**
	 * Returns the parsed body, or null when the request fails or the body is no JSON object.
	 * get_status() then tells whether the server answered with a 2xx code.
	 */
	public JSONObject getJSONFromUrl(String url) {
		JSONObject json = null;
		status = false;
		try {
			HttpClient client = new DefaultHttpClient();
			HttpGet get = new HttpGet(url);
			HttpResponse response = client.execute(get);
			int code = response.getStatusLine().getStatusCode();
			String body = EntityUtils.toString(response.getEntity(), "UTF-8");
			json = new JSONObject(body);
			status = code >= 200 && code < 300;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	public Boolean get_status() {
		return status;
	}
}
