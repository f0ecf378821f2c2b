/*
 * Stand-in for the HM server framework: only what HMIPServer calls, each doing the simplest real thing.
 */
package de.eq3.ccu.server;

import io.vertx.core.Vertx;
import io.vertx.core.http.HttpClient;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;

/**
 * Dispatches between the HM server and its BidCoS interface clients. Registering a client URL
 * checks that the URL answers over HTTP; the registration is pending until it does.
 */
public class Dispatcher {

    private static final long REGISTRATION_TIMEOUT_MILLIS = 10000;

    private final Vertx vertx;
    private final List<CompletableFuture<Void>> registrations = new CopyOnWriteArrayList<>();

    public Dispatcher(Vertx vertx) {
        this.vertx = vertx;
    }

    /**
     * Registers the client URL and sends it a GET request; the registration completes with the
     * answer.
     */
    @SuppressWarnings("deprecation") // the Vert.x 3.9 form of a GET with a response handler
    public void registerClients(final String url) {
        final CompletableFuture<Void> registration = new CompletableFuture<>();
        registrations.add(registration);
        final HttpClient client = vertx.createHttpClient();
        client.getAbs(url, response -> response.bodyHandler(body -> {
            client.close();
            if (response.statusCode() / 100 == 2) {
                registration.complete(null);
            } else {
                registration.completeExceptionally(new IOException(url + " answered " + response.statusCode()));
            }
        })).setTimeout(REGISTRATION_TIMEOUT_MILLIS).exceptionHandler(e -> {
            client.close();
            registration.completeExceptionally(e);
        }).end();
    }

    /**
     * Blocks until no registration is pending.
     *
     * @throws IOException if a client URL did not answer
     */
    public void awaitRegistrations() throws IOException {
        for (CompletableFuture<Void> registration : registrations) {
            try {
                registration.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted while registering the clients", e);
            } catch (ExecutionException e) {
                throw new IOException("Client registration failed", e.getCause());
            }
        }
    }
}
