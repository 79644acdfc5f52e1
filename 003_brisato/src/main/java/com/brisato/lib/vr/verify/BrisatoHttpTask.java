/*
 * Runs a GET request off the main thread and reports the result through the listener. It passes
 * the body on HTTP 200, the status code and message otherwise, or -1 with the exception message.
 * The callbacks run on the background thread.
 */
package com.brisato.lib.vr.verify;

import android.os.AsyncTask;

import com.brisato.lib.vr.listener.NVRHttpListener;

import java.io.InputStream;
import java.net.HttpURLConnection;

public class BrisatoHttpTask extends AsyncTask<String, String, String> {
	private NVRHttpListener callback;

	private String url;

	public BrisatoHttpTask(NVRHttpListener callback) {
		this.callback = callback;
	}

	protected String doInBackground(String... args) {
		this.url = args[0];
		try {
			HttpURLConnection http = (HttpURLConnection) BrisatoRequestUtil
					.sendGetRequest(url, null, null);

			int code = http.getResponseCode();

			if (code == 200) {
				InputStream inputStream = http.getInputStream();
				String content = BrisatoRequestUtil.read2String(inputStream);
				callback.onSuccess(content);
			} else {
				callback.onFailed(code, http.getResponseMessage());
			}
		} catch (Exception e) {
			callback.onFailed(-1, e.getLocalizedMessage());
		}
		// The result is always null, so onPostExecute gets nothing to use.
		return null;
	}

}
