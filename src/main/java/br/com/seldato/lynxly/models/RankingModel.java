package br.com.seldato.lynxly.models;

import com.google.gson.annotations.SerializedName;

/**
 * Modelo de classe que representa os dados do jogador no ranking
 *
 */
public class RankingModel{

    /**
     * Gson fills these from the response. A missing MENSAL or SEMANAL key leaves that entry null.
     */
    @SerializedName("id")
    public long id;

    @SerializedName("nome")
    public String name;

    @SerializedName("MENSAL")
    public RankingTypeModel rankingTypeModelMounth;

    @SerializedName("SEMANAL")
    public RankingTypeModel rankingTypeModelWeek;

}
