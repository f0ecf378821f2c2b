/*
 * Writes and reads an Access Point for Kryo in a versioned layout: an int version, the ID and
 * address strings, then one field per version step (first-connect time, key-exchange state name,
 * security counter offset). The reader checks the stream's version and reads only the fields it
 * contains, so streams from older versions still load, with 0 for the missing numbers.
 */
package de.eq3.cbcs.persistence.kryo;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import de.eq3.cbcs.devicemanagement.AccessPointNetworkKeyExchangeState;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import io.vertx.core.Vertx;

public class HMIPAccessPointSerializer extends Serializer<ShareableHMIPAccessPoint> {

	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(HMIPAccessPointSerializer.class);
	
	/**
	 * Version written into every stream; raising it needs a matching new block in both write and
	 * read, appended after the existing ones.
	 */
	private final int currentSerializerVersion = 3;
	/**
	 * Passed to each Access Point created in read.
	 */
	private final Vertx vertx;
	
	public HMIPAccessPointSerializer(Vertx vertx) {
		this.vertx = vertx;
	}
	
	@Override
	public void write(Kryo kryo, Output output, ShareableHMIPAccessPoint accessPoint) {
		int version = currentSerializerVersion;

		//write version
		output.writeInt(version);

		output.writeString(accessPoint.getID());
		output.writeString(accessPoint.getAddress());
		
		//version 1
		if (version >= 1) {
			output.writeLong(accessPoint.getFirstConnectTimestamp());
		}
		//version 2
		if (version >= 2) {
			// Stored by enum constant name; read turns it back with valueOf, so the name must
			// still exist when older data is loaded.
			output.writeString(accessPoint.getNwkExchangeState().name());
		}
		//version 3
		if (version >= 3) {
			output.writeLong(accessPoint.getSecurityCounterOffset());
		}
	}

	@Override
	public ShareableHMIPAccessPoint read(Kryo kryo, Input input, Class<ShareableHMIPAccessPoint> type) {
		int serializerVersion = input.readInt();

		if (serializerVersion < currentSerializerVersion) {
			logger.debug("The source version is older than the current");
		}

		String accessPointID = input.readString();
		String address = input.readString();
		
		ShareableHMIPAccessPoint accessPoint = new ShareableHMIPAccessPoint(vertx, accessPointID);
		accessPoint.setAddress(address);
		// Every restored Access Point is marked connected, whatever its state was when written.
		accessPoint.setConnected(true);

		//version 1
		long firstConnectTimeStamp = 0;
		if (serializerVersion >= 1) {
			firstConnectTimeStamp = input.readLong();
		}
		// Streams below version 1 leave the first-connect timestamp at 0.
		accessPoint.setFirstConnectTimestamp(firstConnectTimeStamp);
		//version 2
		if (serializerVersion >= 2) {
			AccessPointNetworkKeyExchangeState nwkExchangeState = AccessPointNetworkKeyExchangeState.valueOf(input.readString());
			if (nwkExchangeState != null) {
				accessPoint.setNwkExchangeState(nwkExchangeState);
			}
		}
		//version 3
		long securityCounterOffset = 0;
		if (serializerVersion >= 3) {
			securityCounterOffset = input.readLong();
		}
		// Streams below version 3 restore an offset of 0.
		accessPoint.setSecurityCounterOffset(securityCounterOffset);
		
		
		return accessPoint;
	}

}
