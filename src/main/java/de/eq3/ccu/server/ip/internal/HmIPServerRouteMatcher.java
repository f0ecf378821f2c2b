package de.eq3.ccu.server.ip.internal;

import de.eq3.ccu.server.internal.HMServerRouteMatcher;

import io.vertx.core.Vertx;

/**
 * ServerRouteMatcher for the HM/IP server.
 */
public class HmIPServerRouteMatcher extends HMServerRouteMatcher
{
	/**
	 * Constructs a new ServerRouteMatcher.
	 * @param vertx Vertx
	 */
	public HmIPServerRouteMatcher(Vertx vertx)
	{
		super(vertx);
		// Runs after the base matcher is set up, so the inherited routes stay unchanged.
		initHmIPGatewayManagementCalls();
	}
	
	// no additional HM/IP gateway management routes are registered
	private void initHmIPGatewayManagementCalls()
	{
	}
}
