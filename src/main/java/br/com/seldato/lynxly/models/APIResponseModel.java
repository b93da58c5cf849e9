/*
 * Wraps the reply envelope the API returns: a success flag, a user-facing message and an untyped
 * payload that callers cast to the shape they expect, as CategoryModel does with a JSONArray.
 */
package br.com.seldato.lynxly.models;

import br.com.seldato.lynxly.Application;

import org.json.JSONObject;

public class APIResponseModel extends BaseModel {

    public final String TAG_SUCCESS  = "success";
    public final String TAG_MESSAGE  = "message";
    public final String TAG_RESPONSE = "response";

    private boolean _success;
    private String _message;
    private Object _response;

    public APIResponseModel (JSONObject response) {
        super();

        // A missing flag is read as failure, and a missing payload leaves _response null.
        _success  = response.optBoolean(TAG_SUCCESS, false);
        _message  = response.optString(TAG_MESSAGE, "");

        // Busca a mensagem para exibir ao usuário
        if (!_message.equals(""))
            _message = Application.parseApiMessage(_message);

        _response = response.opt(TAG_RESPONSE);
    }

    public boolean getSuccess () {
        return _success;
    }

    public String getMessage () {
        return _message;
    }

    public Object getResponse () {
        return _response;
    }
}
