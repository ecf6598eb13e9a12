/*
 * Starts the GM server from the first three arguments (port, server id, server type), registers
 * each later triple of arguments as a peer, then blocks forever.
 */
package com.jalrevex.gmtools.example;

import com.jalrevex.gmtools.httpserver.GmtoolsHttpServer;

/**
 * 示例：启动GM服务器，用法 port serverId serverType [peerId peerAddress peerType]...
 * */
public class GmtoolsExample
{
	public static void main(String[] args) throws InterruptedException
	{
		GmtoolsHttpServer server = GmtoolsHttpServer.getInstance();
		server.start("com.jalrevex.gmtools.example.handler", Integer.parseInt(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]));

		// A trailing group of fewer than three arguments is skipped: with 8 arguments, only 3..5
		// become a peer.
		for (int i = 3; i + 2 < args.length; i += 3)
		{
			server.addServerList(Integer.parseInt(args[i]), args[i + 1], Integer.parseInt(args[i + 2]));
		}

		Thread.currentThread().join();
	}
}
