/*
 * Callback that receives a finished task's result as an untyped Object.
 */
package br.com.seldato.lynxly.interfaces;

public interface AsyncTaskDelegate {
    void processFinish(Object output);
}
