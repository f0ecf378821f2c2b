/*
 * Stand-in for the HM server framework: only what HMIPServer calls, each doing the simplest real thing.
 */
package de.eq3.ccu.server.internal;

import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpServerRequest;

/**
 * Answers the requests to the HM server's HTTP server. The stand-in framework has no routes of
 * its own: every request gets 200 with a text naming the server.
 */
public class HMServerRouteMatcher implements Handler<HttpServerRequest> {

    /**
     * @param vertx the HM server's Vert.x instance (the stand-in's routes need none of it)
     */
    public HMServerRouteMatcher(Vertx vertx) {
    }

    @Override
    public void handle(HttpServerRequest request) {
        request.response().putHeader("Content-Type", "text/plain").end("HM server\n");
    }
}
