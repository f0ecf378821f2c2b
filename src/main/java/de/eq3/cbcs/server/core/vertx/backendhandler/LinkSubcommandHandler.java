package de.eq3.cbcs.server.core.vertx.backendhandler;

import de.eq3.cbcs.devicedescription.LinkRole;
import de.eq3.cbcs.devicedescription.LinkType;
import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.InclusionState;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.devicemanagement.LinkState;
import de.eq3.cbcs.devicemanagement.Transaction;
import de.eq3.cbcs.devicemanagement.TransactionManager;
import de.eq3.cbcs.server.core.backend.DeviceNotFoundException;
import de.eq3.cbcs.server.core.backend.ParameterNotFoundException;
import de.eq3.cbcs.server.core.backend.WrongAccessPointException;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.TransactionTaskFactory;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceLinkCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceLinkValuesCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.ts.TransactionSubsystemCommandType;
import de.eq3.cbcs.server.core.vertx.dto.ts.TransactionSubsystemDynamicLinkCommandDTO;
import de.eq3.cbcs.server.core.vertx.handler.GetConfigurationResponseHandler;
import de.eq3.cbcs.server.core.vertx.handler.SendLinkPendingConfigurationResponseHandler;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelLinksNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelValuesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelsValuesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceConfigurationPendingNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.objects.LinkPartnerDTO;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * This handler implements the functions for the link subcommand.
 */
public class LinkSubcommandHandler extends AbstractSubcommandHandler {

	/**
	 * The logger to use.
	 */
	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger( LinkSubcommandHandler.class );

	/**
	 * Constructor.
	 *
	 * @param vertx
	 *            The vertx object for the vertical to use.
	 */
	public LinkSubcommandHandler( final Vertx vertx ) {
		super( vertx );
	}

