/*
 * Stand-in for the maker's HTTP server library (corgi), which no registry serves:
 * one aggregated request that HttpServer received, read through Netty.
 */
package com.jalrevex.corgi.httpserver;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.multipart.Attribute;
import io.netty.handler.codec.http.multipart.DefaultHttpDataFactory;
import io.netty.handler.codec.http.multipart.HttpPostRequestDecoder;
import io.netty.handler.codec.http.multipart.InterfaceHttpData;

import java.io.IOException;
import java.io.UncheckedIOException;

public class KodHttpMessage
{
	private final FullHttpRequest request;

	public KodHttpMessage(FullHttpRequest request)
	{
		this.request = request;
	}

	public String getUri()
	{
		return request.uri();
	}

	public HttpMethod getMethod()
	{
		return request.method();
	}

	/**
	 * POST正文（URL编码或multipart表单）里字段field的值，没有则返回null
	 * */
	public String parsePostData(String field)
	{
		HttpPostRequestDecoder decoder = new HttpPostRequestDecoder(new DefaultHttpDataFactory(false), request);
		try
		{
			InterfaceHttpData data = decoder.getBodyHttpData(field);
			return data instanceof Attribute ? ((Attribute) data).getValue() : null;
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		finally
		{
			decoder.destroy();
		}
	}
}
