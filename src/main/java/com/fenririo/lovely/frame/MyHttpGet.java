package com.fenririo.lovely.frame;

import org.apache.http.client.methods.HttpGet;

public class MyHttpGet {
	private String url;

	public MyHttpGet(String url) {
		this.url = url;
	}

	/** GETs the url; the answer's bytes, or null when there is no 200 answer. */
	public byte[] httpGet() {
		// This has the same 20-second limits, and gives null on any failure, as MyHttp.execute.
		return MyHttp.execute(new HttpGet(url));
	}
}