	/**
	 * Handles a create link command object.
	 *
	 * @param callerID
	 *            The ID of the caller.
	 * @param requestID
	 *            The request ID.
	 * @param accessPoint
	 *            The access point for the device.
	 * @param firstDevice
	 *            The first device part of the link.
	 * @param firstDeviceChannelIndex
	 *            The channel index of the first device.
	 * @param secondDevice
	 *            The second device part of the link.
	 * @param secondDeviceChannelIndex
	 *            The channel index of the second device.
	 * @throws DeviceNotFoundException
	 *             The exception to throw if the device was not found.
	 * @throws WrongAccessPointException
	 *             The exception to throw if the device does not belong to the given access point.
	 * @throws InvalidParameterLengthException
	 */
	public void handleCreateLinkCommand( final String callerID, final int requestID, final ShareableHMIPAccessPoint accessPoint, final IDevice firstDevice, final int firstDeviceChannelIndex, final IDevice secondDevice, final int secondDeviceChannelIndex ) throws DeviceNotFoundException, WrongAccessPointException, InvalidParameterLengthException {
		// Both channels are looked up before any check, so an unknown channel index fails here and
		// nothing in the object model is touched.
		final IChannel firstDeviceChannel = firstDevice.getChannel( firstDeviceChannelIndex );
		final IChannel secondDeviceChannel = secondDevice.getChannel( secondDeviceChannelIndex );
		// A link needs one channel per role; two channels with the same link role are rejected
		// with INVALID_CHANNEL before any state is changed.
		if( firstDeviceChannel.getChannelDescription().getChannelTypeDescription().getLinkRole() == secondDeviceChannel.getChannelDescription().getChannelTypeDescription().getLinkRole() ) {
			sendBackendResponseObject( createBackendNotificationMessage( accessPoint.getID(), callerID, requestID, BackendNotificationType.INVALID_CHANNEL ) );
			return;
		}
		// Check the link types for both channels
		boolean linkTypeMatches = false;
		// The channels are compatible when they share at least one link type; the outer break
		// stops the search at the first common type.
		for( final LinkType firstLinktype : firstDeviceChannel.getChannelDescription().getChannelTypeDescription().getLinkTypes() ) {
			for( final LinkType secondLinktype : secondDeviceChannel.getChannelDescription().getChannelTypeDescription().getLinkTypes() ) {
				if( secondLinktype.equals( firstLinktype ) ) {
					linkTypeMatches = true;
					break;
				}
			}
			if( linkTypeMatches ){
				break;
			}
		}

		// The link type is not compatible
		if( !linkTypeMatches ) {
			sendBackendResponseObject( createBackendNotificationMessage( accessPoint.getID(), callerID, requestID, BackendNotificationType.INVALID_CHANNEL ) );
			return;
		}
		// The partner stored on the first channel describes the second device's channel, and the
		// partner built further down is its mirror image, so each side records the other.
		final LinkPartner firstLinkPartner = new LinkPartner( secondDevice.getID(), secondDeviceChannelIndex, secondDevice.getAddress() );
		// An existing link is only traced, not rejected; the method goes on and adds the partner
		// again with state TO_BE_ADDED.
		if( firstDeviceChannel.getLinkPartners().contains( firstLinkPartner ) && logger.isTraceEnabled() ) {
			logger.trace( String.format( "The link that should be created already exist in the object model: %s:%d -> %s:%d", firstDevice.getID(), firstDeviceChannelIndex, secondDevice.getID(), secondDeviceChannelIndex ) );
		}
		final LinkPartner secondLinkPartner = new LinkPartner( firstDevice.getID(), firstDeviceChannelIndex, firstDevice.getAddress() );		
		if( secondDeviceChannel.getLinkPartners().contains( secondLinkPartner ) && logger.isTraceEnabled() ) {
			logger.trace( String.format( "The link that should be created already exist in the object model: %s:%d -> %s:%d", secondDevice.getID(), secondDeviceChannelIndex, firstDevice.getID(), firstDeviceChannelIndex ) );
		}

		// The transaction manager is fetched once and used for the transactions of both devices.
		final TransactionManager transactionManager = accessPoint.getTransactionManager();

		// Add the link partner to the first channels link list
		firstLinkPartner.setState( LinkState.TO_BE_ADDED );
		firstDeviceChannel.addLinkPartner( firstLinkPartner );
		// The partner must already be in the channel's list before the pending flag is recomputed,
		// otherwise the notification below would report the old flag.
		firstDevice.updateLinkConfigPending();

		DeviceConfigurationPendingNotificationDTO configPendingDTO = new DeviceConfigurationPendingNotificationDTO(
		        accessPoint.getID(), firstDevice.getID(), "event", -1, 
				BackendNotificationType.DEVICE_CONFIGURATION_PENDING_CHANGED, firstDevice.isAnyConfigurationTransmissionPending() );
		sendBackendResponseObject( configPendingDTO.toJson() );

	    // Check if the other data points must be set
		Boolean notifyChannelStatusAtomic = Boolean.parseBoolean( ServiceProperties.get( "Notify.Channel.Status.Atomic", "true" ) );
		Boolean notifyChannelStatusTransaction = Boolean.parseBoolean( ServiceProperties.get( "Notify.Channel.Status.Transaction", "false" ) );
		
       	// The map always holds exactly one entry, so the size checks below are always true and
       	// only the two property flags decide which notifications are sent.
       	HashMap<String, Object> changesStatusValues = new HashMap<>();
       	changesStatusValues.put( "CONFIG_PENDING", firstDevice.isAnyConfigurationTransmissionPending() );

    	// The atomic notification carries channel 0 and the "event" caller with request ID -1, so
    	// it is sent as a device event rather than as a reply to the caller.
    	if( (changesStatusValues.size() > 0) && notifyChannelStatusAtomic ) {
	    	final DeviceChannelValuesNotificationDTO notification = new DeviceChannelValuesNotificationDTO(
			        firstDevice.getAccessPoint().getID(), firstDevice.getID(), 0, "event", -1, 
					BackendNotificationType.RECEIVED_STATUS_DATA, changesStatusValues );
			sendBackendResponseObject( notification.toJson() );    		
    	}
    	if( (changesStatusValues.size() > 0) && notifyChannelStatusTransaction ) {
	    	final DeviceChannelsValuesNotificationDTO notification = new DeviceChannelsValuesNotificationDTO(
			        firstDevice.getAccessPoint().getID(), firstDevice.getID(), 0, "event", -1, 
					BackendNotificationType.RECEIVED_STATUS_DATA_TRANSACTION, changesStatusValues );
			sendBackendResponseObject( notification.toJson() );    		
    	}

		// The link is persisted in each direction; this is the first-to-second entry and the
		// second-to-first entry follows below.
		PersistenceDeviceLinkCommandDTO commandDTO = new PersistenceDeviceLinkCommandDTO( PersistenceCommandType.PERSISTENCE_COMMAND_ADD_DEVICE_LINK, firstDevice.getID(), firstDeviceChannelIndex, secondDevice.getID(), secondDeviceChannelIndex );
		sendPersistenceCommandObject( commandDTO.toJson() );

		// Add the link partner to the second channels link list
		secondLinkPartner.setState( LinkState.TO_BE_ADDED );
		secondDeviceChannel.addLinkPartner( secondLinkPartner );
		secondDevice.updateLinkConfigPending();

		configPendingDTO = new DeviceConfigurationPendingNotificationDTO(
				accessPoint.getID(), secondDevice.getID(), "event", -1, 
				BackendNotificationType.DEVICE_CONFIGURATION_PENDING_CHANGED, secondDevice.isAnyConfigurationTransmissionPending() );
		sendBackendResponseObject( configPendingDTO.toJson() );
		
      	// The same map is reused, and putting the key again replaces the first device's value, so
      	// the second device's notifications carry only its own flag.
      	changesStatusValues.put( "CONFIG_PENDING", secondDevice.isAnyConfigurationTransmissionPending() );

    	if( (changesStatusValues.size() > 0) && notifyChannelStatusAtomic ) {
	    	final DeviceChannelValuesNotificationDTO notification = new DeviceChannelValuesNotificationDTO(
			        secondDevice.getAccessPoint().getID(), secondDevice.getID(), 0, "event", -1, 
					BackendNotificationType.RECEIVED_STATUS_DATA, changesStatusValues );
			sendBackendResponseObject( notification.toJson() );    		
    	}
    	if( (changesStatusValues.size() > 0) && notifyChannelStatusTransaction ) {
	    	final DeviceChannelsValuesNotificationDTO notification = new DeviceChannelsValuesNotificationDTO(
			        secondDevice.getAccessPoint().getID(), secondDevice.getID(), 0, "event", -1, 
					BackendNotificationType.RECEIVED_STATUS_DATA_TRANSACTION, changesStatusValues );
			sendBackendResponseObject( notification.toJson() );    		
    	}

		// Mirror of the persistence command above with the two devices swapped.
		commandDTO = new PersistenceDeviceLinkCommandDTO( PersistenceCommandType.PERSISTENCE_COMMAND_ADD_DEVICE_LINK, secondDevice.getID(), secondDeviceChannelIndex, firstDevice.getID(), firstDeviceChannelIndex );
		sendPersistenceCommandObject( commandDTO.toJson() );

		// Only a reachable device gets a transaction now; for an unreachable device the
		// TO_BE_ADDED state stays in the model as pending configuration.
		if( firstDevice.isReachable() ) {
			// The partner state is passed into the transaction; here it is always TO_BE_ADDED
			// because it was set just above.
			final Transaction transaction = TransactionTaskFactory.createCreateLinkTransaction( vertx, accessPoint, firstDevice, firstDeviceChannelIndex, secondDevice, secondDeviceChannelIndex, callerID, requestID, firstLinkPartner.getState() );
			// The transaction is started only when the manager accepts it; when addTransaction
			// returns false nothing is started here.
			if( transactionManager.addTransaction( transaction ) ) {
				startTransaction( accessPoint );
			}
		}

		if( secondDevice.isReachable() ) {
			final Transaction transaction = TransactionTaskFactory.createCreateLinkTransaction( vertx, accessPoint, secondDevice, secondDeviceChannelIndex, firstDevice, firstDeviceChannelIndex, callerID, requestID, secondLinkPartner.getState() );
			if( transactionManager.addTransaction( transaction ) ) {
				startTransaction( accessPoint );
			}
		}

		// TRANSMISSION_PENDING is sent only when neither device can be reached. When at least one
		// is reachable, the caller's answer is left to the started transaction.
		if( !firstDevice.isReachable() && !secondDevice.isReachable() ) {
			sendBackendResponseObject( createBackendNotificationMessage( accessPoint.getID(), callerID, requestID, BackendNotificationType.TRANSMISSION_PENDING ) );			
		}
	}

