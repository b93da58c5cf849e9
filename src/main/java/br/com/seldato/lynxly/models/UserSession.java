/*
 * Gson maps a session record; every field, ids included, is kept as a String, so numeric ids and
 * the created and modified values arrive unparsed.
 */
package br.com.seldato.lynxly.models;

import com.google.gson.annotations.SerializedName;

public class UserSession {

    @SerializedName("transmissao_id")
    public String streamId;

    @SerializedName("session_id")
    public String sessionId;

    @SerializedName("dispositivo")
    public String device;

    @SerializedName("created")
    public String created;

    @SerializedName("modified")
    public String modified;

    @SerializedName("id")
    public String id;

    @SerializedName("usuario_id")
    public String userId;
}
