package br.com.seldato.lynxly.models;

import com.google.gson.annotations.SerializedName;

/**
 * An interest (category) a person can pick. click is 1 while it is selected on screen.
 */
public class InterestModel {

    @SerializedName("id")
    public long id;

    @SerializedName("nome")
    public String name;

    @SerializedName("img")
    public String img;

    public int click;
}
