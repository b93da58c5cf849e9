/*
 * One donation entry from JSON: its id, a created value as an int, the Person from usuario, and
 * two amounts, total and valor.
 */
package br.com.seldato.lynxly.models;

import com.google.gson.annotations.SerializedName;

public class ItemDonationMade {

    @SerializedName("id")
    public int id;

    @SerializedName("created")
    public int created;

    @SerializedName("usuario")
    public Person person;

    @SerializedName("total")
    public double total;

    @SerializedName("valor")
    public double valor;

}
