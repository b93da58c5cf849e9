/*
 * Gson fills the like, unlike and view counts from JSON keys of the same names.
 */
package br.com.seldato.lynxly.models;

import com.google.gson.annotations.SerializedName;

public class StatusStreamModel {

    @SerializedName("like")
    public int like;

    @SerializedName("unlike")
    public int unlike;

    @SerializedName("view")
    public int view;
}
