/*
 * Polls the duty cycle of HMIP access points by sending get-duty-cycle commands over the Vert.x
 * event bus, spreading one pass over all ids across a configured period. A one-second periodic
 * timer, started in the constructor unless the period is zero, drives requestDutyCycleValue, which
 * walks a sorted snapshot of the shared access point map's keys with a round-robin counter.
 * Incoming duty cycle events store the value and trigger an immediate follow-up request.
 */
package de.eq3.cbcs.lib.remotecommadapter.adapter;

import de.eq3.cbcs.lib.communicationadapter.IDutyCycleEventListener;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.command.AccessPointCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;

import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.shareddata.LocalMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class DutyCycleEventListener implements IDutyCycleEventListener
{
   LocalMap<String, ShareableHMIPAccessPoint> accessPointMap;
   private static final String CALLER_ID = "DUTY_CYCLE_PERIOD";
   private final Vertx vertx;
   /**
    * Period in milliseconds, so 300000 is five minutes.
    */
   private final int DEFAULT_DUTY_CYCLE_PERIOD = 5 * 60 * 1000; // default request intervall
   private static final int SECOND_INTERVALL = 1000; // one second
   private long timerId;
   private static Random reqRandom = new Random();
   /**
    * Index into sortedAccessPointIds of the last id requested; it wraps to 0 at the end of the
    * list.
    */
   private int counter = 0;
   /**
    * Counts ticks skipped while fewer than one request per tick is due.
    */
   private int skipCounter = 0;
   private List<String> sortedAccessPointIds = new ArrayList<>();
   private final int requestIntervall;

   public DutyCycleEventListener(Vertx vertx)
   {
      this.vertx = vertx;
      accessPointMap = this.vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
      requestIntervall = ServiceProperties.getInt("Adapter.DutyCyclePeriod", DEFAULT_DUTY_CYCLE_PERIOD);
      // A zero period disables polling, leaving timerId at 0.
      if (requestIntervall != 0)
      {
         timerId = vertx.setPeriodic(SECOND_INTERVALL, new Handler<Long>()
         {
            @Override
            public void handle(Long event)
            {
               requestDutyCycleValue();
            }
         });
      }
   }

   /**
    * @return the timerId
    */
   public long getTimerId()
   {
      return timerId;
   }

   private void recreateAccessPointList()
   {
      // Rebuilds only when the count differs, so ids replaced one-for-one keep the old list until
      // the next size change; their map lookups then return null and are skipped.
      if (sortedAccessPointIds.size() != accessPointMap.size())
      {
         sortedAccessPointIds.clear();
         sortedAccessPointIds.addAll(accessPointMap.keySet());
         Collections.sort(sortedAccessPointIds);
      }
   }

   private void requestDutyCycleValue()
   {
      // Spreads one pass over all access points across the period, one tick per second. With a
      // 300000 ms period there are 300 ticks, so 599 ids plus one give 2.0 requests per tick. A
      // period below 1000 ms counts as one tick, so every tick makes a whole pass.
      double chunkSize = (sortedAccessPointIds.size() + 1.0) / Math.max(1, requestIntervall / SECOND_INTERVALL);
      // For example, 99 ids over 300 ticks gives 0.333, so the third tick reaches 1.0, resets
      // skipCounter and sends one request.
      if (chunkSize < 1.0)
      {
         ++skipCounter;
         if (chunkSize * skipCounter < 1.0)
            return;
         else
            skipCounter = 0;
      }
      // Runs ceil(chunkSize) times, so 2.0 sends two and 2.5 sends three.
      for (int i = 0; i < chunkSize; ++i)
      {
         ++counter;
         // The list is refreshed at each wrap, and index 0 is then used, so no id is skipped.
         if (counter >= sortedAccessPointIds.size())
         {
            recreateAccessPointList();
            counter = 0;
         }
         if (sortedAccessPointIds.size() == 0)
            return;
         ShareableHMIPAccessPoint accessPoint = accessPointMap.get(sortedAccessPointIds.get(counter));
         // Removed or disconnected access points still use up a slot in this tick.
         if (accessPoint != null && accessPoint.isConnected())
         {
            AccessPointCommandDTO commandDTO = new AccessPointCommandDTO(accessPoint.getID(), CALLER_ID,
                  nextRequestID(), BackendCommandType.COPROCESSOR_GET_DUTY_CYCLE);
            vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());
         }
      }
   }

   @Override
   public void dutyCycleEvent(String accessPointId, float dutyCycle, boolean dutyCycleRising)
   {
      ShareableHMIPAccessPoint accessPoint = accessPointMap.get(accessPointId);
      if(accessPoint != null)
     	 accessPoint.setDutyCycle(dutyCycle);
      // Request value when the value has changed.
      AccessPointCommandDTO commandDTO = new AccessPointCommandDTO(accessPointId, CALLER_ID,
            nextRequestID(), BackendCommandType.COPROCESSOR_GET_DUTY_CYCLE);
      vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());
   }

   /**
    * returns a random non-negative Integer
    *
    * @return the request id
    */
   public static int nextRequestID()
   {
      // Yields 0 through Integer.MAX_VALUE minus one from one Random shared by all instances.
      return reqRandom.nextInt(Integer.MAX_VALUE);
   }
}
