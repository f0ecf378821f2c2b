/*
 * Stand-in for the KeyServer, the remote key service that the server asks (KeyServer.Mode
 * KEYSERVER, or an Access Point missing from the local key map) to wrap the WebSocket key of an
 * Access Point with the Access Point's own key. This stand-in knows no Access Point keys: it
 * refuses every request.
 *
 * Usage: java -cp "target/classes:target/lib/*" de.eq3.stubs.keyserver.KeyServerStub <port>
 * Then set KeyServer.URL=http://localhost:<port>/ in the crRFD configuration.
 *
 * Every HTTP request, whatever its method, path or body, is answered with status 403 and a JSON
 * body {"status":"REFUSED","reason":...}; it holds none of jdEncNWK, jdEncNWKMIC and nonceKS,
 * so the server counts the Access Point as rejected.
 */
package de.eq3.stubs.keyserver;

import io.vertx.core.Vertx;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.json.JsonObject;

/**
 * KeyServer stand-in that refuses every request (see the top of this file).
 */
public final class KeyServerStub {

    private KeyServerStub() {
    }

    public static void main(String[] args) {
        if (args.length != 1) {
            System.err.println("Usage: KeyServerStub <port>");
            System.exit(1);
        }
        final int port;
        try {
            port = Integer.parseInt(args[0]);
        } catch (NumberFormatException e) {
            System.err.println("Not a port number: " + args[0]);
            System.exit(1);
            return;
        }

        Vertx vertx = Vertx.vertx();
        vertx.createHttpServer()
                .requestHandler(KeyServerStub::refuse)
                .listen(port, result -> {
                    if (result.succeeded()) {
                        System.out.println("KeyServer stand-in listening on port " + result.result().actualPort() + ", refusing every request");
                    } else {
                        System.err.println("KeyServer stand-in cannot listen on port " + port + ": " + result.cause());
                        System.exit(1);
                    }
                });
    }

    private static void refuse(HttpServerRequest request) {
        request.bodyHandler(body -> {
            System.out.println("KeyServer stand-in: refused " + request.method() + " " + request.uri() + " " + body.toString());
            JsonObject reply = new JsonObject()
                    .put("status", "REFUSED")
                    .put("reason", "this KeyServer stand-in knows no Access Point keys");
            request.response()
                    .setStatusCode(403)
                    .putHeader("Content-Type", "application/json")
                    .end(reply.encode());
        });
    }
}
