/*
 * Gson maps one ranking entry: ranking id, points, position and the user it belongs to.
 */
package br.com.seldato.lynxly.models;

import com.google.gson.annotations.SerializedName;

public class RankingTypeModel {

    @SerializedName("ranking_id")
    public long id;

    @SerializedName("pontos")
    public int pontos;

    @SerializedName("posicao")
    public int position;

    @SerializedName("usuario")
    public Person user;

}
