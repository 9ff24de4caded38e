package org.fennolor.other.core.utils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.HttpClients;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public final class OTHERWebUtils {

	/**
	 * URL prefixes and what they stand for, e.g. a cloud store's bucket and its public address.
	 */
	private static final Map<String, String> prefixURLDecoders = new ConcurrentHashMap<String, String>();

	/**
	 * The request that the current thread serves, or null.
	 */
	public static HttpServletRequest getContextHttpRequest() {
		RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
		if (attributes instanceof ServletRequestAttributes) {
			return ((ServletRequestAttributes) attributes).getRequest();
		}
		return null;
	}

	/**
	 * The address of the client, as the proxies in front of this server report it.
	 */
	public static String getIpAddr(HttpServletRequest request) {
		for (String header : new String[] { "X-Forwarded-For", "Proxy-Client-IP", "WL-Proxy-Client-IP" }) {
			String ip = request.getHeader(header);
			if (OTHERStringUtils.isNotEmpty(ip) && !"unknown".equalsIgnoreCase(ip)) {
				return ip.split(",")[0].trim();
			}
		}
		return request.getRemoteAddr();
	}

	/**
	 * The host of the URL, e.g. www.a.com.
	 */
	public static String getDomainFromUrl(String url) {
		try {
			return URI.create(url.trim()).getHost();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The parent domain of the URL's host for cookies shared by its sub-domains, e.g. .a.com; a
	 * host of one label or an IP address stays as it is.
	 */
	public static String getHostDomainFromUrl(String url) {
		String host = getDomainFromUrl(url);
		if (host == null || host.matches("[0-9.]+|\\[.*\\]")) {
			return host;
		}
		String[] labels = host.split("\\.");
		if (labels.length < 2) {
			return host;
		}
		return "." + labels[labels.length - 2] + "." + labels[labels.length - 1];
	}

	/**
	 * rtmp://host[:port]/path to http://host/path.
	 */
	public static String rtmpToHttp(String url) {
		URI uri = URI.create(url.trim());
		return "http://" + uri.getHost() + (uri.getRawPath() == null ? "" : uri.getRawPath());
	}

	/**
	 * Sets the query parameter to the value, replacing an earlier value of it.
	 */
	public static String updateUrlParameter(String url, String name, String value) {
		String encoded;
		try {
			encoded = URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		String fragment = "";
		int hash = url.indexOf('#');
		if (hash >= 0) {
			fragment = url.substring(hash);
			url = url.substring(0, hash);
		}
		url = url.replaceAll("([?&])" + Pattern.quote(name) + "=[^&]*(&|$)", "$1").replaceAll("[?&]$", "");
		return url + (url.indexOf('?') >= 0 ? "&" : "?") + name + "=" + encoded + fragment;
	}

	public static void registerPrefixURLDecoder(String prefix, String replacement) {
		prefixURLDecoders.put(prefix, replacement);
	}

	/**
	 * A thread-safe client whose connections and reads time out after the given seconds.
	 */
	public static HttpClient newHttpClient(int timeoutSeconds) {
		RequestConfig config = RequestConfig.custom().setConnectTimeout(timeoutSeconds * 1000).setSocketTimeout(timeoutSeconds * 1000)
				.setConnectionRequestTimeout(timeoutSeconds * 1000).build();
		return HttpClients.custom().setDefaultRequestConfig(config).setMaxConnTotal(100).setMaxConnPerRoute(20).build();
	}

	/**
	 * Builds a multipart/form-data body.
	 */
	public static class MultipartEntityBuilder {

		private final org.apache.http.entity.mime.MultipartEntityBuilder builder = org.apache.http.entity.mime.MultipartEntityBuilder.create();

		public static MultipartEntityBuilder create() {
			return new MultipartEntityBuilder();
		}

		public MultipartEntityBuilder addBinaryBody(String name, File file) {
			builder.addBinaryBody(name, file);
			return this;
		}

		public MultipartEntityBuilder addTextBody(String name, String text, ContentType contentType) {
			builder.addTextBody(name, text, contentType);
			return this;
		}

		public HttpEntity build() {
			return builder.build();
		}
	}
}
