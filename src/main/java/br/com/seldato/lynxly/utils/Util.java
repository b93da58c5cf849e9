/*
 * Static helpers: timestamps as strings, time and date formatting, Gson parsing of Person lists,
 * and theme-aware coloring. colorView and changeStyleCardView read the same LAST_TEMA preference
 * (default true, meaning dark); imageChangeFolling keeps its state in the view's selected flag.
 */
package br.com.seldato.lynxly.utils;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.models.Person;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Util {

    public static String createTimestamp() {
        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * Reads the string as epoch milliseconds and formats it as 12-hour "hh:mm", so 13:05 local
     * time gives "01:05"; null, the text "null", empty or non-numeric input returns null.
     */
    public static String formatTime(String time) {
        if (time == null || time.equals("null") || time.isEmpty()) return null;
        String date = null;
        try {
            Calendar cal = Calendar.getInstance(Locale.getDefault());
            long value = Long.valueOf(time);
            cal.setTimeInMillis(value);
            date = DateFormat.format("hh:mm", cal).toString();
        } catch (NumberFormatException e) {
            // not a numeric timestamp: returns null
        }
        return date;
    }

    /**
     * Expects epoch seconds, unlike formatTime: "1000" becomes 1000000 ms. Non-numeric input
     * throws NumberFormatException.
     */
    public static String formatDate(String stamp) {
        long millis = Long.parseLong(stamp) * 1000;
        Date date = new Date(millis);
        java.text.DateFormat df = java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT, Locale.getDefault());
        return df.format(date);
    }

    /**
     * Returns null for a JSON-null object; a missing tag also ends in null, since getAsJsonArray
     * returns null and Gson maps null input to null.
     */
    public static List<Person> formatPerson(String tag, JsonObject object) {
        List<Person> personList = null;
        if (!object.isJsonNull()) {
            Gson gson = new Gson();
            // The anonymous subclass keeps the generic List<Person> type so Gson builds Person
            // elements.
            Type listType = new TypeToken<List<Person>>() {
            }.getType();
            personList = gson.fromJson(object.getAsJsonArray(tag), listType);
        }
        return personList;
    }

    public static void colorView(View v, boolean isPrivate) {
        ColorDrawable draw = null;
        boolean theme = Application.getInstance().sp.getBoolean(Application.LAST_TEMA, true);

        // Dark theme paints black whatever isPrivate is; only the light theme tells private views
        // (light grey) from others (white).
        if(theme){
            draw = new ColorDrawable(Color.BLACK);
        } else {
            if (isPrivate) {
                draw = new ColorDrawable(Color.parseColor("#eeeeee"));
            } else {
                draw = new ColorDrawable(Color.WHITE);
            }
        }
        v.setBackground(draw);
    }

    public static void changeStyleCardView(CardView cardView) {
        boolean theme = Application.getInstance().sp.getBoolean(Application.LAST_TEMA, true);
        if (theme) {
            cardView.getContext().setTheme(R.style.CardViewDark);
            cardView.setCardBackgroundColor(ContextCompat.getColor(cardView.getContext(), R.color.black));
        } else {
            cardView.getContext().setTheme(R.style.CardViewLight);
            cardView.setCardBackgroundColor(Color.WHITE);
        }
    }

    // toggles the follow icon and its selected state
    public static void imageChangeFolling(ImageView icon) {

        if (icon.isSelected()) {
            icon.setImageResource(R.drawable.ic_paw_black);
            icon.setSelected(false);
        } else {
            icon.setImageResource(R.drawable.ic_paw_green);
            icon.setSelected(true);
        }
    }

}
