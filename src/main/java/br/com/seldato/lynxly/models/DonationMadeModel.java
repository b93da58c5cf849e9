/*
 * Gson summary of donations: total amount, a count from patrocinadores, a count field and the
 * individual items.
 */
package br.com.seldato.lynxly.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DonationMadeModel {

    @SerializedName("total")
    public double total;

    @SerializedName("patrocinadores")
    public int num;

    @SerializedName("count")
    public int count;

    @SerializedName("itens")
    public List<ItemDonationMade> listItemDonationMades;

}
