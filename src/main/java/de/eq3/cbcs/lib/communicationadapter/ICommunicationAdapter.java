package de.eq3.cbcs.lib.communicationadapter;

import io.vertx.core.shareddata.Shareable;

/**
 * A radio adapter through which one access point is reached. Adapters are kept in the Vert.x
 * LocalMap "localserver.hmip.trx.comm.adapter" keyed by access point id, so they are
 * {@link Shareable}.
 */
public interface ICommunicationAdapter extends Shareable {
}
