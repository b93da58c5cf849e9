/*
 * Gson reads the "following" key into the single flag folling.
 */
package br.com.seldato.lynxly.models;

import com.google.gson.annotations.SerializedName;

public class UserFollowerModel {

    @SerializedName("following")
    public boolean folling;
}
