/*
 * Sync handler "message" that answers with what the server handed it: the raw request's URI, its
 * method name and the "note" form field. This lets tests see the request as received.
 */
package com.jalrevex.gmtools.testsync;

import com.jalrevex.corgi.httpserver.KodHttpMessage;
import com.jalrevex.gmtools.handler.GmtHandlerAnnotation;
import com.jalrevex.gmtools.handler.IGmtoolsSyncHandler;

import java.util.HashMap;

@GmtHandlerAnnotation(handler = "message")
public class MessageHandler implements IGmtoolsSyncHandler
{
	@Override
	public HashMap<String, Object> getResult(KodHttpMessage msg)
	{
		HashMap<String, Object> result = new HashMap<String, Object>();
		result.put("uri", msg.getUri());
		result.put("method", msg.getMethod().name());
		result.put("note", msg.parsePostData("note"));
		return result;
	}
}
