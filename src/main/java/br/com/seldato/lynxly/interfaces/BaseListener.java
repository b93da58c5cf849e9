/*
 * Failure callback shared by listeners, with two error-type strings for errorType.
 */
package br.com.seldato.lynxly.interfaces;

public interface BaseListener {

    String CONNECTION_ERROR = "connectionError";
    String API_FAIL = "apiFail";

    void onListenerFailed(String errorType, String description);

}