	/**
	 * Handles a remove link command object.
	 *
	 * @param callerID
	 *            The ID of the caller of the command.
	 * @param requestID
	 *            The request ID of the command.
	 * @param accessPoint
	 *            The access point of the devices.
	 * @param firstDevice
	 *            The first device.
	 * @param firstDeviceChannelIndex
	 *            The index of the channel of the first device.
	 * @param secondDevice
	 *            The second device.
	 * @param secondDeviceChannelIndex
	 *            The index of the channel of the second device.
	 * @throws DeviceNotFoundException
	 *             The exception that is thrown if a device could not be found.
	 * @throws WrongAccessPointException
	 *             The exception to throw if the device does not belong to the given access point.
	 * @throws InvalidParameterLengthException 
	 */
	public void handleRemoveLinkCommand( final String callerID, final int requestID, final ShareableHMIPAccessPoint accessPoint, final IDevice firstDevice, final int firstDeviceChannelIndex, final IDevice secondDevice, final int secondDeviceChannelIndex ) throws DeviceNotFoundException, WrongAccessPointException, InvalidParameterLengthException {

		// Check if the link does exist
		final IChannel firstDeviceChannel = firstDevice.getChannel( firstDeviceChannelIndex );
		final IChannel secondDeviceChannel = secondDevice.getChannel( secondDeviceChannelIndex );
		// This key is built like the one in the create path, so indexOf below finds the stored
		// partner through the list's equality check.
		final LinkPartner firstLinkPartner = new LinkPartner( secondDevice.getID(), secondDeviceChannelIndex, secondDevice.getAddress() );

		// A missing link is only traced here; the indexOf checks below decide whether a side is
		// changed at all.
		if( !firstDeviceChannel.getLinkPartners().contains( firstLinkPartner ) && logger.isTraceEnabled() ) {
			logger.trace( String.format( "The link that should be removed does not exist in the object model: %s:%d -> %s:%d", firstDevice.getID(), firstDeviceChannelIndex, secondDevice.getID(), secondDeviceChannelIndex ) );
		}
		final LinkPartner secondLinkPartner = new LinkPartner( firstDevice.getID(), firstDeviceChannelIndex, firstDevice.getAddress() );		
		if( !secondDeviceChannel.getLinkPartners().contains( secondLinkPartner ) && logger.isTraceEnabled() ) {
			logger.trace( String.format( "The link that should be removed does not exist in the object model: %s:%d -> %s:%d", secondDevice.getID(), secondDeviceChannelIndex, firstDevice.getID(), firstDeviceChannelIndex ) );
		}
		
	    // Check if the other data points must be set
		Boolean notifyChannelStatusAtomic = Boolean.parseBoolean( ServiceProperties.get( "Notify.Channel.Status.Atomic", "true" ) );
		Boolean notifyChannelStatusTransaction = Boolean.parseBoolean( ServiceProperties.get( "Notify.Channel.Status.Transaction", "false" ) );
		

		final TransactionManager transactionManager = accessPoint.getTransactionManager();

		// The link is marked TO_BE_REMOVED and stays in the list; it is not deleted at this point.
		int index = firstDeviceChannel.getLinkPartners().indexOf( firstLinkPartner );
		if( index != -1 ) {
			firstLinkPartner.setState( LinkState.TO_BE_REMOVED );
			firstDeviceChannel.getLinkPartners().set( index, firstLinkPartner );
			firstDevice.updateLinkConfigPending();

			DeviceConfigurationPendingNotificationDTO configPendingDTO = new DeviceConfigurationPendingNotificationDTO(
					accessPoint.getID(), firstDevice.getID(), "event", -1, 
					BackendNotificationType.DEVICE_CONFIGURATION_PENDING_CHANGED, firstDevice.isAnyConfigurationTransmissionPending() );
			sendBackendResponseObject( configPendingDTO.toJson() );		

	       	HashMap<String, Object> changesStatusValues = new HashMap<>();
	       	changesStatusValues.put( "CONFIG_PENDING", firstDevice.isAnyConfigurationTransmissionPending() );

	    	if( (changesStatusValues.size() > 0) && notifyChannelStatusAtomic ) {
		    	final DeviceChannelValuesNotificationDTO notification = new DeviceChannelValuesNotificationDTO(
				        firstDevice.getAccessPoint().getID(), firstDevice.getID(), 0, "event", -1, 
						BackendNotificationType.RECEIVED_STATUS_DATA, changesStatusValues );
				sendBackendResponseObject( notification.toJson() );    		
	    	}
	    	if( (changesStatusValues.size() > 0) && notifyChannelStatusTransaction ) {
		    	final DeviceChannelsValuesNotificationDTO notification = new DeviceChannelsValuesNotificationDTO(
				        firstDevice.getAccessPoint().getID(), firstDevice.getID(), 0, "event", -1, 
						BackendNotificationType.RECEIVED_STATUS_DATA_TRANSACTION, changesStatusValues );
				sendBackendResponseObject( notification.toJson() );    		
	    	}
	    	
			// On removal the whole device is saved, while the create path sends a link-specific
			// add command.
			PersistenceDeviceCommandDTO commandDTO = new PersistenceDeviceCommandDTO( PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE, firstDevice.getID() );
			sendPersistenceCommandObject( commandDTO.toJson() );

			// A device marked TO_BE_EXCLUDED gets no remove transaction even when it is reachable;
			// it is only logged.
			if( firstDevice.isReachable() && (firstDevice.getInclusionState() != InclusionState.TO_BE_EXCLUDED) ) {
				final Transaction transaction = TransactionTaskFactory.createRemoveLinkTransaction( vertx, accessPoint, firstDevice, firstDeviceChannelIndex, firstLinkPartner, callerID, requestID );
				if( transactionManager.addTransaction( transaction ) ) {
					startTransaction( accessPoint );
				}
			} else if (firstDevice.getInclusionState() == InclusionState.TO_BE_EXCLUDED) {
				logger.debug("AP {}: Device {} skip creating of remove link transaction, it should be excluded", accessPoint.getID(), firstDevice.getID());
			}
		}

		// The second side is handled on its own, so the link may be marked for removal on one side
		// only when the other side lacks the partner.
		index = secondDeviceChannel.getLinkPartners().indexOf( secondLinkPartner );
		if( index != -1 ) {
			secondLinkPartner.setState( LinkState.TO_BE_REMOVED );
			secondDeviceChannel.getLinkPartners().set( index, secondLinkPartner );
			secondDevice.updateLinkConfigPending();

			DeviceConfigurationPendingNotificationDTO configPendingDTO = new DeviceConfigurationPendingNotificationDTO(
					accessPoint.getID(), secondDevice.getID(), "event", -1, 
					BackendNotificationType.DEVICE_CONFIGURATION_PENDING_CHANGED, secondDevice.isAnyConfigurationTransmissionPending() );
			sendBackendResponseObject( configPendingDTO.toJson() );		

	       	HashMap<String, Object> changesStatusValues = new HashMap<>();
	       	changesStatusValues.put( "CONFIG_PENDING", secondDevice.isAnyConfigurationTransmissionPending() );

	    	if( (changesStatusValues.size() > 0) && notifyChannelStatusAtomic ) {
		    	final DeviceChannelValuesNotificationDTO notification = new DeviceChannelValuesNotificationDTO(
				        secondDevice.getAccessPoint().getID(), secondDevice.getID(), 0, "event", -1, 
						BackendNotificationType.RECEIVED_STATUS_DATA, changesStatusValues );
				sendBackendResponseObject( notification.toJson() );    		
	    	}
	    	if( (changesStatusValues.size() > 0) && notifyChannelStatusTransaction ) {
		    	final DeviceChannelsValuesNotificationDTO notification = new DeviceChannelsValuesNotificationDTO(
				        secondDevice.getAccessPoint().getID(), secondDevice.getID(), 0, "event", -1, 
						BackendNotificationType.RECEIVED_STATUS_DATA_TRANSACTION, changesStatusValues );
				sendBackendResponseObject( notification.toJson() );    		
	    	}
	    	
			PersistenceDeviceCommandDTO commandDTO = new PersistenceDeviceCommandDTO( PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE, secondDevice.getID() );
			sendPersistenceCommandObject( commandDTO.toJson() );

			if( secondDevice.isReachable() && (secondDevice.getInclusionState() != InclusionState.TO_BE_EXCLUDED) ) {
				final Transaction transaction = TransactionTaskFactory.createRemoveLinkTransaction( vertx, accessPoint, secondDevice, secondDeviceChannelIndex, secondLinkPartner, callerID, requestID );
				if( transactionManager.addTransaction( transaction ) ) {
					startTransaction( accessPoint );
				}
			} else if (secondDevice.getInclusionState() == InclusionState.TO_BE_EXCLUDED) {
				logger.debug("AP {}: Device {} skip creating of remove link transaction, it should be excluded", accessPoint.getID(), secondDevice.getID());
			}
		}

		// TRANSMISSION_PENDING is sent when no remove transaction can reach either side: each
		// device is unreachable or being excluded. It is checked after both sides, whichever of
		// them holds the partner.
		if( (!firstDevice.isReachable() || (firstDevice.getInclusionState() == InclusionState.TO_BE_EXCLUDED)) &&
            (!secondDevice.isReachable() || (secondDevice.getInclusionState() == InclusionState.TO_BE_EXCLUDED)) ){
			sendBackendResponseObject( createBackendNotificationMessage( accessPoint.getID(), callerID, requestID, BackendNotificationType.TRANSMISSION_PENDING ) );					
		}
	}

