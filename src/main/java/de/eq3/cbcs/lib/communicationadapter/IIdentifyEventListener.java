package de.eq3.cbcs.lib.communicationadapter;

/**
 * Receives the identify strings an adapter announces on its own, for example after its application
 * was started ("HMIP_TRX_App") or after it fell back into its bootloader ("HMIP_TRX_Bl").
 */
public interface IIdentifyEventListener {

    /**
     * sender is the object CoprocessorSubsystem was built with. The capitalised method name is
     * part of the contract.
     */
    void IdentifyReceived(Object sender, String identifyString);
}
