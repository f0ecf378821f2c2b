package de.eq3.cbcs.server.core.vertx.keyserver;

import de.eq3.cbcs.server.core.vertx.dto.InclusionKeyServerRequestDTO;

import io.vertx.core.json.JsonObject;

/**
 * The KeyServer's reply to one inclusion request, together with that request. An accepting
 * reply holds the hex strings "jdEncNWK", "jdEncNWKMIC" and "nonceKS"; a refusing reply lacks
 * at least one of them.
 */
public class KeyServerReplyAndInclusionDataContainer {

    /**
     * Kept as given and handed out without copying, so a change made through the getter is seen by
     * every holder of this container.
     */
    private final JsonObject keyServerReply;
    private final InclusionKeyServerRequestDTO inclusionRequest;

    /**
     * @param keyServerReply the reply, never null (empty when the KeyServer gave none)
     * @param inclusionRequest the request the reply answers
     */
    public KeyServerReplyAndInclusionDataContainer(JsonObject keyServerReply, InclusionKeyServerRequestDTO inclusionRequest) {
        this.keyServerReply = keyServerReply;
        this.inclusionRequest = inclusionRequest;
    }

    /**
     * Acceptance is read from the keys present, not from a status: an empty object, as built for
     * every failure, means refusal.
     */
    public JsonObject getKeyServerReply() {
        return keyServerReply;
    }

    public InclusionKeyServerRequestDTO getInclusionRequest() {
        return inclusionRequest;
    }
}
