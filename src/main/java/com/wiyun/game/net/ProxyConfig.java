package com.wiyun.game.net;

import org.apache.http.HttpHost;

/** The HTTP proxy of this device (system properties http.proxyHost and http.proxyPort), if one is set. */
public class ProxyConfig {
	public static boolean isProxyEnabled() {
		return getProxyHost() != null;
	}

	public static boolean isDirectConnection() {
		return !isProxyEnabled();
	}

	public static HttpHost getProxyHost() {
		String host = System.getProperty("http.proxyHost");
		// An empty host counts as no proxy. A missing or non-numeric port falls back to 80. Each
		// call reads the properties again.
		return host == null || host.isEmpty() ? null : new HttpHost(host, Integer.getInteger("http.proxyPort", 80));
	}
}
