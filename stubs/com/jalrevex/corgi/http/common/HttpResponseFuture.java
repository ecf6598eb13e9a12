/*
 * Stand-in for the maker's HTTP client library (corgi), which no registry serves:
 * the answer to a request sent by HttpClient, given as a Netty response.
 */
package com.jalrevex.corgi.http.common;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.net.http.HttpResponse;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

public class HttpResponseFuture
{
	private final CompletableFuture<FullHttpResponse> future;

	public HttpResponseFuture(CompletableFuture<HttpResponse<byte[]>> answer)
	{
		this.future = answer.thenApply(r -> new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
			HttpResponseStatus.valueOf(r.statusCode()), Unpooled.wrappedBuffer(r.body())));
	}

	public FullHttpResponse get() throws InterruptedException, ExecutionException
	{
		return future.get();
	}

	public void setDone()
	{
		future.thenAccept(FullHttpResponse::release);
	}
}