	/**
	 * Handles a create central device link command object.
	 *
	 * @param callerID
	 *            The ID of the caller.
	 * @param requestID
	 *            The request ID.
	 * @param accessPoint
	 *            The access point for the device.
	 * @param firstDevice
	 *            The first device part of the link.
	 * @param firstDeviceChannelIndex
	 *            The channel index of the first device.
	 * @param secondDeviceChannelIndex
	 *            The channel index of the central device.
	 * @throws DeviceNotFoundException
	 *             The exception to throw if the device was not found.
	 * @throws WrongAccessPointException
	 *             The exception to throw if the device does not belong to the given access point.
	 * @throws InvalidParameterLengthException
	 */
	public void handleCreateCentralDeviceLinkCommand( final String callerID, final int requestID, final ShareableHMIPAccessPoint accessPoint, final IDevice firstDevice, final int firstDeviceChannelIndex, final int secondDeviceChannelIndex ) throws DeviceNotFoundException, WrongAccessPointException, InvalidParameterLengthException {
		// A link to the central device is allowed only from a SENDER channel; any other role gets
		// INVALID_CHANNEL before the model is changed.
		final IChannel firstDeviceChannel = firstDevice.getChannel( firstDeviceChannelIndex );
		if( firstDeviceChannel.getChannelDescription().getChannelTypeDescription().getLinkRole() != LinkRole.SENDER ) {
			sendBackendResponseObject( createBackendNotificationMessage( accessPoint.getID(), callerID, requestID, BackendNotificationType.INVALID_CHANNEL ) );
			return;
		}
		// The central device is stored under the fixed ID "CENTRAL_DEVICE" with the access point's
		// address, and this same key is rebuilt on removal to find the entry.
		final LinkPartner firstLinkPartner = new LinkPartner( "CENTRAL_DEVICE", secondDeviceChannelIndex, accessPoint.getAddress() );
		// As for device links, an existing entry is only traced and the partner is added again.
		if( firstDeviceChannel.getLinkPartners().contains( firstLinkPartner ) && logger.isTraceEnabled() ) {
			logger.trace( String.format( "The link that should be created already exist in the object model: %s:%d -> %s:%d", firstDevice.getID(), firstDeviceChannelIndex, "CENTRAL_DEVICE", secondDeviceChannelIndex ) );
		}

		final TransactionManager transactionManager = accessPoint.getTransactionManager();

		// Add the link partner to the first channels link list
		firstLinkPartner.setState( LinkState.TO_BE_ADDED );
		firstDeviceChannel.addLinkPartner( firstLinkPartner );
		firstDevice.updateLinkConfigPending();

		DeviceConfigurationPendingNotificationDTO configPendingDTO = new DeviceConfigurationPendingNotificationDTO(
				accessPoint.getID(), firstDevice.getID(), "event", -1, 
				BackendNotificationType.DEVICE_CONFIGURATION_PENDING_CHANGED, firstDevice.isAnyConfigurationTransmissionPending() );
		sendBackendResponseObject( configPendingDTO.toJson() );

	    // Check if the other data points must be set
		Boolean notifyChannelStatusAtomic = Boolean.parseBoolean( ServiceProperties.get( "Notify.Channel.Status.Atomic", "true" ) );
		Boolean notifyChannelStatusTransaction = Boolean.parseBoolean( ServiceProperties.get( "Notify.Channel.Status.Transaction", "false" ) );
		
       	HashMap<String, Object> changesStatusValues = new HashMap<>();
       	changesStatusValues.put( "CONFIG_PENDING", firstDevice.isAnyConfigurationTransmissionPending() );

    	if( (changesStatusValues.size() > 0) && notifyChannelStatusAtomic ) {
	    	final DeviceChannelValuesNotificationDTO notification = new DeviceChannelValuesNotificationDTO(
			        firstDevice.getAccessPoint().getID(), firstDevice.getID(), 0, "event", -1, 
					BackendNotificationType.RECEIVED_STATUS_DATA, changesStatusValues );
			sendBackendResponseObject( notification.toJson() );    		
    	}
    	if( (changesStatusValues.size() > 0) && notifyChannelStatusTransaction ) {
	    	final DeviceChannelsValuesNotificationDTO notification = new DeviceChannelsValuesNotificationDTO(
			        firstDevice.getAccessPoint().getID(), firstDevice.getID(), 0, "event", -1, 
					BackendNotificationType.RECEIVED_STATUS_DATA_TRANSACTION, changesStatusValues );
			sendBackendResponseObject( notification.toJson() );    		
    	}

		// Only one persistence entry is written, because the central device side has no channel
		// object in this model.
		final PersistenceDeviceLinkCommandDTO commandDTO = new PersistenceDeviceLinkCommandDTO( PersistenceCommandType.PERSISTENCE_COMMAND_ADD_DEVICE_LINK, firstDevice.getID(), firstDeviceChannelIndex, "CENTRAL_DEVICE", secondDeviceChannelIndex );
		sendPersistenceCommandObject( commandDTO.toJson() );

		// Unlike the device-to-device case, an unreachable device produces TRANSMISSION_PENDING
		// right away, since there is only one side to reach.
		if( firstDevice.isReachable() ) {
			final Transaction transaction = TransactionTaskFactory.createCreateCentralDeviceLinkTransaction( vertx, accessPoint, firstDevice, firstDeviceChannelIndex, secondDeviceChannelIndex, callerID, requestID, firstLinkPartner.getState() );
			if( transactionManager.addTransaction( transaction ) ) {
				startTransaction( accessPoint );
			}
		}
		else{
			sendBackendResponseObject( createBackendNotificationMessage( accessPoint.getID(), callerID, requestID, BackendNotificationType.TRANSMISSION_PENDING ) );			
		}
	}

