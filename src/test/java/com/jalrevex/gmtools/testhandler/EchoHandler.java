package com.jalrevex.gmtools.testhandler;

import com.jalrevex.gmtools.handler.GmtHandlerAnnotation;
import com.jalrevex.gmtools.handler.IGmtoolsHandler;

import java.util.HashMap;
import java.util.Map;

@GmtHandlerAnnotation(handler = "echo")
public class EchoHandler implements IGmtoolsHandler
{
	@Override
	public HashMap<String, Object> getResult(Map<String, Object> json)
	{
		HashMap<String, Object> result = new HashMap<String, Object>(json);
		result.put("result", 0);
		return result;
	}
}
