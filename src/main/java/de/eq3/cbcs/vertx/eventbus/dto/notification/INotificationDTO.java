package de.eq3.cbcs.vertx.eventbus.dto.notification;

import io.vertx.core.json.JsonObject;

/**
 * A notification that the backend publishes on "backend.notification.hmip". Every notification
 * carries its {@link BackendNotificationType} under the key "notificationType"; a receiver first
 * reads it with a {@link BaseNotificationDTO}, then builds the type's own DTO with
 * {@link BackendNotificationType#getNotificationDTO()} and fills it with {@link #init(JsonObject)}.
 */
public interface INotificationDTO {

    /**
     * Fills this DTO from a message body written by {@link #toJson()} of a DTO of the same class
     * (a {@link BaseNotificationDTO} accepts the body of any notification).
     *
     * @throws IllegalArgumentException
     *             if the body has no known notification type
     */
    void init(JsonObject json);

    /**
     * @return the type, never <code>null</code> once the DTO is built or initialised
     */
    BackendNotificationType getNotificationType();

    /**
     * @return the message body for the event bus
     */
    JsonObject toJson();
}
