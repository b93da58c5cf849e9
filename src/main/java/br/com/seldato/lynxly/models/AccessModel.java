/*
 * Gson target holding the access_token value from a JSON reply.
 */
package br.com.seldato.lynxly.models;

import com.google.gson.annotations.SerializedName;

public class AccessModel {

    @SerializedName("access_token")
    public String accessToken;

}
