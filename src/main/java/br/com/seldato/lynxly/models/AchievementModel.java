/*
 * Achievement record mapped from JSON by Gson, sortable by its achievement_date string through
 * compareTo.
 */
package br.com.seldato.lynxly.models;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class AchievementModel implements Comparable<AchievementModel>, Serializable {

    @SerializedName("id")
    public long id;

    @SerializedName("slug")
    public String slug;

    @SerializedName("titulo")
    public String title;

    @SerializedName("descricao")
    public String desc;

    @SerializedName("status")
    public boolean status;

    @SerializedName("img")
    public String img;

    @SerializedName("ico")
    public String ico;

    @SerializedName("congratulation")
    public String congratulation;

    @SerializedName("achievement_date")
    public String date;

    /**
     * Scratch Date that compareTo recomputes on both compared objects at each call.
     */
    public Date dataComparator;

    @Override
    public int compareTo(AchievementModel another) {
        Log.i("testa", another.slug);
        // A missing date becomes a fixed instant 500 ms after the epoch, so the final compareTo
        // always has a Date on each side.
        if (date == null){
            dataComparator = new Date(Long.valueOf(500));
        }

        if (another.date == null){
            another.dataComparator = new Date(Long.valueOf(500));
        }

        if (date != null){
            // Reads digits at fixed positions: for 2017-03-15 it takes 17, 03 and 15; text shorter
            // than ten characters or not numeric there throws.
            int ano = Integer.valueOf(date.substring(2, 4));
            int mes = Integer.valueOf(date.substring(5, 7));
            int dia = Integer.valueOf(date.substring(8, 10));
            dataComparator = new Date(ano,mes,dia);
        }

        if (another.date != null){
            int ano = Integer.valueOf(another.date.substring(2, 4));
            int mes = Integer.valueOf(another.date.substring(5, 7));
            int dia = Integer.valueOf(another.date.substring(8, 10));
            another.dataComparator = new Date(ano,mes,dia);
        }

       // Both sides went through the same conversion, so the result orders by the two-digit year,
       // then month, then day.
       return dataComparator.compareTo(another.dataComparator);
    }

}
