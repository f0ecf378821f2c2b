package de.eq3.cbcs.persistence.kryo;

import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.persistence.PersistentDevice;

/**
 * The VersionendPersistentDevice represents a PersistentDevice with releaseVersion
 */
public class VersionendPersistentDevice extends PersistentDevice {

	/**
	 * Release constants ascend, and getMaxReleaseVersion must return the highest.
	 */
	public static final int RELEASE_UNKNOWN = -1;
	public static final int RELEASE_SDK_BC_2017 = 1;
	public static final int RELEASE_SDK_DE_2017 = 2;
	public static final int RELEASE_SDK_A_2018 = 3;
	
	private int releaseVersion = RELEASE_UNKNOWN;

	/**
	 * Return the maximum available release version
	 * @return the maximum release version
	 */
	public static int getMaxReleaseVersion() {
		return RELEASE_SDK_A_2018;
	}
	
	private VersionendPersistentDevice() {
		super();
	}

	/**
	 * A device built from a live device is stamped with the current maximum release.
	 */
	public VersionendPersistentDevice(ShareableHMIPDevice device) {
		super(device);
		releaseVersion = RELEASE_SDK_A_2018;
	}

	/**
	 * Construct a versioned persistent device with unknown release version
	 * @param persistentDevice the base persistent device
	 */
	public VersionendPersistentDevice(PersistentDevice persistentDevice) {
		// Wraps legacy data by copying its five parts. Marking it RELEASE_UNKNOWN lets callers
		// tell it apart from current records.
		super();
		this.releaseVersion = RELEASE_UNKNOWN;
		this.setDevice(persistentDevice.getDevice());
		this.setConfiguration(persistentDevice.getConfiguration());
		this.setPendingConfiguration(persistentDevice.getPendingConfiguration());
		this.setLinkConfigurations(persistentDevice.getLinkConfigurations());
		this.setPendingLinkConfigurations(persistentDevice.getPendingLinkConfigurations());
	}

	public int getReleaseVersion() {
		return releaseVersion;
	}

	public void setReleaseVersion(int releaseVersion) {
		this.releaseVersion = releaseVersion;
	}

}
