/*
 * Registers "fail", whose getResult always throws, so tests can check the -11 answer; the nested
 * classes are there for the package scan to skip.
 */
package com.jalrevex.gmtools.testhandler;

import com.jalrevex.gmtools.handler.GmtHandlerAnnotation;
import com.jalrevex.gmtools.handler.IGmtoolsHandler;

import java.util.HashMap;
import java.util.Map;

@GmtHandlerAnnotation(handler = "fail")
public class FailHandler implements IGmtoolsHandler
{
	@Override
	public HashMap<String, Object> getResult(Map<String, Object> json)
	{
		throw new IllegalStateException("fail");
	}

	/** 包里没有注解的类，和有注解却不是IGmtoolsHandler的类 */
	static class Plain
	{
	}

	@GmtHandlerAnnotation(handler = "other")
	static class Other
	{
	}
}
