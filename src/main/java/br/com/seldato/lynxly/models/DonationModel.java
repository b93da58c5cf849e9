/*
 * Gson record of balance and available amount, with two DonationMadeModel summaries from the
 * realizadas and recebidas keys.
 */
package br.com.seldato.lynxly.models;

import com.google.gson.annotations.SerializedName;

public class DonationModel {

    @SerializedName("saldo")
    public double balance;

    @SerializedName("disponivel")
    public double available;

    @SerializedName("realizadas")
    public DonationMadeModel donationMadeModel;

    @SerializedName("recebidas")
    public DonationMadeModel donationReceived;

}
