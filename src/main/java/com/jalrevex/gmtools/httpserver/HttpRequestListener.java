/*
 * Answers gmtools HTTP requests whose URI carries a URL-encoded JSON object after /gmtools?. A
 * request whose server_id matches this server is handled locally by the sync or plain handler
 * registry chosen at construction, with POST form data merged into the map first. A request for
 * another id is re-sent by GET or POST to the address held in serverList. Each path returns a
 * string, and failures fall back to negative result codes instead of throwing.
 */
package com.jalrevex.gmtools.httpserver;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrevex.corgi.http.common.HttpResponseFuture;
import com.jalrevex.corgi.http.httpclient.HttpClient;
import com.jalrevex.corgi.httpserver.IRequestListener;
import com.jalrevex.corgi.httpserver.KodHttpMessage;
import com.jalrevex.gmtools.handler.GmtoolsHandler;
import com.jalrevex.gmtools.handler.GmtoolsSyncHandler;

import io.netty.handler.codec.http.HttpMethod;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpRequestListener implements IRequestListener
{
	static private Logger logger = LoggerFactory.getLogger(HttpRequestListener.class);

	private final String HEADER = "/gmtools?";

	private GmtoolsHandler handler;
	
	private GmtoolsSyncHandler handlerSync;

	private int serverId;
	private int serverType;
	
	/**
	 * Maps a server id to a two-item list: index 0 is the address, index 1 the server type; a
	 * ConcurrentHashMap, so updates may run while requests read it.
	 */
	private Map<Integer, List<Object>> serverList;

	private HttpClient client;
	private ObjectMapper mapper;
	
	/**
	 * Fixed at construction; only one of handler and handlerSync is built, matching this flag.
	 */
	private boolean isSync = false;
	
	public HttpRequestListener(String pack, int serverId, int serverType, boolean isSync)
	{
		try
		{
			if(!isSync)
			{
				this.handler = new GmtoolsHandler();
				this.handler.init(pack);
			}
			else
			{
				this.handlerSync = new GmtoolsSyncHandler();
				this.handlerSync.init(pack);
			}
		}
		catch (Exception e)
		{
			logger.error("Gmtools HttpRequestListener : handler newInstance error !");
		}

		this.serverId = serverId;
		this.serverType = serverType;
		
		this.isSync = isSync;

		this.client = new HttpClient();

		this.mapper = new ObjectMapper();

		this.serverList = new ConcurrentHashMap<Integer, List<Object>>();
	}

	public void addServerList(int serverId, String serverAddress, int serverType)
	{
		List<Object> list = new ArrayList<>();
		list.add(serverAddress);
		list.add(serverType);
		serverList.put(serverId, list);
	}

	public void removeServerList(int serverId)
	{
		serverList.remove(serverId);
	}

	/**
	 * request格式：/gmtools?{"handler",""}
	 *
	 * 如果是本服，则根据handler在处理中心取出对应处理类中的函数处理请求，
	 * 如果是其他服，则转发到对应的服务去处理
	 * */
	public String execute(KodHttpMessage msg)
	{
		// Default reply for a bad prefix or an early failure: the type followed by 1, e.g. type 3
		// gives -31.
		String result = "{ \"result\" : -" + serverType + "1 }";
		
		String uri = msg.getUri();
		if (uri.equals("/favicon.ico"))
		{
			return "";
		}
		logger.info("Gmtools HttpRequestListener URI {}", uri);
		
		if (!uri.startsWith(HEADER))
		{
			logger.warn("Gmtools HttpRequestListener invalid gmt request, not start with HEADER");
			return result;
		}
		
		try
		{
			// Decoding the whole URI keeps the prefix length unchanged, since /gmtools? holds no
			// escapes, so cutting HEADER.length() leaves just the JSON text.
			String jsonStr = URLDecoder.decode(uri, "utf-8").substring(HEADER.length());
			Map<String, Object> json = mapper.readValue(jsonStr, Map.class);

			// server_id must be a JSON integer; if it is absent or of another type, the cast or
			// unboxing throws and the default reply is returned.
			if((Integer) json.get("server_id") == serverId)
			{
				if(msg.getMethod().equals(HttpMethod.POST))
				{
					if(!json.containsKey("postField"))
					{
						// 如果是POST请求，那么从net中收到的uri/HttpContent里应该能得到key(postField)对应的value(postData)
						// 否则logger.error出来警醒，看看是不是网络传输出问题了
						logger.error("http post request must have postField");
					}
					else
					{
						String postField = (String)json.get("postField");
						// 到msg里去搜索对应的value
						String data = msg.parsePostData(postField);

						// 如果没找到报warn，没关系，尝试以get请求的方式的处理，把处理结果交给之后的
						// handler处理。
						if(null == data)
						{
							logger.warn("can't find postData in http POST fields {}", postField);
						}
						else
						{
							logger.info("http post data: {}, field: {}", data, postField);
							// An existing key wins: posted data never overwrites a field already
							// in the URI JSON.
							if(json.containsKey(postField))
							{
								logger.error("http request already contains key {} data {}", postField, json.get(postField).toString());
							}
							else
							{
								json.put(postField, data);
							}

						}
					}
				}
				
				if(!isSync)
				{
					// 是本服则由本服处理
					result = mapper.writeValueAsString(handler.getResult(json));
				}
				else
				{
					// 同步，是本服则由本服处理
					Map<String, Object> resultJson = handlerSync.getResult(json, msg);

					// A handler that puts sync=no_return gets the bare string no_return sent
					// instead of JSON.
					if("no_return".equals(resultJson.get("sync")))
					{
						// 处理类声明不直接返回结果
						result = "no_return";
					}
					else
					{
						result = mapper.writeValueAsString(resultJson);
					}
				}
			}
			else
			{
				// -1 is the reply when the target id is not in serverList.
				result = "{ \"result\" : -1 }";
				
				List<Object> server = serverList.get(json.get("server_id"));
				
				if(server == null)
				{
					logger.warn("Gmtools HttpRequestListener unknown server_id {}", json.get("server_id"));
				}
				else
				{
					// 不是本服则转发到对应的服务
					result = "{ \"result\" : -" + server.get(1) + "0 }";

					// The original JSON text is re-encoded into the same /gmtools? form, so the
					// target parses it the same way.
					String url = "http://" + server.get(0) + HEADER + URLEncoder.encode(jsonStr, "utf-8");
					logger.info("Gmtools HttpRequestListener url {}", url);
					
					if(msg.getMethod().equals(HttpMethod.GET))
					{	
						// Blocks on get() for the reply; only status 200 replaces the default with
						// the response body.
						HttpResponseFuture response = client.execGet(url);
						logger.debug("code : " + response.get().getStatus().code(), url);

						// 用完后调用setDone()释放资源
						if (response.get().getStatus().code() == 200)
						{
							result = response.get().content().toString(Charset.forName("UTF-8"));
						}
						else
						{
							logger.warn("Gmtools HttpRequestListener failed to redirect get rquest to server {}, return code is {}",
								server.get(0) , response.get().getStatus().code());
						}
						// setDone releases the response after its body has been read, whatever the
						// status.
						response.setDone();
					}
					else if(msg.getMethod().equals(HttpMethod.POST))
					{
						Map<String, Object> header = new HashMap<String, Object>();
						if(!json.containsKey("postField"))
						{
							logger.error("http post request must have postField");
							// A missing postField or missing posted data stops the request before
							// anything is sent, returning the type-followed-by-0 reply.
							return result;
						}

						String postField = (String)json.get("postField");
						String postData = msg.parsePostData(postField);
						if(null == postData)
						{
							logger.warn("can't find postData in http POST fields {}", postField);
							return result;
						}
						
						logger.info("http post data: {}, field: {}", postData, postField);

						Map<String, Object> params = new HashMap<String, Object>();
						// Only the named field is forwarded in the body; the JSON still travels in
						// the URL.
						params.put(postField, postData);
						
						HttpResponseFuture response = client.execPost(new URI(url), header, params);
						logger.debug("code : {} url: {}", response.get().getStatus().code(), url);

						// 用完后调用setDone()释放资源
						if (response.get().getStatus().code() == 200)
						{
							result = response.get().content().toString(Charset.forName("UTF-8"));
						}
						else
						{
							logger.warn("Gmtools HttpRequestListener failed to redirect post rquest to server {}, return code is {}",
								server.get(0) , response.get().getStatus().code());
						}
						response.setDone();
					}
					else
					{
						logger.error("invalid http request method {}", msg.getMethod().toString());
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any parse, cast or network exception lands here and leaves whatever result was last
			// assigned.
			logger.error("Gmtools HttpRequestListener : execute error, exception: {}", e.getMessage());
		}

		logger.info("Gmtools HttpRequestListener result {}", result);

		return result;
	}

	public String sendError()
	{
		// Fixed -1 reply, the same code as an unknown server id.
		return "{ \"result\" : -1 }";
	}
}
