/*
 * Gson hashtag record; size holds the JSON videos count, not a name length.
 */
package br.com.seldato.lynxly.models;

import com.google.gson.annotations.SerializedName;

public class HashtagModel {

    @SerializedName("id")
    public long id;

    @SerializedName("nome")
    public String name;

    @SerializedName("videos")
    public int size;

}
