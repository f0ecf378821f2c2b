/*
 * Tracks when each Access Point last sent data and closes connections that stay silent. Event-bus
 * handlers keep two shared local maps, a last-seen timestamp and a pinged flag, and every activity
 * message resets both. A periodic timer walks a snapshot of the timestamps. An Access Point that
 * is stale on one tick gets a PING and is flagged. If it is still stale and flagged on a later
 * tick, it is removed from the lookup map and a terminate event is published. A shutdown message
 * stops the timer and terminates every tracked connection before replying.
 */
package de.eq3.cbcs.lib.remotecommadapter.device.service;

import de.eq3.cbcs.lib.communicationadapter.ICommunicationAdapter;
import de.eq3.cbcs.lib.remotecommadapter.device.protocol.AccessPointFrameFactory;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.contract.WaitForCondition;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Handler;
import io.vertx.core.eventbus.EventBus;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AccessPointWatchdog runs as verticle to handle Access Point TCP connection
 * inactivity.
 * A periodic timer is run every 10 minutes by default.
 *
 */
@WaitForCondition("persistent.data.loaded")
public class AccessPointWatchdog extends AbstractVerticle {
    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(AccessPointWatchdog.class);
    /**
     * Id returned by setPeriodic in start; the shutdown handler cancels the timer with it, so it
     * only holds a real id once start has run.
     */
    private long periodicWatchTimerId;
    /**
     * Value of the Crrfd.SGTIN property; its byte form below is passed into every PING frame built
     * in periodicAliveWatch.
     */
    private String sgtinCrrfd;
    private byte[] sgtinCrrfdBytes;

