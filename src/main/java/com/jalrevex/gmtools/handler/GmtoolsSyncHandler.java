/*
 * Variant registry for IGmtoolsSyncHandler classes, whose handlers receive the raw HTTP message
 * rather than the decoded request map. It keeps its own name-to-handler map, filled by init from
 * the same annotation scan, and getResult picks the entry named by the map's handler key. The
 * static getInstance hides the parent's and returns this class's singleton.
 */
package com.jalrevex.gmtools.handler;

import com.jalrevex.corgi.httpserver.KodHttpMessage;
import com.jalrevex.gmtools.util.PackageScaner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import limax.zdb.Procedure;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GmtoolsSyncHandler extends GmtoolsHandler
{
	static private Logger logger = LoggerFactory.getLogger(GmtoolsSyncHandler.class);

	private Map<String, IGmtoolsSyncHandler> handlers = new HashMap<String, IGmtoolsSyncHandler>();
	
	private static GmtoolsSyncHandler handler = new GmtoolsSyncHandler();

	public static GmtoolsHandler getInstance()
	{
		return getSyncInstance();
	}
	
	public static GmtoolsSyncHandler getSyncInstance()
	{
		return handler;
	}
	
	@Override
	public void init(String pack)
	{
		try
		{
			List<Class> classes = PackageScaner.getClasses(pack, ".class", false);
			
			for (Class cls : classes)
			{
				GmtHandlerAnnotation annot = (GmtHandlerAnnotation) cls.getAnnotation(GmtHandlerAnnotation.class);
				if (annot == null || !IGmtoolsSyncHandler.class.isAssignableFrom(cls))
				{
					continue;
				}
				// Duplicate names keep the last class scanned.
				handlers.put(annot.handler(), (IGmtoolsSyncHandler) cls.newInstance());
			}
			
			logger.info("GmtoolsSyncHandler init {}", handlers);
		}
		catch (Exception e)
		{
			logger.error("GmtoolsSyncHandler : {}", e);
		}
	}

	public synchronized HashMap<String, Object> getResult(final Map<String, Object> json, final KodHttpMessage msg)
	{
		HashMap<String, Object> result = new HashMap<String, Object>();
		
		// The handler sees only msg; json is used just to choose it, and any exception, including
		// an unknown name, yields result -11.
		Procedure.Result pr = Procedure.call(() ->{
			result.putAll(handlers.get(json.get("handler")).getResult(msg));
			return true;
		});
		
		Exception e = (Exception) pr.getException();
		if(e != null)
		{
			logger.error("GmtoolsSyncHandler getResult : {}", e);
			result.put("result", -11);
		}
		
		logger.info("GmtoolsSyncHandler {}", result);
		
		return result;
	}
}
