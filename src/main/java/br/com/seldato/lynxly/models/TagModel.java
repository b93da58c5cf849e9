/*
 * Gson maps a tag's id and its name, read from key "nome".
 */
package br.com.seldato.lynxly.models;

import com.google.gson.annotations.SerializedName;

public class TagModel {

    @SerializedName("id")
    public long id;

    @SerializedName("nome")
    public String name;

}
