/*
 * Callback delivering one chat message as a plain string.
 */
package br.com.seldato.lynxly.interfaces;

public interface ChatActionsListener {
    void onChatMessage(String msg);
}