	/**
	 * Handles a remove central device link command object.
	 *
	 * @param callerID
	 *            The ID of the caller of the command.
	 * @param requestID
	 *            The request ID of the command.
	 * @param accessPoint
	 *            The access point of the devices.
	 * @param firstDevice
	 *            The first device.
	 * @param firstDeviceChannelIndex
	 *            The index of the channel of the first device.
	 * @param centralDeviceChannelIndex
	 *            The index of the channel of the central device.
	 * @throws DeviceNotFoundException
	 *             The exception that is thrown if a device could not be found.
	 * @throws WrongAccessPointException
	 *             The exception to throw if the device does not belong to the given access point.
	 * @throws InvalidParameterLengthException 
	 */
	public void handleRemoveCentralDeviceLinkCommand( final String callerID, final int requestID, final ShareableHMIPAccessPoint accessPoint, final IDevice firstDevice, final int firstDeviceChannelIndex, final int centralDeviceChannelIndex ) throws DeviceNotFoundException, WrongAccessPointException, InvalidParameterLengthException {

		// Check if the link does exist
		final IChannel firstDeviceChannel = firstDevice.getChannel( firstDeviceChannelIndex );
		// The key must match the one built when the central link was created, or indexOf below
		// returns -1.
		final LinkPartner firstLinkPartner = new LinkPartner( "CENTRAL_DEVICE", centralDeviceChannelIndex, accessPoint.getAddress() );

		if( !firstDeviceChannel.getLinkPartners().contains( firstLinkPartner ) && logger.isTraceEnabled() ) {
			logger.trace( String.format( "The link that should be removed does not exist in the object model: %s:%d -> %s:%d", firstDevice.getID(), firstDeviceChannelIndex, "CENTRAL_DEVICE", centralDeviceChannelIndex ) );
		}

		final TransactionManager transactionManager = accessPoint.getTransactionManager();

		final int index = firstDeviceChannel.getLinkPartners().indexOf( firstLinkPartner );
		// Unlike device-to-device removal, a missing central link is answered with RESPONSE_NAK
		// instead of being passed over silently.
		if( index != -1 ) {
			firstLinkPartner.setState( LinkState.TO_BE_REMOVED );
			firstDeviceChannel.getLinkPartners().set( index, firstLinkPartner );
			firstDevice.updateLinkConfigPending();

			DeviceConfigurationPendingNotificationDTO configPendingDTO = new DeviceConfigurationPendingNotificationDTO(
					accessPoint.getID(), firstDevice.getID(), "event", -1, 
					BackendNotificationType.DEVICE_CONFIGURATION_PENDING_CHANGED, firstDevice.isAnyConfigurationTransmissionPending() );
			sendBackendResponseObject( configPendingDTO.toJson() );
	
		    // Check if the other data points must be set
			Boolean notifyChannelStatusAtomic = Boolean.parseBoolean( ServiceProperties.get( "Notify.Channel.Status.Atomic", "true" ) );
			Boolean notifyChannelStatusTransaction = Boolean.parseBoolean( ServiceProperties.get( "Notify.Channel.Status.Transaction", "false" ) );

	       	HashMap<String, Object> changesStatusValues = new HashMap<>();
	       	changesStatusValues.put( "CONFIG_PENDING", firstDevice.isAnyConfigurationTransmissionPending() );

	    	if( (changesStatusValues.size() > 0) && notifyChannelStatusAtomic ) {
		    	final DeviceChannelValuesNotificationDTO notification = new DeviceChannelValuesNotificationDTO(
				        firstDevice.getAccessPoint().getID(), firstDevice.getID(), 0, "event", -1, 
						BackendNotificationType.RECEIVED_STATUS_DATA, changesStatusValues );
				sendBackendResponseObject( notification.toJson() );    		
	    	}
	    	if( (changesStatusValues.size() > 0) && notifyChannelStatusTransaction ) {
		    	final DeviceChannelsValuesNotificationDTO notification = new DeviceChannelsValuesNotificationDTO(
				        firstDevice.getAccessPoint().getID(), firstDevice.getID(), 0, "event", -1, 
						BackendNotificationType.RECEIVED_STATUS_DATA_TRANSACTION, changesStatusValues );
				sendBackendResponseObject( notification.toJson() );    		
	    	}
	    	
			final PersistenceDeviceCommandDTO commandDTO = new PersistenceDeviceCommandDTO( PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE, firstDevice.getID() );
			sendPersistenceCommandObject( commandDTO.toJson() );

			// An excluded device gets no remove transaction even when it is reachable.
			if( firstDevice.isReachable() && (firstDevice.getInclusionState() != InclusionState.TO_BE_EXCLUDED) ) {
				final Transaction transaction = TransactionTaskFactory.createRemoveCentralDeviceLinkTransaction( vertx, accessPoint, firstDevice, firstDeviceChannelIndex, centralDeviceChannelIndex, callerID, requestID );
				if( transactionManager.addTransaction( transaction ) ) {
					startTransaction( accessPoint );
				}
			}
			else{
				if( firstDevice.getInclusionState() == InclusionState.TO_BE_EXCLUDED){
	                logger.debug("AP {}: Device {} skip creating of remove link transaction, it should be excluded", accessPoint.getID(), firstDevice.getID());
				}
				sendBackendResponseObject( createBackendNotificationMessage( accessPoint.getID(), callerID, requestID, BackendNotificationType.TRANSMISSION_PENDING ) );					
			}
		}
		else {
				sendBackendResponseObject( createBackendNotificationMessage( accessPoint.getID(), callerID, requestID, BackendNotificationType.RESPONSE_NAK ) );			
		}
	}

