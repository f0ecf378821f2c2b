/*
 * Converts a device to and from Kryo bytes for persistence. write emits a version int, every
 * annotated device property in the order Annotated yields them, an inclusion metadata block, then
 * each channel's link-partner list. read consumes the same fields in a hard-coded order and
 * rebuilds the device from the shared device-type and Access Point maps. The two must stay in
 * step: the reader's fixed sequence of reads has to match the property order the writer produces
 * for the current version.
 */
package de.eq3.cbcs.persistence.kryo;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicemanagement.HMIPDeviceFirmwareUpdateState;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.InclusionMetadata;
import de.eq3.cbcs.devicemanagement.InclusionState;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.devicemanagement.persistence.Annotated;
import de.eq3.cbcs.devicemanagement.persistence.PropertyHolder;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.networkmanagement.InclusionKeyMode;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.server.core.devicedescriptions.DeviceTypeMapKey;
import de.eq3.cbcs.server.core.devicedescriptions.ShareableDeviceTypeList;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import io.vertx.core.shareddata.LocalMap;

import java.util.ArrayList;
import java.util.List;

/**
 * A custom serializer for ShareableHMIPDevice for kryo
 */
public class HMIPDeviceSerializer extends Serializer<ShareableHMIPDevice> {

	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(HMIPDeviceSerializer.class);

	/**
	 * Stream version; read uses it to decide which later fields exist, so a version 5 stream has
	 * no first-inclusion timestamp, update id or metadata block.
	 */
	private final int serializerVersion = 8;
	
	/**
	 * Keyed by manufacturer code and type id; read depends on every stored device's pair being
	 * present here.
	 */
	private final LocalMap<DeviceTypeMapKey, ShareableDeviceTypeList> deviceTypesMap;
	/**
	 * Access Points by ID; they need to be loaded before devices, because read attaches whatever
	 * instance is found here, or null.
	 */
	private final LocalMap<String, ShareableHMIPAccessPoint> accessPoints;

	public HMIPDeviceSerializer(LocalMap<DeviceTypeMapKey, ShareableDeviceTypeList> deviceTypesMap,
			LocalMap<String, ShareableHMIPAccessPoint> accessPoints) {
		super();
		this.deviceTypesMap = deviceTypesMap;
		this.accessPoints = accessPoints;
	}

	@Override
	public void write(Kryo kryo, Output output, ShareableHMIPDevice device) {
		Annotated annotated = new Annotated(device);
		int version = serializerVersion;

		// write version
		output.writeInt(version);

		// Only properties of the five listed types are written; any other type is skipped without
		// writing anything, so the reader must not expect a value for it.
		for (PropertyHolder property : annotated.getProperties().values()) {
			switch (property.getType()) {
			case "String":
				output.writeString((String) annotated.getValue(property));
				break;
			case "int":
				output.writeInt((Integer) annotated.getValue(property));
				break;
			case "long":
				output.writeLong((Long) annotated.getValue(property));
				break;
			case "byte":
				output.writeByte((Byte) annotated.getValue(property));
				break;
			case "boolean":
				output.writeBoolean((Boolean) annotated.getValue(property));
				break;
			default:
				break;
			}
		}

		
		// write the inclusion meta data
		if (device.getInclusionMetaData() != null) {
			InclusionMetadata metaData = device.getInclusionMetaData();
			//the inclusion key mode
			output.writeByte(metaData.getKeyMode().getValue());
			//the inclusion key length byte followed by the content
			byte[] inclusionKey = metaData.getInclusionKey();
			if (inclusionKey != null && inclusionKey.length != 0) {
				//the length
				output.writeByte(inclusionKey.length);
				//the content
				output.writeBytes(inclusionKey);
			} else {
				//0 length
				output.writeByte(0);
			}
		} else {
			//write a zero length as indicator empty
			output.writeByte(0);
		}

		// Channel LinkPartners
		ArrayList<IChannel> channels = device.getChannelList();
		// One object per channel, in channel-list order and with class information, so read can
		// rebuild the lists without knowing their concrete type.
		for (int i = 0; i < channels.size(); i++) {
			kryo.writeClassAndObject(output, channels.get(i).getLinkPartners());
		}
	}

