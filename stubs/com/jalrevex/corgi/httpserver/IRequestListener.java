/*
 * Stand-in for the maker's HTTP server library (corgi), which no registry serves:
 * what HttpServer hands each request to.
 */
package com.jalrevex.corgi.httpserver;

public interface IRequestListener
{
	public String execute(KodHttpMessage msg);

	public String sendError();
}
