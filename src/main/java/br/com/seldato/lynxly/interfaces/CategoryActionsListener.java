/*
 * Callbacks marking an update's start and end, plus the inherited failure callback.
 */
package br.com.seldato.lynxly.interfaces;

public interface CategoryActionsListener extends BaseListener {

    void onUpdateStarted();
    void onUpdateFinished();

}
