/*
 * Shows one broadcast as a card that can be tapped anywhere. A tap makes it the current broadcast
 * through ApplicationModel. setBroadcast only stores the model, and fillInfo runs only from
 * onCreateView. So the broadcast must be set before the view is created, and a later setBroadcast
 * does not refresh the card.
 */
package br.com.seldato.lynxly.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.models.ApplicationModel;
import br.com.seldato.lynxly.models.BroadcastModel;

import com.squareup.picasso.Picasso;

public class HighlightFragment extends Fragment implements View.OnClickListener{
    private BroadcastModel _broadcast;
    private View _view;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _view=  inflater.inflate(R.layout.fragment_highlight, container, false);
        _view.setOnClickListener(this);
        fillInfo();
        return _view;
    }

    @Override
    public void onClick(View v) {
        // The stored broadcast is passed as it is, even if null, with null as the second argument.
        ApplicationModel.getInstance().setCurrentBroadcast(_broadcast, null);
    }

    private void fillInfo(){
        // Both must be set. Otherwise the layout keeps whatever its XML defines.
        if(_broadcast != null && _view != null) {
            // Preenche as informações
            ((TextView) _view.findViewById(R.id.txt_title)).setText(_broadcast.getTitle());
            // A broadcast with no category gets an empty category label rather than an old value.
            if(_broadcast.getCategory() != null)
                ((TextView) _view.findViewById(R.id.txt_category)).setText(_broadcast.getCategory().getTitle());
            else
                ((TextView) _view.findViewById(R.id.txt_category)).setText("");
            ((TextView) _view.findViewById(R.id.txt_name)).setText(_broadcast.getBroadcaster().getName());
            ((TextView) _view.findViewById(R.id.txt_location)).setText(_broadcast.getLocation());
            ((TextView) _view.findViewById(R.id.txt_online_users)).setText(String.valueOf(_broadcast.getViewsCount()));
            //set image
            if (!_broadcast.getThumbnailURL().equals("")) {
                Picasso.with(Application.getContext()).load(_broadcast.getThumbnailURL()).into((ImageView) _view.findViewById(R.id.img_broadcast_cover));
            } else {
                Picasso.with(Application.getContext()).load(R.drawable.img_placeholder_thumbnail).into((ImageView) _view.findViewById(R.id.img_broadcast_cover));
            }
        }
    }

    public void setBroadcast(BroadcastModel broadcast){
        this._broadcast = broadcast;
    }
}
