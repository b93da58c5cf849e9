/*
 * Shows a chat history in a RecyclerView, with each message being a map read through the key
 * constants below. addMessages replaces the whole history and redraws it. Each bind picks one of
 * three layouts, depending on whether the text is empty and whether the sender is the logged user.
 * showViews then colours the bubble green for the user's own messages and white for everyone
 * else's.
 */
package br.com.seldato.lynxly.presentation.adapters;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.utils.Util;

import java.util.ArrayList;
import java.util.HashMap;

public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.ChatViewHolder> {

    /**
     * Keys read from each message map. The values under "text" and "usuario_id" must be present,
     * and the id must be a String for the casts in onBindViewHolder.
     */
    public static final String TIMESTAMP = "timestamp";
    public static final String PERSON_NAME = "user";
    public static final String CONTENT = "text";
    public static final String PERSON_ID = "usuario_id";

    private static final String TAG = "ChatAdapter";
    /**
     * Overwritten on each bind, so it only reflects the row bound most recently.
     */
    public boolean checkContent;
    private ArrayList<HashMap<String, Object>> _history = new ArrayList<>();
    private ArrayList<HashMap<String, Object>> _displayedHistory = new ArrayList<>();

    @Override
    public ChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_chat_list, parent, false);
        return new ChatViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ChatViewHolder holder, int position) {
        HashMap<String, Object> msg = _displayedHistory.get(position);

        // Empty text from another person is shown as "<name> entered". Empty text from the current
        // user (its own join notice) shows no bubble.
        if (msg.get(ChatAdapter.CONTENT).equals("") && !String.valueOf(Application.getInstance().getLoggedUser().getPerson().id).equals(msg.get(ChatAdapter.PERSON_ID))) {

            String strEntered = Application.getContext().getString(R.string.entered);

            checkContent = false;

            holder.txtTitle.setText(msg.get(ChatAdapter.PERSON_NAME) + " " + strEntered);
            holder.txtContent.setVisibility(View.GONE);
            // INVISIBLE rather than GONE keeps the time's space in the layout.
            holder.txtTime.setVisibility(View.INVISIBLE);
            holder.imageViewPlay.setVisibility(View.GONE);
            showViews(holder, (String) msg.get(ChatAdapter.PERSON_ID));

        } else if (!msg.get(ChatAdapter.CONTENT).equals("")) {

            checkContent = true;
            holder.txtTitle.setText(String.valueOf(msg.get(ChatAdapter.PERSON_NAME)));
            holder.txtContent.setText(String.valueOf(msg.get(ChatAdapter.CONTENT)));

            // The timestamp goes through String.valueOf first, so a missing one becomes "null"
            // before it is formatted.
            String time = Util.formatTime(String.valueOf(msg.get(ChatAdapter.TIMESTAMP)));
            if (time != null) {
                holder.txtTime.setText(time);
                holder.txtTime.setVisibility(View.VISIBLE);
                holder.imageViewPlay.setVisibility(View.VISIBLE);
            }

            holder.txtContent.setVisibility(View.VISIBLE);
            showViews(holder, (String) msg.get(ChatAdapter.PERSON_ID));
        } else {
            // The user's own join notice hides the bubble completely; showViews makes the bubble
            // visible again when the holder is reused for another message.
            holder.background.setVisibility(View.GONE);
        }
    }

    /**
     * Sender ids are compared as strings, with the logged person's id converted by String.valueOf.
     */
    private void showViews(ChatViewHolder holder, String idUser) {

        Drawable drawable = Application.getContext().getResources().getDrawable(R.drawable.rounded_chat_white_bg);

        if(String.valueOf(Application.getInstance().getLoggedUser().getPerson().id).equals(idUser)) {
            drawable = Application.getContext().getResources().getDrawable(R.drawable.rounded_chat_green_bg);
        }

        holder.background.setBackground(drawable);
        holder.background.setVisibility(View.VISIBLE);
    }

    @Override
    public int getItemCount() {

        return _displayedHistory.size();
    }

    public void addMessages(ArrayList<HashMap<String, Object>> messages) {

        _history = messages;
        // Both fields point to the same list passed in, so later changes to that list appear after
        // the next notify.
        _displayedHistory = messages;
        notifyDataSetChanged();
    }

    public static class ChatViewHolder extends RecyclerView.ViewHolder {

        public TextView txtTitle, txtContent, txtTime ;
        public ImageView imageViewPlay;
        public View background;

        public ChatViewHolder(View itemView) {

            super(itemView);
            imageViewPlay = (ImageView)itemView.findViewById(R.id.image_play);
            background = itemView.findViewById(R.id.view_background);
            txtTime = (TextView)itemView.findViewById(R.id.txt_time);
            txtTitle = (TextView)itemView.findViewById(R.id.txt_title);
            txtContent = (TextView)itemView.findViewById(R.id.txt_content);
        }
    }

}
