/*
 * Process-wide wrapper that starts one HTTP server on a port and attaches a request listener,
 * which registers handlers from a package and holds the table of other servers to forward to.
 * start is ignored while a server is running, and stop closes the server and forgets it.
 */
package com.jalrevex.gmtools.httpserver;

import com.jalrevex.corgi.httpserver.HttpServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GmtoolsHttpServer
{
	static private Logger logger = LoggerFactory.getLogger(GmtoolsHttpServer.class);

	private static GmtoolsHttpServer gmtoolsHttpServer = new GmtoolsHttpServer();

	/**
	 * Null means stopped; start and stop use it as the running flag.
	 */
	private HttpServer httpServer = null;

	private HttpRequestListener httpRequestListener;

	public static GmtoolsHttpServer getInstance()
	{
		return gmtoolsHttpServer;
	}

	public synchronized void start(String pack, int port, int serverId, int serverType)
	{
		start(pack, port, serverId, serverType, false);
	}
	
	/**
	 * @param pack 添加handler文件的包名
	 * @param port http服务器启动的端口
	 * @param serverId 服务器ID
	 * @param serverType 服务器类型
	 * @param isSync 是否是同步
	 * */
	public synchronized void start(String pack, int port, int serverId, int serverType, boolean isSync)
	{
		if (httpServer != null)
		{
			return;
		}

		httpServer = new HttpServer();

		httpRequestListener = new HttpRequestListener(pack, serverId, serverType, isSync);
		httpServer.setListener(httpRequestListener);
		httpServer.onStart(port);

		logger.info("Gmtools Start On Port {}", port);
	}

	public synchronized void stop()
	{
		if (httpServer == null)
		{
			return;
		}

		logger.info("Gmtools Stop");
		httpServer.closeServer();
		httpServer = null;
	}

	/**
	 * Needs start to have run first, since the listener is only created there; the listener is
	 * kept after stop.
	 */
	public void addServerList(int serverId, String serverAddress, int serverType)
	{
		httpRequestListener.addServerList(serverId, serverAddress, serverType);
		logger.info("Gmtools addServerList {} {}", serverId, serverAddress);
	}

	public void removeServerList(int serverId)
	{
		httpRequestListener.removeServerList(serverId);
		logger.info("Gmtools removeServerList {}", serverId);
	}
}
