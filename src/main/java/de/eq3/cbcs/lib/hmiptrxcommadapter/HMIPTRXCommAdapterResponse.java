package de.eq3.cbcs.lib.hmiptrxcommadapter;

/**
 * The answer to one adapter command. The transaction id is the one passed with the command.
 * Response data is set only for an ACK whose payload was parsed; its type depends on the command
 * (for example byte[] for the SGTIN, String for identify, Float for the duty cycle).
 */
public class HMIPTRXCommAdapterResponse {

    private final String accessPointId;

    /**
     * The id passed with the command. TIMEOUT responses built by the timer carry it too.
     */
    private final int transactionId;

    /**
     * False by default. The coprocessor subsystem sets it true only for an ACK whose reply data
     * parsed.
     */
    private boolean commandSuccess;

    private boolean busy;

    /**
     * Null until set. Every response the coprocessor subsystem fires has it set.
     */
    private HMIPTRXResponseType responsetype;

    /**
     * Null for non-ACK answers and for commands without reply data. Callers cast it by the command
     * they sent.
     */
    private Object responsedata;

    private String errorReason;

    public HMIPTRXCommAdapterResponse(String accessPointId, int transactionId) {
        this.accessPointId = accessPointId;
        this.transactionId = transactionId;
    }

    public String getAccessPointId() {
        return accessPointId;
    }

    public int getTransactionId() {
        return transactionId;
    }

    public boolean isCommandSuccess() {
        return commandSuccess;
    }

    public void setCommandSuccess(boolean commandSuccess) {
        this.commandSuccess = commandSuccess;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public HMIPTRXResponseType getResponsetype() {
        return responsetype;
    }

    public void setResponsetype(HMIPTRXResponseType responsetype) {
        this.responsetype = responsetype;
    }

    public Object getResponsedata() {
        return responsedata;
    }

    public void setResponsedata(Object responsedata) {
        this.responsedata = responsedata;
    }

    public void setErrorReason(String errorReason) {
        this.errorReason = errorReason;
    }
}
