/*
 * Bus event naming a user action, such as login, logout or a failed authentication, with an
 * optional string map handed on to BaseEvent.
 */
package br.com.seldato.lynxly.events;

import java.util.Map;

public class UserEvent extends BaseEvent {
    public final static String LOGIN = "login";
    public final static String UPDATE = "update";
    public final static String LOGOUT = "logout";
    public final static String START_REGISTRATION = "startRegistration";
    public final static String REQUEST_MORE_INFO = "requestMoreInfo";
    public final static String PASSWORD_RESET = "passwordReset";

    /**
     * The two failure actions are distinct strings, so a subscriber can tell one case from the
     * other.
     */
    public final static String AUTHENTICATE_FAIL = "authenticateFail";
    public final static String AUTHENTICATE_CONNECTION_FAIL = "authenticateConnectionFail";

    public UserEvent(String action) {
        super(action, null);
    }

    public UserEvent(String action, Map<String,String> data) {
        super(action, data);
    }
}
