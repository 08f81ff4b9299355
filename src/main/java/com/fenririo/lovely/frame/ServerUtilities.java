package com.fenririo.lovely.frame;

import android.content.Context;
import android.net.Uri;

public final class ServerUtilities {
	private static final String SERVER_URL = "http://launcher-data.example/blue/register.php";

	/** Registers the device's push id with the app's server; true only when the server accepts it. */
	public static boolean register(Context context, String regId) {
		// regId is encoded into the query string. The POST itself carries no body.
		MyHttp myPost = new MyHttp(SERVER_URL + "?regId=" + Uri.encode(regId));
		return myPost.httpPost() != null;
	}
}
