/*
 * Drives the shared GmtoolsHttpServer over real HTTP. Each command is JSON, URL-encoded into the
 * /gmtools query and sent as a GET, or as a form POST when a body is given. Each test starts the
 * server on its own free port, and the after-each hook stops it so the next start can bind again.
 * The expected bodies pin the result codes: -11 for a throwing or unknown handler, -21 for a bad
 * request, -1 for a server id no longer listed, -30 for an unreachable peer and -50 for a peer
 * answering 404.
 */
package com.jalrevex.gmtools.httpserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrevex.corgi.httpserver.HttpServer;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class GmtoolsHttpServerTest
{
	private static final String HANDLERS = "com.jalrevex.gmtools.testhandler";

	private final GmtoolsHttpServer gmtools = GmtoolsHttpServer.getInstance();
	private final HttpClient http = HttpClient.newHttpClient();
	/**
	 * By default JUnit makes a new instance for each test method, so each test gets its own port.
	 * The probe socket is closed before use, so the port is only likely to be free.
	 */
	private final int port = freePort();

	@AfterEach
	void stop()
	{
		gmtools.stop();
	}

	@Test
	void startScansPackageAndAnswersGetCommand() throws Exception
	{
		gmtools.start(HANDLERS, port, 1, 2);
		assertEquals(Map.of("server_id", 1, "handler", "echo", "msg", "hi", "result", 0),
			json(send(port, "{\"server_id\":1,\"handler\":\"echo\",\"msg\":\"hi\"}", null)));

		int second = freePort();
		// A second start while the server runs is ignored: nothing listens on the new port.
		gmtools.start(HANDLERS, second, 1, 2);
		assertThrows(ConnectException.class, () -> send(second, "{\"server_id\":1,\"handler\":\"echo\"}", null));
	}

	@Test
	void classesThatAreNotHandlersDoNotStopLaterHandlers() throws Exception
	{
		// The jar lists the non-handler classes before EchoHandler, so an answer from "echo"
		// proves that skipped classes do not end the scan.
		startFromJar(HANDLERS, false, "FailHandler$Plain", "FailHandler$Other", "EchoHandler");
		assertEquals(0, json(send(port, "{\"server_id\":1,\"handler\":\"echo\"}", null)).get("result"));
		gmtools.stop();
		// In sync mode a handler's map is not sent as JSON: the body is its "sync" value alone.
		startFromJar("com.jalrevex.gmtools.testsync", true, "NoReturnHandler$Plain", "NoReturnHandler$Other", "NoReturnHandler");
		assertEquals("no_return", send(port, "{\"server_id\":1,\"handler\":\"later\"}", null));
	}

	@Test
	void throwingOrUnknownHandlerAnswersMinus11() throws Exception
	{
		gmtools.start(HANDLERS, port, 1, 2);
		// These are exact strings: the -11 bodies are compact, unlike the spaced -21, -30, -1 and
		// -50 bodies.
		assertEquals("{\"result\":-11}", send(port, "{\"server_id\":1,\"handler\":\"fail\"}", null));
		assertEquals("{\"result\":-11}", send(port, "{\"server_id\":1,\"handler\":\"none\"}", null));
	}

	@Test
	void postFieldJoinsTheJsonUnlessItHasThatName() throws Exception
	{
		gmtools.start(HANDLERS, port, 1, 2);
		// postField names a form field that is copied into the JSON; "+" decodes to a space.
		assertEquals("from post", json(send(port, "{\"server_id\":1,\"handler\":\"echo\",\"postField\":\"note\"}", "note=from+post")).get("note"));
		// A JSON field with the same name wins over the form field.
		assertEquals("from json", json(send(port, "{\"server_id\":1,\"handler\":\"echo\",\"postField\":\"note\",\"note\":\"from json\"}", "note=x")).get("note"));
		// Without postField the form is ignored.
		assertEquals(Map.of("server_id", 1, "handler", "echo", "result", 0), json(send(port, "{\"server_id\":1,\"handler\":\"echo\"}", "note=x")));
	}

	@Test
	void syncHandlerGetsTheMessageOrAnswersNoReturn() throws Exception
	{
		gmtools.start("com.jalrevex.gmtools.testsync", port, 1, 2, true);
		String command = "{\"server_id\":1,\"handler\":\"message\"}";
		// uri is the full request path with its encoded query, and method is POST because a form
		// was sent.
		assertEquals(Map.of("uri", path(command), "method", "POST", "note", "hi"), json(send(port, command, "note=hi")));
		assertEquals("no_return", send(port, "{\"server_id\":1,\"handler\":\"later\"}", null));
	}

	@Test
	void badRequestsAnswerTypeError() throws Exception
	{
		gmtools.start(HANDLERS, port, 1, 2);
		assertEquals("{ \"result\" : -21 }", request(port, "/other?x", null));
		assertEquals("{ \"result\" : -21 }", send(port, "{server_id", null));
		// A favicon request gets an empty body rather than an error code.
		assertEquals("", request(port, "/favicon.ico", null));
	}

	@Test
	void stopClosesThePortAndStartWorksAgain() throws Exception
	{
		gmtools.start(HANDLERS, port, 1, 2);
		gmtools.stop();
		assertThrows(ConnectException.class, () -> send(port, "{\"server_id\":1,\"handler\":\"echo\"}", null));
		gmtools.start(HANDLERS, port, 1, 2);
		assertEquals(0, json(send(port, "{\"server_id\":1,\"handler\":\"echo\"}", null)).get("result"));
	}

	@Test
	void commandForAnotherServerIsForwarded() throws Exception
	{
		int peerPort = freePort();
		HttpServer peer = new HttpServer();
		// The peer runs the same listener as server 2 of type 3, so forwarded commands reach its
		// echo.
		peer.setListener(new HttpRequestListener(HANDLERS, 2, 3, false));
		peer.onStart(peerPort);
		gmtools.start(HANDLERS, port, 1, 2);
		gmtools.addServerList(2, "127.0.0.1:" + peerPort, 3);
		String command = "{\"server_id\":2,\"handler\":\"echo\",\"postField\":\"note\"}";
		try
		{
			// Server 1 forwards a command meant for server 2 and relays the peer's answer;
			// postField adds nothing when no form is sent.
			assertEquals(Map.of("server_id", 2, "handler", "echo", "postField", "note", "result", 0), json(send(port, command, null)));
			assertEquals("via post", json(send(port, command, "note=via+post")).get("note"));
		}
		finally
		{
			peer.closeServer();
		}
		// The peer is closed but still listed, so the answer is -30.
		assertEquals("{ \"result\" : -30 }", send(port, command, null));
		gmtools.removeServerList(2);
		// Once removed, server 2 is unknown, so the answer is -1.
		assertEquals("{ \"result\" : -1 }", send(port, command, null));

		// 没有任何context的JDK服务器对所有请求都答404
		com.sun.net.httpserver.HttpServer notFound = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		notFound.start();
		gmtools.addServerList(4, "127.0.0.1:" + notFound.getAddress().getPort(), 5);
		assertEquals("{ \"result\" : -50 }", send(port, "{\"server_id\":4,\"handler\":\"echo\"}", null));
		notFound.stop(0);
	}

	/** 从一个按classes顺序列出类的jar扫描pack，再启动 */
	private void startFromJar(String pack, boolean isSync, String... classes) throws Exception
	{
		Path jar = Files.createTempFile("handlers", ".jar");
		jar.toFile().deleteOnExit();
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar)))
		{
			for (String cls : classes)
			{
				out.putNextEntry(new JarEntry(pack.replace('.', '/') + "/" + cls + ".class"));
			}
		}
		Thread thread = Thread.currentThread();
		ClassLoader loader = thread.getContextClassLoader();
		// Only getResources is overridden, so the scan sees the temp jar while loadClass still
		// reaches the parent loader; that is why the jar's entries can stay empty.
		thread.setContextClassLoader(new ClassLoader(loader)
		{
			@Override
			public Enumeration<URL> getResources(String name) throws IOException
			{
				// Every lookup returns the jar root, so the scanner takes its jar branch.
				return Collections.enumeration(List.of(URI.create("jar:" + jar.toUri() + "!/").toURL()));
			}
		});
		try
		{
			gmtools.start(pack, port, 1, 2, isSync);
		}
		finally
		{
			// The loader is restored in finally so that a failed start cannot leave later tests on
			// the fake loader.
			thread.setContextClassLoader(loader);
		}
	}

	private static int freePort()
	{
		try (ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static String path(String command)
	{
		return "/gmtools?" + URLEncoder.encode(command, StandardCharsets.UTF_8);
	}

	private static Map<?, ?> json(String body) throws Exception
	{
		// Jackson reads small numbers as Integer, so these maps compare equal to Map.of with int
		// literals.
		return new ObjectMapper().readValue(body, Map.class);
	}

	private String send(int port, String command, String form) throws Exception
	{
		return request(port, path(command), form);
	}

	/** form为null时发GET，否则把form作为表单POST */
	private String request(int port, String path, String form) throws Exception
	{
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path));
		if (form != null)
		{
			request.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form));
		}
		return http.send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
	}
}
