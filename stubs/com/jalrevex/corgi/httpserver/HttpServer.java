/*
 * Stand-in for the maker's HTTP server library (corgi), which no registry serves:
 * an HTTP server on Netty that answers each request with what its listener computes.
 */
package com.jalrevex.corgi.httpserver;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpVersion;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpServer
{
	static private Logger logger = LoggerFactory.getLogger(HttpServer.class);

	private IRequestListener listener;

	private EventLoopGroup bossGroup;
	private EventLoopGroup workerGroup;
	private Channel channel;

	public void setListener(IRequestListener listener)
	{
		this.listener = listener;
	}

	public void onStart(int port)
	{
		bossGroup = new NioEventLoopGroup(1);
		workerGroup = new NioEventLoopGroup();
		channel = new ServerBootstrap().group(bossGroup, workerGroup)
			.channel(NioServerSocketChannel.class)
			.childHandler(new ChannelInitializer<SocketChannel>()
			{
				@Override
				protected void initChannel(SocketChannel ch)
				{
					ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(1 << 20), new RequestHandler());
				}
			})
			.bind(port).syncUninterruptibly().channel();
	}

	public void closeServer()
	{
		channel.close().syncUninterruptibly();
		bossGroup.shutdownGracefully();
		workerGroup.shutdownGracefully();
	}

	private class RequestHandler extends SimpleChannelInboundHandler<FullHttpRequest>
	{
		@Override
		protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request)
		{
			String body;
			try
			{
				body = listener.execute(new KodHttpMessage(request));
			}
			catch (Exception e)
			{
				logger.error("HttpServer execute error, exception: {}", e.getMessage());
				body = listener.sendError();
			}

			FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK,
				Unpooled.copiedBuffer(body, StandardCharsets.UTF_8));
			response.headers().set(HttpHeaderNames.CONTENT_TYPE, "text/plain; charset=UTF-8");
			response.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes());
			response.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.CLOSE);
			ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
		}
	}
}
