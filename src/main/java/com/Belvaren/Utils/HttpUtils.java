/*
 * Each request runs on a new thread, and its body, or null on any exception, is posted to a
 * Handler on the main looper, so the callback always runs on the UI thread. A request is a POST
 * when data is given and a GET otherwise.
 */
package com.Belvaren.Utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zalronex.service.CallBack_String;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 异步HTTP请求：在后台线程发送请求，在主线程把响应内容交给回调（失败时为null）
 */
public class HttpUtils {

	public void HttpPostAsync(String url, String data, CallBack_String callBack) {
		request(Looper.getMainLooper(), url, data, callBack);
	}

	public void HttpPostAsync(Context context, String url, String data, CallBack_String callBack) {
		request(context.getMainLooper(), url, data, callBack);
	}

	public void HttpGetAsync(String url, CallBack_String callBack) {
		request(Looper.getMainLooper(), url, null, callBack);
	}

	private void request(Looper looper, final String url, final String data, final CallBack_String callBack) {
		// The Handler is bound to the given looper, not to the calling thread, so the post lands
		// on the main thread whichever thread called.
		final Handler handler = new Handler(looper);
		new Thread() {
			public void run() {
				final String body = send(url, data);
				handler.post(new Runnable() {
					public void run() {
						callBack.callback(body);
					}
				});
			}
		}.start();
	}

	private static String send(String url, String data) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			// Only a request with data switches to POST with output enabled; with null data the
			// connection stays a GET.
			if (data != null) {
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				OutputStream out = conn.getOutputStream();
				out.write(data.getBytes("UTF-8"));
				out.close();
			}
			// getInputStream throws for HTTP error statuses such as 404, and the catch turns that
			// into a null body.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// read returns -1 at end of stream, which ends the loop; the collected bytes are
			// decoded as UTF-8.
			for (int n; (n = in.read(buf)) > 0;) {
				body.write(buf, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
