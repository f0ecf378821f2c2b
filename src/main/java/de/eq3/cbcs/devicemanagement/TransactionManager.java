package de.eq3.cbcs.devicemanagement;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The first-in first-out queue of transactions of one access point.
 */
public class TransactionManager {

    /**
     * ConcurrentLinkedQueue lets threads add, scan and take without a lock.
     */
    private final Queue<Transaction> queue = new ConcurrentLinkedQueue<>();

    /**
     * Appends a transaction to the queue.
     *
     * @return true when it was queued; false for null, which is not queued
     */
    public boolean addTransaction(Transaction transaction) {
        // The queue's offer throws NullPointerException on null, so null is refused here with
        // false instead.
        if (transaction == null) {
            return false;
        }
        return queue.offer(transaction);
    }

    /**
     * @return whether a queued transaction goes to that radio address
     */
    public boolean hasTransactionFor(String deviceAddress) {
        // The scan may or may not see transactions added or taken meanwhile. deviceAddress must
        // not be null.
        for (Transaction transaction : queue) {
            if (deviceAddress.equals(transaction.getDeviceAddress())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the oldest transaction off the queue.
     *
     * @return the transaction, or null when the queue is empty
     */
    public Transaction nextTransaction() {
        return queue.poll();
    }
}
