package de.eq3.cbcs.devicemanagement;

/**
 * A unit of over-the-air work for one access point, queued in its {@link TransactionManager}.
 * The over-the-air issue adds the concrete transactions and what running them needs.
 */
public abstract class Transaction {
}