	/**
	 * Handles a get links command object.
	 *
	 * @param callerID
	 *            The ID of the caller of the command.
	 * @param requestID
	 *            The request ID of the command.
	 * @param accessPoint
	 *            The access point to use.
	 * @param device
	 *            The device to use.
	 * @param channelIndex
	 *            The index of the channel.
	 */
	public void handleGetLinksCommand( final String callerID, final int requestID, final ShareableHMIPAccessPoint accessPoint, final IDevice device, final int channelIndex ) {
		// The list is read straight from the object model, so entries in TO_BE_ADDED or
		// TO_BE_REMOVED state are listed as well. The DTO carries only partner ID and channel
		// index, not the state.
		final IChannel channel = device.getChannel( channelIndex );
		final ArrayList<LinkPartnerDTO> links = new ArrayList<>();
		for( final LinkPartner link : channel.getLinkPartners() ) {
			links.add( new LinkPartnerDTO( link.getLinkPartnerID(), link.getChannelIndex() ) );
		}
		final DeviceChannelLinksNotificationDTO notification = new DeviceChannelLinksNotificationDTO( accessPoint.getID(), device.getID(), channelIndex, callerID, requestID, BackendNotificationType.RESPONSE_LINK_LIST, links );
		sendBackendResponseObject( notification.toJson() );
	}

