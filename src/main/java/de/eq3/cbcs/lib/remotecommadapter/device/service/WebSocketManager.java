package de.eq3.cbcs.lib.remotecommadapter.device.service;

import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.eventbus.EventBus;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

/**
 * Verticle that keeps the lookup between a connected Access Point (SGTIN, uppercase hex) and the
 * event bus address of its WebSocket (the binary handler id). It fills the shared maps
 * "access.points.connected.sgtin.handlerid" and "access.points.connected.handlerid.sgtin".
 *
 * Addresses:
 * <ul>
 * <li>"access.point.lookup.put" {SGTIN, WebSocketHandlerId}: stores the pair.</li>
 * <li>"access.point.lookup.get.by.wsid" {WebSocketHandlerId}: replies {SGTIN, WebSocketHandlerId};
 * SGTIN is absent when the handler id is unknown.</li>
 * <li>"access.point.lookup.get.by.sgtin" {SGTIN}: replies {SGTIN, WebSocketHandlerId};
 * WebSocketHandlerId is absent when the SGTIN is unknown.</li>
 * <li>"access.point.lookup.delete" {AccessPointId}: removes the pair of that SGTIN.</li>
 * </ul>
 */
public class WebSocketManager extends AbstractVerticle {

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(WebSocketManager.class);

    private LocalMap<String, String> sgtinToHandlerId;
    private LocalMap<String, String> handlerIdToSgtin;

    @Override
    public void start() {
        sgtinToHandlerId = vertx.sharedData().getLocalMap("access.points.connected.sgtin.handlerid");
        handlerIdToSgtin = vertx.sharedData().getLocalMap("access.points.connected.handlerid.sgtin");

        EventBus eventBus = vertx.eventBus();
        eventBus.<JsonObject>consumer("access.point.lookup.put", this::put);
        eventBus.<JsonObject>consumer("access.point.lookup.get.by.wsid", this::getByHandlerId);
        eventBus.<JsonObject>consumer("access.point.lookup.get.by.sgtin", this::getBySgtin);
        eventBus.<JsonObject>consumer("access.point.lookup.delete", this::delete);
    }

    private void put(Message<JsonObject> message) {
        String sgtin = message.body().getString("SGTIN");
        String handlerId = message.body().getString("WebSocketHandlerId");
        // Without both values there is no pair to store, so nothing is stored and nothing is
        // replied.
        if (sgtin == null || handlerId == null) {
            logger.warn("SYSTEM: lookup put without SGTIN or WebSocketHandlerId ignored: {}", message.body());
            return;
        }
        // A new connection of the same Access Point replaces the old handler id.
        String oldHandlerId = sgtinToHandlerId.put(sgtin, handlerId);
        // The reverse entry of the old handler id is dropped so it no longer leads to this SGTIN.
        // When the id is unchanged, the put below rewrites it anyway.
        if (oldHandlerId != null && !oldHandlerId.equals(handlerId)) {
            handlerIdToSgtin.remove(oldHandlerId);
        }
        handlerIdToSgtin.put(handlerId, sgtin);
        logger.debug("AP {}: lookup stored for handlerId {}", sgtin, handlerId);
    }

    private void getByHandlerId(Message<JsonObject> message) {
        String handlerId = message.body().getString("WebSocketHandlerId");
        JsonObject reply = new JsonObject();
        // The reply always echoes the requested handler id, even when it is null or unknown.
        reply.put("WebSocketHandlerId", handlerId);
        String sgtin = handlerId == null ? null : handlerIdToSgtin.get(handlerId);
        if (sgtin != null) {
            reply.put("SGTIN", sgtin);
        }
        message.reply(reply);
    }

    private void getBySgtin(Message<JsonObject> message) {
        String sgtin = message.body().getString("SGTIN");
        JsonObject reply = new JsonObject();
        reply.put("SGTIN", sgtin);
        // A null SGTIN skips the map lookup and gives a reply without a handler id.
        String handlerId = sgtin == null ? null : sgtinToHandlerId.get(sgtin);
        if (handlerId != null) {
            reply.put("WebSocketHandlerId", handlerId);
        }
        message.reply(reply);
    }

    private void delete(Message<JsonObject> message) {
        // Deletion is keyed by "AccessPointId", not by "SGTIN" as in put.
        String sgtin = message.body().getString("AccessPointId");
        if (sgtin == null) {
            return;
        }
        // Both maps are cleared through the SGTIN entry. An unknown SGTIN changes nothing, and no
        // reply is sent in any case.
        String handlerId = sgtinToHandlerId.remove(sgtin);
        if (handlerId != null) {
            handlerIdToSgtin.remove(handlerId);
            logger.debug("AP {}: lookup removed for handlerId {}", sgtin, handlerId);
        }
    }
}
