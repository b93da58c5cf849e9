/*
 * Caches the four views of one chat row, looked up once when the holder is built, so an adapter
 * can set text and background on recycled rows without searching the layout again.
 */
package br.com.seldato.lynxly.components;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import br.com.seldato.lynxly.R;

public class ChatViewHolder extends RecyclerView.ViewHolder {
    public View background;
    public LynxTextView txtContent;
    public LynxTextView txtTitle;
    public LynxTextView txtTime;

    /**
     * Default constructor
     *
     * @param itemView Parent view
     */
    public ChatViewHolder(View itemView) {
        super(itemView);

        background = itemView.findViewById(R.id.view_background);
        txtTime = (LynxTextView) itemView.findViewById(R.id.txt_time);
        txtTitle = (LynxTextView) itemView.findViewById(R.id.txt_title);
        txtContent = (LynxTextView) itemView.findViewById(R.id.txt_content);
    }
}
