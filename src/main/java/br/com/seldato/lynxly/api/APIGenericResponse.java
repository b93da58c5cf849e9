/*
 * Holds the success flag and message of replies that carry no payload.
 */
package br.com.seldato.lynxly.api;

public class APIGenericResponse {
    public boolean success;
    public String message;
}
