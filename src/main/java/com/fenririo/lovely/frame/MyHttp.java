/*
 * Sends one request through Apache's DefaultHttpClient and returns the body only for a 200 answer;
 * httpPost turns it into a String, and MyHttpGet reuses execute for GETs.
 */
package com.fenririo.lovely.frame;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class MyHttp {
	private String url;

	public MyHttp(String url) {
		this.url = url;
	}

	/** POSTs to the url; the answer's body, or null when there is no 200 answer. */
	public String httpPost() {
		byte[] bytes = execute(new HttpPost(url));
		return bytes == null ? null : new String(bytes);
	}

	static byte[] execute(HttpUriRequest httpRequest) {
		byte[] des = null;
		HttpParams params = new BasicHttpParams();
		// Both the connect and read timeouts are 20000 ms, so a stalled server ends the call after
		// 20 seconds in either phase.
		params.setIntParameter(HttpConnectionParams.SO_TIMEOUT, 20000).
					setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 20000);
		DefaultHttpClient httpclient = new DefaultHttpClient(params);
		try {
			// Any exception, a timeout included, is swallowed and leaves des null, so a caller
			// cannot tell a failure from a non-200 answer.
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				des = EntityUtils.toByteArray(httpResponse.getEntity());
			}
		} catch (Exception e) {
		}
		// Each call builds its own client, so its connections are shut down here whether or not
		// the request worked.
		httpclient.getConnectionManager().shutdown();
		return des;
	}
}
