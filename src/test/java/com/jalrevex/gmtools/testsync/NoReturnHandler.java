/*
 * Sync handler "later" whose map holds only a "sync" entry; tests expect the server to answer with
 * that value, "no_return", as the plain body. Its nested classes give the jar scan classes to skip
 * before it.
 */
package com.jalrevex.gmtools.testsync;

import com.jalrevex.corgi.httpserver.KodHttpMessage;
import com.jalrevex.gmtools.handler.GmtHandlerAnnotation;
import com.jalrevex.gmtools.handler.IGmtoolsSyncHandler;

import java.util.HashMap;

@GmtHandlerAnnotation(handler = "later")
public class NoReturnHandler implements IGmtoolsSyncHandler
{
	@Override
	public HashMap<String, Object> getResult(KodHttpMessage msg)
	{
		HashMap<String, Object> result = new HashMap<String, Object>();
		result.put("sync", "no_return");
		return result;
	}

	/** 包里没有注解的类，和有注解却不是IGmtoolsSyncHandler的类 */
	static class Plain
	{
	}

	@GmtHandlerAnnotation(handler = "other")
	static class Other
	{
	}
}
