/*
 * Stand-in for the maker's HTTP client library (corgi), which no registry serves:
 * sends GET and form POST requests through the JDK's HTTP client.
 */
package com.jalrevex.corgi.http.httpclient;

import com.jalrevex.corgi.http.common.HttpResponseFuture;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.stream.Collectors;

public class HttpClient
{
	private final java.net.http.HttpClient client = java.net.http.HttpClient.newBuilder()
		.version(java.net.http.HttpClient.Version.HTTP_1_1).build();

	public HttpResponseFuture execGet(String url)
	{
		return send(HttpRequest.newBuilder(URI.create(url)).GET());
	}

	public HttpResponseFuture execPost(URI uri, Map<String, Object> header, Map<String, Object> params)
	{
		String form = params.entrySet().stream()
			.map(e -> encode(e.getKey()) + "=" + encode(String.valueOf(e.getValue())))
			.collect(Collectors.joining("&"));
		HttpRequest.Builder request = HttpRequest.newBuilder(uri)
			.header("Content-Type", "application/x-www-form-urlencoded")
			.POST(HttpRequest.BodyPublishers.ofString(form));
		header.forEach((name, value) -> request.header(name, String.valueOf(value)));
		return send(request);
	}

	private HttpResponseFuture send(HttpRequest.Builder request)
	{
		return new HttpResponseFuture(client.sendAsync(request.build(), HttpResponse.BodyHandlers.ofByteArray()));
	}

	private static String encode(String value)
	{
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
