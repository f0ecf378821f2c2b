package de.eq3.cbcs.lib.remotecommadapter.adapter;

import de.eq3.cbcs.lib.commdevice.CommDeviceException;
import de.eq3.cbcs.lib.commdevice.ICommDevice;
import de.eq3.cbcs.lib.commdevice.ICommDeviceConnection;
import de.eq3.cbcs.lib.commdevice.IDataFrameReceivedListener;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import io.vertx.core.Vertx;
import io.vertx.core.eventbus.MessageConsumer;
import io.vertx.core.json.JsonObject;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The comm device of the remote (WebSocket) radio adapter: the radio module of an Access Point,
 * reached over its WebSocket connection. A message written here travels as the plaintext of a
 * PROTOCOL frame: it is sent to "access.point.outgoing" {AccessPointId, FrameData}, where the
 * dispatcher encrypts it for that Access Point. The plaintexts of the PROTOCOL frames that the
 * dispatcher publishes on "access.point.incoming" {AccessPointId, FrameData, Timestamp} go, one
 * message each, to the listeners.
 * <p>
 * The connector creates one device for all Access Points and puts it into the CommDeviceHolder;
 * {@link HomeMaticIPTRXRemoteInitialCommAdapter} creates one per Access Point, which takes only
 * that Access Point's frames and writes only to it.
 */
public class HomeMaticIPTRXRemoteCommDevice implements ICommDevice {

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(HomeMaticIPTRXRemoteCommDevice.class);

    private final ICommDeviceConnection connection;
    private final Vertx vertx;
    /** The Access Point of this device; null for the connector's device, which serves all. */
    private final String accessPointId;
    private final List<IDataFrameReceivedListener> listeners = new CopyOnWriteArrayList<>();
    private volatile MessageConsumer<JsonObject> consumer;

    /**
     * The connector's device, for every Access Point.
     *
     * @param connection the Access Point WebSocket connector
     * @param vertx the Vert.x instance whose event bus reaches the Access Points
     */
    public HomeMaticIPTRXRemoteCommDevice(ICommDeviceConnection connection, Vertx vertx) {
        this(connection, vertx, null);
    }

    /**
     * The device of one Access Point.
     *
     * @param accessPointId the Access Point SGTIN (uppercase hex)
     */
    public HomeMaticIPTRXRemoteCommDevice(Vertx vertx, String accessPointId) {
        this(null, vertx, accessPointId);
    }

    private HomeMaticIPTRXRemoteCommDevice(ICommDeviceConnection connection, Vertx vertx, String accessPointId) {
        this.connection = connection;
        this.vertx = vertx;
        this.accessPointId = accessPointId;
    }

    @Override
    public boolean isOpened() {
        // The per-Access-Point device has no connection, so only its consumer counts.
        return consumer != null && (connection == null || connection.isOpened());
    }

    /**
     * Starts taking the Access Point's frames from "access.point.incoming".
     */
    @Override
    public void open() {
        // A second open would register a second consumer and deliver every frame twice.
        if (consumer != null) {
            return;
        }
        consumer = vertx.eventBus().<JsonObject>consumer("access.point.incoming", message -> {
            String sender = message.body().getString("AccessPointId");
            // A null accessPointId accepts every Access Point. equals is called on the own id, so
            // a null sender never matches a per-Access-Point device.
            if (accessPointId == null || accessPointId.equals(sender)) {
                byte[] frame = message.body().getBinary("FrameData");
                for (IDataFrameReceivedListener listener : listeners) {
                    // The sender is passed on, so listeners of the connector's device learn which
                    // Access Point sent.
                    listener.dataFrameReceived(sender, frame);
                }
            }
        });
    }

    @Override
    public void close() {
        MessageConsumer<JsonObject> current = consumer;
        // Cleared before unregistering, so write and isOpened report closed at once.
        consumer = null;
        if (current != null) {
            current.unregister();
        }
    }

    /**
     * Sends the message to the device's Access Point, or for the connector's device to the one
     * named.
     *
     * @throws CommDeviceException if the device is closed or no Access Point is known
     */
    @Override
    public void write(String accessPointId, ByteBuffer data) throws CommDeviceException {
        // The device's own Access Point wins; a per-Access-Point device ignores the argument.
        String target = this.accessPointId != null ? this.accessPointId : accessPointId;
        if (consumer == null || target == null) {
            throw new CommDeviceException("Remote comm device " + (consumer == null ? "closed" : "without Access Point"));
        }
        // Only the remaining bytes are copied. The duplicate leaves the caller's position
        // unchanged, and the copy keeps the sent message apart from the buffer.
        byte[] frame = new byte[data.remaining()];
        data.duplicate().get(frame);
        JsonObject message = new JsonObject();
        message.put("AccessPointId", target);
        message.put("FrameData", frame);
        // send, not publish: the message goes to one consumer only.
        vertx.eventBus().send("access.point.outgoing", message);
        logger.trace("AP {}: message of {} bytes sent to the radio module", target, frame.length);
    }

    @Override
    public void addDataFrameReceivedListener(IDataFrameReceivedListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeDataFrameReceivedListener(IDataFrameReceivedListener listener) {
        listeners.remove(listener);
    }
}
