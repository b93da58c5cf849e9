/*
 * Gson notification setting: key holds the codigo value, name the nome label, config a boolean
 * flag.
 */
package br.com.seldato.lynxly.models;

import com.google.gson.annotations.SerializedName;

public class NotificationModel {

    @SerializedName("id")
    public long id;

    @SerializedName("codigo")
    public String key;

    @SerializedName("nome")
    public String name;

    @SerializedName("config")
    public boolean config;

}
