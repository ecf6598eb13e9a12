/*
 * Handler contract: raw HTTP message in, response map out.
 */
package com.jalrevex.gmtools.handler;

import com.jalrevex.corgi.httpserver.KodHttpMessage;

import java.util.HashMap;

public interface IGmtoolsSyncHandler
{
	public HashMap<String,Object> getResult(KodHttpMessage msg);
}