	/**
	 * Handles a ask links command object.
	 *
	 * @param callerID
	 *            The ID of the caller of the command.
	 * @param requestID
	 *            The request ID of the command.
	 * @param accessPoint
	 *            The access point of the devices.
	 * @param device
	 *            The device.
	 * @param channelIndex
	 *            The index of the channel.
	 * @throws DeviceNotFoundException
	 *             The exception that is thrown if a device could not be found.
	 * @throws WrongAccessPointException
	 *             The exception to throw if the device does not belong to the given access point.
	 */
	public void handleAskLinksCommand( final String callerID, final int requestID, final ShareableHMIPAccessPoint accessPoint, final IDevice device, final int channelIndex ) throws DeviceNotFoundException, WrongAccessPointException {
		// The request starts at index 0; the transaction gets this starting point for reading the
		// link list.
		final byte startIndex = 0;
		final TransactionManager transactionManager = accessPoint.getTransactionManager();
		// This asks the device itself for its links, unlike the get command, which answers from
		// the object model.
		final Transaction transaction = TransactionTaskFactory.createRequestLinksTransaction( accessPoint, device, channelIndex, callerID, requestID, startIndex );
		if( transactionManager.addTransaction( transaction ) ) {
			startTransaction( accessPoint );
		}
	}

	/**
	 * Handles a set link config command object.
	 *
	 * @param callerID
	 *            The ID of the caller of the command.
	 * @param requestID
	 *            The request ID of the command.
	 * @param accessPoint
	 *            The access point to use.
	 * @param device
	 *            The device to use.
	 * @param channelIndex
	 *            The index of the channel.
	 * @param linkPartnerDevice
	 *            The link partner device.
	 * @param linkPartnerChannelIndex
	 *            The link partner channel index.
	 * @param parameters
	 *            The parameters for the configuration.
	 * @throws ParameterNotFoundException
	 *             The exception to throw if a parameter was not found.
	 * @throws ConversionException
	 *             The exception to throw if a type conversion failed.
	 * @throws DeviceNotFoundException
	 *             The exception to throw if the device was not found.
	 * @throws WrongAccessPointException
	 *             The exception to throw if the device does not belong to the given access point.
	 */
	public void handleSetLinkConfigCommand( final String callerID, final int requestID, final ShareableHMIPAccessPoint accessPoint, final IDevice device, final int channelIndex, final IDevice linkPartnerDevice, final int linkPartnerChannelIndex, final Map<String, Object> parameters ) throws ParameterNotFoundException, ConversionException, DeviceNotFoundException, WrongAccessPointException {
		final IChannel channel = device.getChannel( channelIndex );
		// The partner is found through an equality match on a new LinkPartner. If the link is not
		// in the list, indexOf gives -1 and the get below throws before any state is changed.
		final int index = channel.getLinkPartners().indexOf( new LinkPartner( linkPartnerDevice.getID(), linkPartnerChannelIndex, linkPartnerDevice.getAddress() ) );
		final LinkPartner linkPartner = channel.getLinkPartners().get( index );
		// A link that is not yet sent keeps its add intent in TO_BE_ADDED_AND_CONFIGURED, so the
		// add and the configuration go out together. Any other state becomes TO_BE_CONFIGURED,
		// which replaces a TO_BE_REMOVED state as well.
		if( linkPartner.getState() == LinkState.TO_BE_ADDED ) {
			linkPartner.setState( LinkState.TO_BE_ADDED_AND_CONFIGURED );
		}
		else {
			linkPartner.setState( LinkState.TO_BE_CONFIGURED );
		}
		channel.getLinkPartners().set( index, linkPartner );
		
		// The pending flag is recomputed after the state change so the notifications below report
		// the new value.
		device.updateLinkConfigPending();

		DeviceConfigurationPendingNotificationDTO configPendingDTO = new DeviceConfigurationPendingNotificationDTO(
				accessPoint.getID(), device.getID(), "event", -1, 
				BackendNotificationType.DEVICE_CONFIGURATION_PENDING_CHANGED, device.isAnyConfigurationTransmissionPending() );
		sendBackendResponseObject( configPendingDTO.toJson() );
		
	    // Check if the other data points must be set
		Boolean notifyChannelStatusAtomic = Boolean.parseBoolean( ServiceProperties.get( "Notify.Channel.Status.Atomic", "true" ) );
		Boolean notifyChannelStatusTransaction = Boolean.parseBoolean( ServiceProperties.get( "Notify.Channel.Status.Transaction", "false" ) );

       	HashMap<String, Object> changesStatusValues = new HashMap<>();
       	changesStatusValues.put( "CONFIG_PENDING", device.isAnyConfigurationTransmissionPending() );

    	if( (changesStatusValues.size() > 0) && notifyChannelStatusAtomic ) {
	    	final DeviceChannelValuesNotificationDTO notification = new DeviceChannelValuesNotificationDTO(
			        device.getAccessPoint().getID(), device.getID(), 0, "event", -1, 
					BackendNotificationType.RECEIVED_STATUS_DATA, changesStatusValues );
			sendBackendResponseObject( notification.toJson() );    		
    	}
    	if( (changesStatusValues.size() > 0) && notifyChannelStatusTransaction ) {
	    	final DeviceChannelsValuesNotificationDTO notification = new DeviceChannelsValuesNotificationDTO(
			        device.getAccessPoint().getID(), device.getID(), 0, "event", -1, 
					BackendNotificationType.RECEIVED_STATUS_DATA_TRANSACTION, changesStatusValues );
			sendBackendResponseObject( notification.toJson() );    		
    	}

		// The parameters are stored as pending link values first; sending to the device happens
		// only in the callback, after persistence has answered.
		final PersistenceDeviceLinkValuesCommandDTO commandDTO = new PersistenceDeviceLinkValuesCommandDTO( PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_LINK, device.getID(), channelIndex, linkPartnerDevice.getID(), linkPartnerChannelIndex, parameters );
		// A failed save is answered with RESPONSE_NAK, and nothing is sent.
		sendPersistenceCommandObject( commandDTO.toJson(), new Handler<AsyncResult<Message<JsonObject>>>() {

			@Override
			public void handle( final AsyncResult<Message<JsonObject>> event ) {
				if( event.failed() ) {
					sendBackendResponseObject( createBackendNotificationMessage( accessPoint.getID(), callerID, requestID, BackendNotificationType.RESPONSE_NAK ) );
					return;
				}
				// Reachability is checked when persistence answers, not when the command arrives,
				// so a device that comes online in between is sent to at once.
				if( device.isReachable() ) {
					// The pending values are loaded again from persistence, using the stored
					// partner's ID and channel, and handed to the response handler, which takes
					// care of the transmission.
					final PersistenceDeviceLinkCommandDTO commandDTO = new PersistenceDeviceLinkCommandDTO( PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_DEVICE_PENDING_LINK, device.getID(), channelIndex, linkPartner.getLinkPartnerID(), linkPartner.getChannelIndex() );
					sendPersistenceCommandObject( commandDTO.toJson(), new SendLinkPendingConfigurationResponseHandler( vertx, device, linkPartner, channelIndex, accessPoint, callerID, requestID ) );
				}
				else {
					sendBackendResponseObject( createBackendNotificationMessage( accessPoint.getID(), callerID, requestID, BackendNotificationType.TRANSMISSION_PENDING ) );
				}
			}
		} );
	}