	@Override
	public ShareableHMIPDevice read(Kryo kryo, Input input, Class<ShareableHMIPDevice> type) {

		//read the version
		int serializerVersion = input.readInt();
		// Streams older than this only trigger a debug log; the version checks below supply
		// defaults for the fields they lack.
		int currentVersion = this.serializerVersion;

		if (serializerVersion < currentVersion) {
			logger.debug("The source version is older than the current");
		}

		try {
			//read the field data
			String deviceID = input.readString();
			String deviceAddress = input.readString();
			String accessPointID = input.readString();
			ListenerMode listenerMode = ListenerMode.getByValue(input.readByte());
			int deviceTypeID = input.readInt();
			int deviceTypeManufacturerCode = input.readInt();
			int firmwareVersion = input.readInt();
			int securityCounter = input.readInt();
			// Not in the stream; every restored device starts with telegram counter 0.
			byte telegramCounter = 0;
			int inclusionState = input.readInt();
			boolean configPending = input.readBoolean();
			boolean linkConfigPending = input.readBoolean();
			HMIPDeviceFirmwareUpdateState updateState = HMIPDeviceFirmwareUpdateState.getByValue(input.readInt());
			int availabeleFirmwareVersion = input.readInt();
			// For streams before version 6 this defaults to the load time, not the original
			// inclusion time.
			long firstInclusionTimestamp = System.currentTimeMillis();
			byte updateId = 0;
			int deliveringFirmwareVersion = 0;
			int otauErrorCount = 0;
			
			// Version 6 added these two fields and version 8 the two after them; all four come
			// before the metadata block in the stream.
			if (serializerVersion >= 6) {
				firstInclusionTimestamp = input.readLong();
				updateId = input.readByte();
			}
			if (serializerVersion >= 8) {
				deliveringFirmwareVersion = input.readInt();
				otauErrorCount = input.readInt();
			}
			
			InclusionMetadata inclusionMetaData = null;
			// For example, a stored 16-byte key reads back as a mode byte, the length 16, then 16
			// key bytes; mode 0 means no metadata and leaves inclusionMetaData null.
			if (serializerVersion >= 7) {
				//read the inclusion key mode
				byte keyModeByte = input.readByte();
				InclusionKeyMode keyMode = null;
				if (keyModeByte != 0) {
					keyMode = InclusionKeyMode.getByValue(keyModeByte);
					//read the inclusion key
					byte keyLength = input.readByte();
					byte[] inclusionKey = null;
					// A zero length leaves the key null rather than an empty array.
					if (keyLength != 0) {
						inclusionKey = input.readBytes(keyLength);
					}
					inclusionMetaData = new InclusionMetadata(deviceID, keyMode, inclusionKey);
				}
			}

			// The type list is found by manufacturer code and type id, the device type is chosen
			// from it by firmware version, and the device description comes from that type.
			ShareableDeviceTypeList deviceTypeList = this.deviceTypesMap
					.get(new DeviceTypeMapKey(deviceTypeManufacturerCode, deviceTypeID));
			DeviceType deviceType = deviceTypeList.getDeviceTypeByVersion(firmwareVersion);
			// Returns null if the Access Point is not in the map yet.
			ShareableHMIPAccessPoint accessPoint = this.accessPoints.get(accessPointID);

			ShareableHMIPDevice device = new ShareableHMIPDevice(deviceID,
					deviceType.getDeviceDescription(), deviceAddress, 
					firmwareVersion, securityCounter,
					telegramCounter, listenerMode, deviceType);
			device.setAccessPoint(accessPoint);
			device.setInclusionState(InclusionState.getByValue(inclusionState));
			device.setDeviceConfigPending(configPending);
			device.setLinkConfigPending(linkConfigPending);
			device.setUpdateState(updateState);
			device.setAvailableFirmwareVersion(availabeleFirmwareVersion);
			device.setFirstInclusionTimestamp(firstInclusionTimestamp);
			device.setUpdateID(updateId);
			device.setInclusionMetaData(inclusionMetaData);
			device.setDeliveringFirmwareVersion(deliveringFirmwareVersion);
			device.setOtauErrorCount(otauErrorCount);

			
			// Streams before version 2 carry no link partners. For later versions exactly one list
			// is read per channel, so the device type's channel count must match the count at
			// write time.
			if (serializerVersion >= 2) {

				// Channel LinkPartners
				ArrayList<IChannel> channels = device.getChannelList();
				for (int i = 0; i < channels.size(); i++) {
					IChannel channel = channels.get(i);

					// read the linkpartner list from kryo
					Object readObject = kryo.readClassAndObject(input);
					@SuppressWarnings("unchecked")
					List<LinkPartner> linkPartners = (List<LinkPartner>) readObject;

					// now add all linkpartners from kryo to the channel
					for (LinkPartner linkPartner : linkPartners) {
						// Each partner is added to the channel's existing partners.
						channel.addLinkPartner(linkPartner);
					}
				}
			}

			return device;
		} catch (InvalidEnumValueException e) {
			logger.trace("The deserialized listner mode is invalid", e);
			return null;
		}
	}
	
}
