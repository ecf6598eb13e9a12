/*
 * Handler contract: decoded request map in, response map out.
 */
package com.jalrevex.gmtools.handler;

import java.util.HashMap;
import java.util.Map;

public interface IGmtoolsHandler
{
    public HashMap<String,Object> getResult(Map<String, Object> json);
}
