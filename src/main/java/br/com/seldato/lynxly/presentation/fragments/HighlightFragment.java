/*
 * Shows a highlight card for one broadcast. setBroadcast only stores it, and fillInfo fills the
 * avatar, name, location, count and cover when the view is created. Tapping the card makes this
 * broadcast the current one in ApplicationModel. Because setBroadcast does not refresh the view,
 * it has to be called before onCreateView for the card to show anything.
 */
package br.com.seldato.lynxly.presentation.fragments;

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

public class HighlightFragment extends Fragment implements View.OnClickListener {

    private View _view;
    private BroadcastModel _broadcast;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _view = inflater.inflate(R.layout.fragment_highlight, container, false);
        _view.setOnClickListener(this);

        fillInfo();

        return _view;
    }

    @Override
    public void onClick(View v) {
        // The whole card view is the click target; the broadcast is passed with null as the second
        // argument.
        ApplicationModel.getInstance().setCurrentBroadcast(_broadcast, null);
    }

    private void fillInfo() {
        // Without both a broadcast and a view there is nothing to fill, so the card keeps its
        // layout defaults.
        if (_broadcast == null || _view == null) {
            return;
        }

        ImageView imgUserAvatar = (ImageView) _view.findViewById(R.id.img_person_avatar);
        Application.getInstance().configImageProfile(imgUserAvatar, _broadcast.user.avatarUrl);

        TextView userName = (TextView) _view.findViewById(R.id.txt_name);
        userName.setText(_broadcast.name);

        TextView locationText = (TextView) _view.findViewById(R.id.txt_location);
        locationText.setText(_broadcast.location);

        TextView onlineUsers = (TextView) _view.findViewById(R.id.txt_online_users);
        // The online-users field shows the like count, converted to text.
        onlineUsers.setText(String.valueOf(_broadcast.countLike));

        // The stream thumbnail is loaded only for a broadcast that is not on demand and has a
        // non-empty thumbnail; all others get the placeholder image.
        if (!_broadcast.ondemand && _broadcast.streamThumb != null && !_broadcast.streamThumb.equals("")) {
            Picasso.with(Application.getContext()).load(_broadcast.streamThumb).into((ImageView) _view.findViewById(R.id.img_broadcast_cover));
        } else {
            Picasso.with(Application.getContext()).load(R.drawable.img_placeholder_thumbnail).into((ImageView) _view.findViewById(R.id.img_broadcast_cover));
        }
    }

    public void setBroadcast(BroadcastModel broadcast) {
        _broadcast = broadcast;
    }
}
