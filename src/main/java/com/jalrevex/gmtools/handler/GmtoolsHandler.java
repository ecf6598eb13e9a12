/*
 * Builds a registry from handler name to instance by scanning a package for annotated classes that
 * implement IGmtoolsHandler, then dispatches each request map to the entry named by its handler
 * key. init fills the registry once and getResult only reads it, so init must run before any
 * request is served.
 */
package com.jalrevex.gmtools.handler;

import com.jalrevex.gmtools.util.PackageScaner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import limax.zdb.Procedure;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GmtoolsHandler
{
	static private Logger logger = LoggerFactory.getLogger(GmtoolsHandler.class);

	private Map<String, IGmtoolsHandler> handlers = new HashMap<String, IGmtoolsHandler>();
	
	private static GmtoolsHandler handler = new GmtoolsHandler();

	public static GmtoolsHandler getInstance()
	{
		return handler;
	}

	public void init(String pack)
	{
		try
		{
			List<Class> classes = PackageScaner.getClasses(pack, ".class", false);
			
			for (Class cls : classes)
			{
				GmtHandlerAnnotation annot = (GmtHandlerAnnotation) cls.getAnnotation(GmtHandlerAnnotation.class);
				if (annot == null || !IGmtoolsHandler.class.isAssignableFrom(cls))
				{
					continue;
				}
				// A later class with the same handler name replaces the earlier one; each class
				// needs an accessible no-argument constructor for newInstance.
				handlers.put(annot.handler(), (IGmtoolsHandler) cls.newInstance());
			}
			
			logger.info("GmtoolsHandler init {}", handlers);
		}
		catch (Exception e)
		{
			logger.error("GmtoolsHandler : {}", e.getMessage());
		}
	}

	public synchronized HashMap<String, Object> getResult(final Map<String, Object> json)
	{
		HashMap<String, Object> result = new HashMap<String, Object>();
		
		// Runs the dispatch as a zdb procedure; an unknown or missing handler name makes the
		// lookup null, and the resulting exception comes back through the procedure result.
		Procedure.Result pr = Procedure.call(() ->{
			result.putAll(handlers.get(json.get("handler")).getResult(json));
			return true;
		});

		Exception e = (Exception) pr.getException();
		if(e != null)
		{
			logger.error("GmtoolsHandler getResult : {}", e);
			// Marks any failed dispatch with result -11.
			result.put("result", -11);
		}
		
		logger.info("GmtoolsHandler {}", result);
		
		return result;
	}
}