    /**
     * Reads the configuration, opens the shared maps, registers the four event-bus consumers and
     * then starts the periodic check.
     */
    @Override
    public void start() {
        // Read the Access Points SGTIN Crrfd value
        sgtinCrrfd = ServiceProperties.get("Crrfd.SGTIN");
        sgtinCrrfdBytes = ByteArrayUtils.getBytes(sgtinCrrfd);

        // watchdog configuration of verticle
        EventBus eventBus = vertx.eventBus();
        // Maps SGTIN to last-seen time in milliseconds; its key set is the set of Access Points
        // the watchdog tracks and counts.
        LocalMap<String, Long> accessPointIdToTimestamp = vertx.sharedData()
                .getLocalMap("access.points.connected.handlerid.lastin");
        // Maps SGTIN to whether a PING is outstanding; false means the Access Point has sent
        // something since the last PING.
        LocalMap<String, Boolean> accessPointPinged = vertx.sharedData()
                .getLocalMap("access.points.connected.pinged");
        // SGTIN to communication adapter, shared with other verticles; this class only removes
        // entries from it.
        LocalMap<String, ICommunicationAdapter> commAdapterMap = vertx.sharedData()
                .getLocalMap("localserver.hmip.trx.comm.adapter");

        // Records activity: stores the message's Timestamp as last-seen and clears the pinged
        // flag, so an Access Point that answers a PING is not terminated on the next tick.
        Handler<Message<JsonObject>> updateTimestamp = new Handler<Message<JsonObject>>() {

            @Override
            public void handle(Message<JsonObject> jsonMsg) {
                String sgtin = jsonMsg.body().getString("AccessPointId");
                // Timestamp must be present, because the returned Long is unboxed into a
                // primitive.
                long timestamp = jsonMsg.body().getLong("Timestamp");

                // Either branch leaves sgtin mapped to timestamp; the put branch covers the first
                // message from a new Access Point.
                if (accessPointIdToTimestamp.get(sgtin) != null) {
                    accessPointIdToTimestamp.replace(sgtin, timestamp);
                } else {
                    accessPointIdToTimestamp.put(sgtin, timestamp);
                }
                
                
                if (accessPointPinged.get(sgtin) != null) {
                    accessPointPinged.replace(sgtin, Boolean.FALSE);
                } else {
                    accessPointPinged.put(sgtin, Boolean.FALSE);
                }
                
            }
        };

        // Deregisters one Access Point: the lookup-delete message is sent and the timestamp entry
        // removed only if the watchdog was tracking it, while the adapter entry is removed in any
        // case.
        Handler<Message<JsonObject>> deleteHandlerId = new Handler<Message<JsonObject>>() {

            @Override
            public void handle(Message<JsonObject> message) {
                String sgtin = message.body().getString("AccessPointId");

                if (accessPointIdToTimestamp.get(sgtin) != null) {
                    // remove from super lookup map
                    JsonObject jsonMsg = new JsonObject();
                    jsonMsg.put("AccessPointId", sgtin);
                    // send delivers to a single consumer of the lookup address, unlike the publish
                    // used for terminate events.
                    eventBus.send("access.point.lookup.delete", jsonMsg);
                    // remove from watchdog
                    accessPointIdToTimestamp.remove(sgtin);
                    logger.trace("AP {}: removed Access Point from Watchdog", sgtin);
                }
                if (commAdapterMap.get(sgtin) != null) {
                    commAdapterMap.remove(sgtin);
                }
            }
        };
        
        // Handler to stop all active Access Point connections
        Handler<Message<JsonObject>> shutdownAllAccessPointConnections = new Handler<Message<JsonObject>>() {

            // Server shutdown path: the timer is cancelled first so no further periodic check runs
            // once shutdown has begun.
            @Override
            public void handle(Message<JsonObject> message) {
                logger.info("SYSTEM: closing all active Access Point connections in preparation of server shutdown");
                // Cancel periodic timer
                vertx.cancelTimer(periodicWatchTimerId);
                logger.info("SYSTEM: stopped periodic Access Point Watchdog");
                
                // For each tracked SGTIN, the entry is removed, its lookup entry deleted and a
                // terminate event published with the server-shutdown reason.
                for (String sgtin: accessPointIdToTimestamp.keySet()) {
                    // remove from watchdog
                    accessPointIdToTimestamp.remove(sgtin);
                    
                    // remove from super lookup map
                    JsonObject lookupDeleteMsg = new JsonObject();
                    lookupDeleteMsg.put("AccessPointId", sgtin);
                    eventBus.send("access.point.lookup.delete", lookupDeleteMsg);
                    
                    // close TCP connection
                    LocalMap<String, String> sgtinToHandlerId = vertx.sharedData()
                            .getLocalMap("access.points.connected.sgtin.handlerid");
                    String handlerId = sgtinToHandlerId.get(sgtin);
                    
                    JsonObject terminateConnectionMsg = new JsonObject();
                    terminateConnectionMsg.put("AccessPointId", sgtin);
                    terminateConnectionMsg.put("connectionTerminateEventOrigin", "connectionTerminateReasonServerShutdown");
                    // publish delivers to all consumers registered on the terminate address, not
                    // just one.
                    eventBus.publish("access.point.connection.terminate", terminateConnectionMsg);
                }
                // The empty reply tells the sender that all terminate events have been published;
                // it is sent without waiting for the connections to close.
                message.reply(new JsonObject());
            }
        };

        // Subscribe eventbus consumers
        eventBus.consumer("access.point.watchdog.put", updateTimestamp);
        // The put and event addresses feed the same handler, so either kind of message counts as
        // activity.
        eventBus.consumer("access.point.watchdog.event", updateTimestamp);
        eventBus.consumer("access.point.watchdog.delete", deleteHandlerId);
        eventBus.consumer("access.point.watchdog.delete.all", shutdownAllAccessPointConnections);

        // Set the watchdog interval from service properties, set default value in case of error
        int checkIntervalSeconds = 10 * 60;
        // Watchdog.Interval is in seconds; a missing or non-numeric value keeps the 600-second
        // default. For example, 300 gives a timer period of 300 * 1000 = 300000 ms.
        if (ServiceProperties.get("Watchdog.Interval") != null) {
	        try {
				int watchdogInterval = Integer.parseInt(ServiceProperties.get("Watchdog.Interval"));
				if (checkIntervalSeconds != watchdogInterval) {
					checkIntervalSeconds = watchdogInterval;
				}
	        } catch (NumberFormatException e) {
	        }
        }
                // Run a periodic timer for connection monitoring
        periodicWatchTimerId =  vertx.setPeriodic(checkIntervalSeconds * 1000, new Handler<Long>() {

            @Override
            public void handle(Long timerID) {
                // Each tick passes in the same shared timestamp map and event bus captured in
                // start.
                periodicAliveWatch(accessPointIdToTimestamp, eventBus);
            }
        });
    }

