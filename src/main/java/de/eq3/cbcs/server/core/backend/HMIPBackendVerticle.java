package de.eq3.cbcs.server.core.backend;

import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.vertx.contract.Condition;
import de.eq3.cbcs.vertx.contract.EnsuresCondition;
import de.eq3.cbcs.vertx.contract.WaitForCondition;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

/**
 * The backend: takes the commands sent to "backend.command.hmip" (the JSON of an
 * AccessPointCommandDTO with the command's own fields, see EventBusLowLevelAPI) and answers on
 * "backend.notification.hmip".
 */
@WaitForCondition("persistent.data.loaded")
public class HMIPBackendVerticle extends AbstractVerticle {

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(HMIPBackendVerticle.class);

    @Override
    public void start() {
        vertx.eventBus().<JsonObject>consumer("backend.command.hmip", this::handleCommand);
        ready();
    }

    @EnsuresCondition("backend.ready")
    private void ready() {
        Condition.fulfilled(this);
    }

    private void handleCommand(Message<JsonObject> message) {
        JsonObject command = message.body();
        BackendCommandType type = BackendCommandType.valueOf(command.getString("commandType"));
        String accessPointID = command.getString("accessPointID");
        String callerID = command.getString("callerID");
        int requestID = command.getInteger("requestID", -1);
        switch (type) {
        default:
            logger.warn("Backend command {} is not supported", type);
            vertx.eventBus().publish("backend.notification.hmip", new AccessPointNotificationDTO(accessPointID,
                    callerID, requestID, BackendNotificationType.RESPONSE_NAK).toJson());
        }
    }
}
