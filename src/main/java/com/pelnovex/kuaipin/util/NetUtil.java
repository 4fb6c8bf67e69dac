/*
 * Provides blocking HTTP GET and form POST helpers that return the reply body as a UTF-8 string.
 * Both go through open for timeouts and through readBody for the status check and reading. Both
 * disconnect in finally, so a bad status or a read failure still releases the connection.
 */
package com.pelnovex.kuaipin.util;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * 同步网络请求，须在子线程调用
 */
public class NetUtil {

	public static String requestByGet(String url) throws IOException {
		HttpURLConnection conn = open(url);
		try {
			return readBody(conn);
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * 表单POST（UTF-8），null值按空串发送
	 */
	public static String requestByPost(String url, List<NameValuePair> params)
			throws IOException {
		StringBuilder sb = new StringBuilder();
		// params must not be null; an empty list sends an empty body with length 0. A null name
		// makes URLEncoder throw.
		for (NameValuePair pair : params) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			// Example: name "a b" with a null value is sent as "a+b=".
			String value = pair.getValue() == null ? "" : pair.getValue();
			sb.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
					.append(URLEncoder.encode(value, "UTF-8"));
		}
		// The body is built before the connection opens so that its exact byte length is known for
		// fixed-length streaming.
		byte[] body = sb.toString().getBytes("UTF-8");
		HttpURLConnection conn = open(url);
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded; charset=UTF-8");
			// The declared length must match the bytes written below; here both come from the same
			// array.
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			return readBody(conn);
		} finally {
			conn.disconnect();
		}
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Timeouts are in milliseconds; running out raises SocketTimeoutException, which callers
		// see as an IOException.
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		return conn;
	}

	// 非200时抛IOException
	private static String readBody(HttpURLConnection conn) throws IOException {
		int code = conn.getResponseCode();
		// Any other code fails, including other 2xx codes such as 204; the code is put into the
		// exception message.
		if (code != HttpURLConnection.HTTP_OK) {
			throw new IOException("HTTP " + code);
		}
		InputStream in = conn.getInputStream();
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				bos.write(buf, 0, len);
			}
			// Decoding happens only after all bytes are collected, so a multi-byte character split
			// across two 4096-byte reads still decodes correctly.
			return bos.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