	/**
	 * Handles a get link config command object.
	 *
	 * @param callerID
	 *            The ID of the caller of the command.
	 * @param requestID
	 *            The request ID of the command.
	 * @param accessPoint
	 *            The access point to use.
	 * @param device
	 *            The device to use.
	 * @param channelIndex
	 *            The index of the channel.
	 * @param linkPartnerDeviceID
	 *            The ID of link partner device.
	 * @param linkPartnerChannelIndex
	 *            The link partner channel index.
	 */
	public void handleGetLinkConfigCommand( final String callerID, final int requestID, final ShareableHMIPAccessPoint accessPoint, final IDevice device, final int channelIndex, final String linkPartnerDeviceID, final int linkPartnerChannelIndex ) {
		// The configuration is read from persistence only, with no contact to the device; the
		// response handler builds the reply to the caller.
		final PersistenceDeviceLinkCommandDTO commandDTO = new PersistenceDeviceLinkCommandDTO( PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_DEVICE_LINK, device.getID(), channelIndex, linkPartnerDeviceID, linkPartnerChannelIndex );
		final GetConfigurationResponseHandler responseHandler = new GetConfigurationResponseHandler( vertx, accessPoint.getID(), device.getID(), channelIndex, callerID, requestID );
		sendPersistenceCommandObject( commandDTO.toJson(), responseHandler );
	}

	/**
	 * Handles a ask link config command object.
	 *
	 * @param callerID
	 *            The ID of the caller of the command.
	 * @param requestID
	 *            The request ID of the command.
	 * @param accessPoint
	 *            The access point to use.
	 * @param device
	 *            The device to use.
	 * @param channelIndex
	 *            The index of the channel.
	 * @param linkPartnerDeviceID
	 *            The ID of link partner device.
	 * @param linkPartnerChannelIndex
	 *            The link partner channel index.
	 */
	public void handleAskLinkConfigCommand( final String callerID, final int requestID, final ShareableHMIPAccessPoint accessPoint, final IDevice device, final int channelIndex, final String linkPartnerDeviceID, final int linkPartnerChannelIndex ) {
		// This is not put on the access point's transaction manager. It goes as a command to the
		// transaction subsystem address, which starts a link configuration read.
		final TransactionSubsystemDynamicLinkCommandDTO commandDTO = new TransactionSubsystemDynamicLinkCommandDTO( accessPoint.getID(), device.getID(), TransactionSubsystemCommandType.DYNAMIC_TRANSACTION_COMMAND_START_LINKCONFIG, callerID, requestID, channelIndex, linkPartnerDeviceID, linkPartnerChannelIndex );
		vertx.eventBus().send( "transaction.subsystem", commandDTO.toJson() );
	}
}
