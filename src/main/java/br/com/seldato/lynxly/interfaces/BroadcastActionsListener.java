/*
 * Broadcast callbacks for ready and created states plus the inherited failure callback;
 * onBroadcastReady comes with and without the model.
 */
package br.com.seldato.lynxly.interfaces;

import br.com.seldato.lynxly.models.BroadcastModel;

public interface BroadcastActionsListener extends BaseListener {

    void onBroadcastReady(BroadcastModel broadcast);
    void onBroadcastCreated(BroadcastModel broadcast);
    void onBroadcastReady();

}
