package de.eq3.cbcs.devicemanagement;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The state of one access point (local radio adapter or remote access point): identity and
 * radio address, connection state, security counter data, network-key backup state, versions,
 * duty cycle, its devices (keyed by radio address) and its transaction queue.
 * <p>
 * The constructor calls no overridable method, because subclasses set their own fields after it.
 */
public class HMIPAccessPoint implements IAccessPoint {

    private final String id;
    /**
     * Created once and handed out live; setters on it change this access point's state directly.
     */
    private final VersionInformation versionInformation = new VersionInformation();
    /**
     * One queue per access point, created with it and never replaced.
     */
    private final TransactionManager transactionManager = new TransactionManager();
    /**
     * A ConcurrentHashMap lets callers iterate while devices are added. It rejects null keys, so a
     * device needs an address before addDevice.
     */
    private final Map<String, HMIPDevice> deviceMap = new ConcurrentHashMap<>();

    private String address;
    private boolean connected;
    private boolean firstConnectAfterReset;
    private long firstConnectTimestamp;
    private long securityCounterOffset;
    /**
     * A new access point starts in BACKUP_NEEDED, so its key is read and stored. The field never
     * starts null.
     */
    private AccessPointNetworkKeyExchangeState nwkExchangeState = AccessPointNetworkKeyExchangeState.BACKUP_NEEDED;
    private float dutyCycle;

    /**
     * @param accessPointID
     *            the SGTIN of the access point as hex
     */
    public HMIPAccessPoint(String accessPointID) {
        this.id = accessPointID;
    }

    @Override
    public String getID() {
        return id;
    }

    /** @return the radio address as 6-digit hex, or null while unknown */
    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    /**
     * @return whether the access point reported that this connect is the first after its reset
     */
    public boolean wasFirstConnectAfterReset() {
        return firstConnectAfterReset;
    }

    /**
     * @param flag
     *            the reset flag byte of the connection confirm; non-zero means first connect after
     *            a reset
     */
    public void setFirstConnectionAfterReset(byte flag) {
        // Any non-zero byte counts as set; only 0 means this is not the first connect after a
        // reset.
        this.firstConnectAfterReset = flag != 0;
    }

    /** @return the first connect time, epoch ms */
    public long getFirstConnectTimestamp() {
        return firstConnectTimestamp;
    }

    public void setFirstConnectTimestamp(long firstConnectTimestamp) {
        this.firstConnectTimestamp = firstConnectTimestamp;
    }

    public long getSecurityCounterOffset() {
        return securityCounterOffset;
    }

    public void setSecurityCounterOffset(long securityCounterOffset) {
        this.securityCounterOffset = securityCounterOffset;
    }

    /** @return the network-key backup state, never null (BACKUP_NEEDED for a new access point) */
    public AccessPointNetworkKeyExchangeState getNwkExchangeState() {
        return nwkExchangeState;
    }

    public void setNwkExchangeState(AccessPointNetworkKeyExchangeState nwkExchangeState) {
        this.nwkExchangeState = nwkExchangeState;
    }

    /** @return the live version record */
    public IVersionInformation getVersionInformation() {
        return versionInformation;
    }

    public float getDutyCycle() {
        return dutyCycle;
    }

    public void setDutyCycle(float dutyCycle) {
        this.dutyCycle = dutyCycle;
    }

    public TransactionManager getTransactionManager() {
        return transactionManager;
    }

    /**
     * @return the live map of this access point's devices, keyed by radio address
     */
    public Map<String, HMIPDevice> getDeviceMap() {
        return deviceMap;
    }

    /** @return the device with that radio address, or null */
    public HMIPDevice getDevice(String address) {
        return deviceMap.get(address);
    }

    /**
     * Adds the device under its radio address, replacing a device with the same address.
     *
     * @throws IllegalArgumentException
     *             if the device is not an {@link HMIPDevice}
     */
    public void addDevice(IDevice device) {
        // The parameter takes any IDevice, but the map holds only HMIPDevice, so other
        // implementations are refused with a clear message.
        if (!(device instanceof HMIPDevice)) {
            throw new IllegalArgumentException("Not an HMIPDevice: " + device);
        }
        // put replaces an entry with the same address, so adding a device again updates it instead
        // of duplicating it.
        deviceMap.put(device.getAddress(), (HMIPDevice) device);
    }
}
