/*
 * Copies a parameter map and encodes it as form text for HCKHttpClient's query strings and POST
 * bodies.
 */
package com.raldator.sdk.app.net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 请求参数，按表单格式编码
 */
public class RequestParams {

	/**
	 * Keeps the source map's iteration order; a null source leaves it empty, and it then encodes
	 * to an empty string.
	 */
	private final Map<String, String> params = new LinkedHashMap<String, String>();

	public RequestParams(Map<String, String> source) {
		if (source != null) {
			params.putAll(source);
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				// Null values are left out entirely, so a="x y", b=null, c="1" encodes to
				// "a=x+y&c=1".
				if (entry.getValue() == null) {
					continue;
				}
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			// Java always supports UTF-8, so this is reached only in theory.
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}
}
