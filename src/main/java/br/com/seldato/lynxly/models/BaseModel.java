/*
 * Common base for models that talk to the API: it captures the application context at construction
 * and acts as Volley's success and error listener. Success handling does nothing and errors print
 * a stack trace; subclasses override the first and extend the second.
 */
package br.com.seldato.lynxly.models;

import android.content.Context;

import br.com.seldato.lynxly.Application;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

public class BaseModel implements Response.ErrorListener, Response.Listener<JSONObject> {

    private static final String TAG = "BaseModel";

    public static final String TAG_ID = "id";

    protected Context context;

    protected BaseModel () {
        super();

        // Recupera o contexto atual
        context = Application.getContext();
    }

    /**
     * Turns absent text into "": null, the literal string "null" and "" all become "", and
     * anything else, such as "abc", comes back unchanged.
     */
    protected String checkStringProperty (String property) {
        return (property == null || property.equals("null") || property.isEmpty()) ? "" : property;
    }

    /***************************************************************************************************
     *
     *                                  MÉTODOS DE CONEXÃO VOLLEY
     *
     ***************************************************************************************************/

    @Override
    public void onResponse (JSONObject response) {
        // Método sobrescrito pelos Models que irão realizar as conexões HTTP
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        error.printStackTrace();
    }
}
