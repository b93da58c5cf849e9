/*
 * Fills a full-screen overlay with an image, a message and an optional button, chosen by an
 * integer status code. setType stores the code and calls buildView. onCreateView also calls
 * buildView, so a code set before the view exists is applied once it is inflated, and a code set
 * afterward updates the screen right away. The button hands control to the activity's back
 * handling.
 */
package br.com.seldato.lynxly.fragments;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.components.LynxTextView;

/**
 * Shows a fullscreen feedback screen for the broadcast status
 */
public class FullscreenFeedbackFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "FullScreenFeedback";
    private ImageView _imageFeedback;
    private LynxTextView _textFeedback;
    private Button _btnFeedback;
    private RelativeLayout _blockerArea;
    /**
     * Defaults to 0, which is BROADCAST_BUFFERING, when setType is never called.
     */
    private int _type;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_fullscreen_feedback, container, false);

        _blockerArea = (RelativeLayout) view.findViewById(R.id.blocker_area);
        // With a listener set, the blocker area is clickable and takes the taps that land on it.
        // The switch has no case for its id, so those taps do nothing else.
        _blockerArea.setOnClickListener(this);

        _imageFeedback = (ImageView) view.findViewById(R.id.feedback_image);
        _textFeedback = (LynxTextView) view.findViewById(R.id.feedback_message);

        _btnFeedback = (Button) view.findViewById(R.id.feedback_btn);
        _btnFeedback.setOnClickListener(this);

        buildView();

        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.feedback_btn:
                getActivity().onBackPressed();
                break;
        }
    }

    // BROADCAST STATUS TYPE
    public static final int BROADCAST_BUFFERING = 0;
    /**
     * Codes 1, 2 and 5 share the tear animation, 3 and 4 share the silhouette image, and 0 shows
     * the loading animation.
     */
    public static final int CONNECTION_LOST_BROADCAST_FINISHED = 1;
    public static final int TRYING_TO_RECONNECT = 2;
    public static final int BROADCAST_FINISHED = 3;
    public static final int BROADCAST_NOT_FOUND = 4;
    public static final int BROADCAST_ERROR = 5;


    private void buildView() {
        // A non-null blocker area means the views exist. Before that, setType only stores the
        // code.
        if(_blockerArea != null) {

            // hide feedback button
            _btnFeedback.setVisibility(View.GONE);

            // The button is hidden first on every rebuild, so each case only has to show it when
            // needed and a button from an earlier type never stays on screen.
            switch (_type) {
                case BROADCAST_BUFFERING:
                    _imageFeedback.setBackgroundResource(R.drawable.loading_animation);
                    // The cast expects loading_animation to be an AnimationDrawable. start()
                    // begins the animation on the image's background.
                    AnimationDrawable loadAnimation = (AnimationDrawable) _imageFeedback.getBackground();
                    loadAnimation.start();

                    _textFeedback.setText(R.string.loading);

                    break;

                case TRYING_TO_RECONNECT:
                case CONNECTION_LOST_BROADCAST_FINISHED:
                case BROADCAST_ERROR:
                    _imageFeedback.setBackgroundResource(R.drawable.tear_animation);
                    AnimationDrawable tearAnimation = (AnimationDrawable) _imageFeedback.getBackground();
                    tearAnimation.start();

                    String msgLost = Application.getContext().getString(R.string.connection_lost);

                    // TRYING_TO_RECONNECT gives connection_lost, a newline and
                    // trying_to_reconnect, with no button. CONNECTION_LOST_BROADCAST_FINISHED
                    // appends broadcast_finished and shows the button. BROADCAST_ERROR replaces
                    // the whole text with error and shows the button.
                    if (_type == TRYING_TO_RECONNECT) {
                        msgLost += "\n " + Application.getContext().getString(R.string.trying_to_reconnect);
                    } else if (_type == CONNECTION_LOST_BROADCAST_FINISHED) {
                        msgLost += "\n " + Application.getContext().getString(R.string.broadcast_finished);
                        _btnFeedback.setVisibility(View.VISIBLE);
                    }else{
                        msgLost = Application.getContext().getString(R.string.error);
                        _btnFeedback.setVisibility(View.VISIBLE);
                    }

                    _textFeedback.setText(msgLost);

                    break;

                case BROADCAST_FINISHED:
                case BROADCAST_NOT_FOUND:
                    // This image is set without being started as an animation. Both ending states
                    // show the button.
                    _imageFeedback.setBackgroundResource(R.drawable.lynx_silhouette);
                    if(_type == BROADCAST_FINISHED){
                        _textFeedback.setText(R.string.broadcast_finished);
                    }else {
                        _textFeedback.setText(R.string.broadcast_not_found);
                    }
                    _btnFeedback.setVisibility(View.VISIBLE);

                    break;

                // An unknown code keeps the previous image and text. Only the button is hidden.
                default:
                    break;
            }
        }
    }

    public void setType(int type) {
        this._type = type;
        buildView();
    }
}