    /**
     * Runs one liveness pass in two strikes: a stale Access Point is pinged on one tick and
     * terminated on a later stale tick. With the 600 s default interval and 15 s timeout, an
     * Access Point last seen at 0 s is pinged at the 600 s tick and, if still silent, terminated
     * at the 1200 s tick.
     */
    public void periodicAliveWatch(LocalMap<String, Long> accessPointIdToTimestamp, EventBus eventBus) {
    	logger.info("SYSTEM: Access Point Watchdog running periodic connection check...");
        
        // Copies the shared map into a plain map, so the sort and walk work on a fixed snapshot
        // while the handlers keep updating the shared one.
        Map<String, Long> sortableAccessPointIdToTimestampMap = new ConcurrentHashMap<>();
        for (String key : accessPointIdToTimestamp.keySet()) {
        	sortableAccessPointIdToTimestampMap.put(key, accessPointIdToTimestamp.get(key));
        }

        // Walked newest first; each entry is judged on its own, so the order only changes the
        // sequence of logs and messages.
        Iterator<Map.Entry<String, Long>> walker = entriesSortedByValuesDescending(sortableAccessPointIdToTimestampMap).iterator();

        while (walker.hasNext()) {
            Map.Entry<String, Long> entry = walker.next();

            // Default keep-alive timeout in seconds, used when
            // AccessPoint.Keep.Alive.Timeout.Seconds is not set.
            long CONNECTION_TIMEOUT = 15;		// Timeout for Access Point connection liveliness check, value in seconds
            long currentTime = System.currentTimeMillis();
            // Stale means more than the timeout has passed since last seen. With 15 s, a timestamp
            // 20000 ms old exceeds 15000 ms and is handled, while one 10000 ms old is skipped. The
            // property is read again for every entry.
            if (currentTime - entry.getValue() > ServiceProperties.getInt("AccessPoint.Keep.Alive.Timeout.Seconds", (int)CONNECTION_TIMEOUT) * 1000L) {
            	
            	String sgtin = entry.getKey();
            	LocalMap<String, Boolean> accessPointPinged = vertx.sharedData()
                        .getLocalMap("access.points.connected.pinged");
            	
            	// Entries without a pinged flag are left alone; the activity handler creates the
            	// flag together with the timestamp.
            	if (accessPointPinged.get(sgtin) != null) {
            		
            		boolean pingState = accessPointPinged.get(sgtin).booleanValue();
            		
            		// First stale tick: send a PING and mark the Access Point as pinged, so the
            		// next stale tick terminates it.
            		if (pingState == Boolean.FALSE.booleanValue()) {
		        		// PING Access Point to check TCP connection liveliness 
		        		logger.trace("AP {}: sending PING request to Access Point", sgtin);
		        		
		        		if (sgtin != null) {
		        			JsonObject pingRequest = new JsonObject();
		        			pingRequest.put("AccessPointId", sgtin);
		        			// The frame is built from the target SGTIN and the Crrfd SGTIN bytes
		        			// read in start.
		        			pingRequest.put("FrameData", AccessPointFrameFactory.createPINGPayload(sgtin, sgtinCrrfdBytes));
		        			pingRequest.put("PingAccessPoint", Boolean.TRUE);
		                    eventBus.send("access.point.outgoing", pingRequest);
		        		}
		        		// If the Access Point answers before the next tick, the activity handler
		        		// resets this to false and refreshes the timestamp, so it survives.
		        		accessPointPinged.replace(sgtin, Boolean.TRUE);
            		} else {
            			// Already pinged and still stale: no activity has arrived since the PING.
            			if (pingState == Boolean.TRUE.booleanValue()) {
            				
            				// Check if Access Point is still registered in the watchdog
            				if (accessPointIdToTimestamp.get(sgtin) != null) {
		            			// remove from super lookup map
		                    	JsonObject lookupDeleteMsg = new JsonObject();
		                    	// Re-checks the live shared map, because the snapshot can still
		                    	// hold an Access Point that was removed after the copy was made.
		                    	lookupDeleteMsg.put("AccessPointId", sgtin);
		                        eventBus.send("access.point.lookup.delete", lookupDeleteMsg);
		                        
		                        // Close TCP connection
		                        JsonObject terminateConnectionMsg = new JsonObject();
		                        terminateConnectionMsg.put("AccessPointId", sgtin);
		                        terminateConnectionMsg.put("connectionTerminateEventOrigin", "connectionTerminateReasonWatchdogIdle");
		                        // The reason field marks this as an idle termination, distinct
		                        // from the server-shutdown reason.
		                        eventBus.publish("access.point.connection.terminate", terminateConnectionMsg);
            				}
            			
            			}
            		}
            	}
            }
        }
    }

    /**
     * Returns the map's entries as a new list ordered by value from largest to smallest, by
     * reversing the arguments to compareTo; for example, {a=5, b=9, c=7} gives b, c, a. Ties keep
     * map iteration order, because Collections.sort is stable. The map itself is not modified.
     */
    static <K, V extends Comparable<? super V>> List<Map.Entry<K, V>> entriesSortedByValuesDescending(Map<K, V> map) {
        List<Map.Entry<K, V>> sortedEntries = new ArrayList<Map.Entry<K, V>>(map.entrySet());
        Collections.sort(sortedEntries, new Comparator<Map.Entry<K, V>>() {
            @Override
            public int compare(Map.Entry<K, V> e1, Map.Entry<K, V> e2) {
                return e2.getValue().compareTo(e1.getValue());
            }
        });
        return sortedEntries;
    }

    /**
     * The method getActiveConnections returns the number of TCP connections to
     * Access Points tracked by the watchdog.
     *
     * @return the number of connected Access Points
     */
    public int getActiveConnections() {
        // Counts entries in the watchdog's timestamp map, so an Access Point is counted from its
        // first activity message until it is deleted.
        return vertx.sharedData().getLocalMap("access.points.connected.handlerid.lastin").size();
    }

}
