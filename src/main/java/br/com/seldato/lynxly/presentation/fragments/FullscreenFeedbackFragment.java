/*
 * Shows a full-screen status panel over a stream. setType stores one of the public type codes, and
 * buildView lays out the matching screen: end-of-broadcast controls, connection-lost or error text
 * with a tear animation, a not-found message or a buffering spinner. From the end screen the user
 * can pick a cover image. It is cropped to 16:9, scaled, PNG-encoded to Base64 and sent through
 * FullscreenFeedbackAsyncTask with the current broadcast id. Like, share, replay and the feedback
 * button act through the hosting activity, which is cast to StreamActivity, BaseActivity or
 * BroadcastActivity depending on the action.
 */
package br.com.seldato.lynxly.presentation.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.models.ApplicationModel;
import br.com.seldato.lynxly.presentation.activities.BaseActivity;
import br.com.seldato.lynxly.presentation.activities.BroadcastActivity;
import br.com.seldato.lynxly.presentation.activities.StreamActivity;
import br.com.seldato.lynxly.presentation.activities.ViewerActivity;
import br.com.seldato.lynxly.service.FullscreenFeedbackAsyncTask;

import com.soundcloud.android.crop.Crop;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class FullscreenFeedbackFragment extends Fragment implements  View.OnClickListener {

    public ProgressBar progressBar;
    /**
     * Picking an image returns under PICK_COVER_REQUEST, which starts the crop; the cropped result
     * then returns under PICK_COVER_CROP.
     */
    private static final int PICK_COVER_CROP = 6;
    private static final int PICK_COVER_REQUEST = 7;

    /**
     * Type codes accepted by setType and switched on in buildView.
     */
    public static final int BROADCAST_FINISHED = 0;
    public static final int CONNECTION_LOST_BROADCAST_FINISHED = 1;
    public static final int TRYING_TO_RECONNECT = 2;
    public static final int BROADCAST_BUFFERING = 3;
    public static final int BROADCAST_NOT_FOUND = 4;
    public static final int BROADCAST_ERROR = 5;

    private static final String TAG = "FullScreenFeedback";


    private ImageView imgEditCapa;
    private TextView _textFeedback;
    private ImageView _imageFeedback;
    private ImageView imageView;
    private ProgressBar progressBarImg;

    private Button _btnFeedback;
    private String _newCover;

    private RelativeLayout relativeLayout, relativeLayoutEndStream,relativeLayoutThumb,relativeLayoutBtns;
    private RelativeLayout _blockerArea;
    /**
     * Until setType is called this is 0, so buildView treats the panel as BROADCAST_FINISHED.
     */
    private int _type;
    private LinearLayout linearLayoutBtnsOndemand, linearLayoutBtnsStream;

    // Cache views
    private ImageView btnShare;
    private ImageView btnReplay;
    private ImageView btnLike;

    View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_fullscreen_feedback, container, false);

        linearLayoutBtnsStream = (LinearLayout) view.findViewById(R.id.linear_layout_btns_stream);
        linearLayoutBtnsOndemand = (LinearLayout) view.findViewById(R.id.linear_layout_btns_ondemand);

        relativeLayoutThumb = (RelativeLayout) view.findViewById(R.id.relative_layout_thumb);
        relativeLayoutBtns = (RelativeLayout) view.findViewById(R.id.relative_layout_btns);

        view.findViewById(R.id.btn_like_feedback_ondemand).setOnClickListener(this);
        view.findViewById(R.id.btn_share_feedback_ondemand).setOnClickListener(this);

        btnShare = (ImageView) view.findViewById(R.id.btn_share_feedback);
        btnShare.setOnClickListener(this);

        btnLike = (ImageView) view.findViewById(R.id.btn_like_feedback);
        btnLike.setOnClickListener(this);

        btnReplay = (ImageView) view.findViewById(R.id.btn_replay_feedback);
        btnReplay.setOnClickListener(this);

        _blockerArea = (RelativeLayout) view.findViewById(R.id.blocker_area);
        _blockerArea.setOnClickListener(this);

        _imageFeedback = (ImageView) view.findViewById(R.id.feedback_image);
        _textFeedback = (TextView) view.findViewById(R.id.feedback_message);
        _btnFeedback = (Button) view.findViewById(R.id.feedback_btn);
        _btnFeedback.setOnClickListener(this);
        relativeLayout = (RelativeLayout) view.findViewById(R.id.relative_layout_circulo);
        relativeLayoutEndStream = (RelativeLayout) view.findViewById(R.id.relative_end_stream);
        imgEditCapa = (ImageView) view.findViewById(R.id.img_edit_capa);
        imgEditCapa.setOnClickListener(this);
        imageView = (ImageView) view.findViewById(R.id.edt_imageView);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar_feebback);
        progressBarImg = (ProgressBar) view.findViewById(R.id.progressBar_feebback_image);

        // setType may run before the view exists, when it only stores the type; this call applies
        // the stored type once the views are found.
        buildView();

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {

        Bitmap bitmap = null;
        Uri imageUri;
        super.onActivityResult(requestCode, resultCode, result);

        switch (requestCode) {
            case PICK_COVER_REQUEST:
                if (resultCode == Activity.RESULT_OK) {

                    Uri pickedImageUri;
                    // With no data in the result, a null source uri is passed on to Crop.
                    if (result == null || result.getData() == null) {
                        pickedImageUri = null;
                    } else {
                        pickedImageUri = result.getData();
                    }

                    // The crop output always goes to the same cache file, so each new crop
                    // overwrites the previous one.
                    Uri outputUri = Uri.fromFile(new File(getActivity().getCacheDir(), "cropped"));

                    // The crop is fixed at 16:9 and capped at 1920x1080, and its result comes back
                    // to this fragment under PICK_COVER_CROP.
                    Crop.of(pickedImageUri, outputUri).withAspect(16,9).withMaxSize(1920, 1080).start(getContext(), this,PICK_COVER_CROP);

                }
                break;

            case PICK_COVER_CROP:
                if (resultCode == Activity.RESULT_OK) {
                    // If the cropped file cannot be decoded, the toast is shown and bitmap stays
                    // null, so neither the image nor the upload is touched.
                    imageUri = Crop.getOutput(result);
                    try {
                        bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), imageUri);
                    } catch (Exception e) {
                        Application.showToast(R.string.load_image_error);
                        e.printStackTrace();
                    }
                    if (bitmap != null) {
                        // The output uri is identical on every crop, so the drawable is cleared
                        // first to make setImageURI load the new file instead of keeping the old
                        // image.
                        imgEditCapa.setImageDrawable(null);
                        imgEditCapa.setImageURI(imageUri);

                        // Sent to Api load cover
                        _newCover = getStringImage(bitmap);

                        // The task receives the broadcast id as a string first and the Base64
                        // image second.
                        FullscreenFeedbackAsyncTask runner = new FullscreenFeedbackAsyncTask(imageView, progressBarImg, true);
                        runner.execute(String.valueOf(ApplicationModel.getInstance().getCurrentBroadcast().id), _newCover);
                    }
                } else if (resultCode == Crop.RESULT_ERROR) {
                    Log.i(TAG, "Error: " + Crop.getError(result).getMessage());
                    Application.showToast(R.string.load_image_error);
                }
                break;


        }
    }

    /**
     * Always scales to 480x320 whatever the source shape, so a 1920x1080 crop (16:9) ends up 3:2.
     * PNG ignores the quality value of 70, and Base64.DEFAULT adds line breaks to the encoded
     * text.
     */
    public String getStringImage(Bitmap bmp) {
        Bitmap redimensionada = Bitmap.createScaledBitmap(bmp, 480, 320, true);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        redimensionada.compress(Bitmap.CompressFormat.PNG, 70, baos);
        byte[] imageBytes = baos.toByteArray();
        String encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);
        return encodedImage;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.img_edit_capa:

                // Opens the image picker; its result arrives in onActivityResult as
                // PICK_COVER_REQUEST.
                Crop.pickImage(getContext(), this, PICK_COVER_REQUEST);
                break;

            case R.id.feedback_btn:

                // The flag is set to false before onBackPressed, so it is already false when the
                // back handling runs.
                if(getActivity() instanceof BroadcastActivity){
                    BroadcastActivity activity = (BroadcastActivity) getActivity();
                    activity._broadcasting = false;
                }
                getActivity().onBackPressed();
                break;

            case R.id.btn_like_feedback_ondemand:

            // Both like buttons share this branch, which requires the host to be a StreamActivity
            // because LikeTask is an inner class built on that activity instance.
            case R.id.btn_like_feedback:
                ((StreamActivity)getActivity()).new LikeTask(ApplicationModel.getInstance().getCurrentBroadcast()).execute();
                break;

            case R.id.btn_share_feedback_ondemand:
            // Both share buttons build one message: the on-demand share text, the two web path
            // strings and the current broadcast id string, concatenated without separators.
            case R.id.btn_share_feedback:
                ((BaseActivity)getActivity()).share(getString(R.string.on_demand_share_msg) +getString(R.string.web_path)+ getString(R.string.web_path_broadcast)+ApplicationModel.getInstance().getCurrentBroadcast().getIdString());
                break;

            case R.id.btn_replay_feedback:
                // The viewer is started without extras, so it must find what to play elsewhere,
                // such as the current broadcast.
                Intent intent = new    Intent(getActivity(),ViewerActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * The blocker area is registered with this fragment as its click listener but matches no case
     * in onClick, so taps on it do nothing here.
     */
    public RelativeLayout getBlockerArea() {
        return _blockerArea;
    }

    private void buildView() {
        // Runs on every buildView call, even before the views exist.
        if(StreamActivity._handler !=null){
            // Drops pending messages of type 0 from the stream handler
            StreamActivity._handler.removeMessages(0);
        }
        // _blockerArea is null before onCreateView, so an early setType skips the layout work.
        if (_blockerArea != null) {
            // The feedback button and spinner are hidden first, so each case only turns on what it
            // needs.
            _btnFeedback.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            switch (_type) {
                case BROADCAST_FINISHED:

                    // The end screen is shown only when StreamActivity.changeLayout is false and
                    // the host, cast to StreamActivity, reports _isCompleted; otherwise this type
                    // changes nothing else.
                    if(!StreamActivity.changeLayout && ((StreamActivity)view.getContext())._isCompleted) {
                        relativeLayout.setVisibility(View.GONE);
                        relativeLayoutEndStream.setVisibility(View.VISIBLE);
                        _btnFeedback.setVisibility(View.VISIBLE);

                        // A live broadcast not being watched live gets the stream buttons with the
                        // thumbnail. In every other case the thumbnail is hidden, the on-demand
                        // buttons are shown and the button block is pushed down.
                        if(!ApplicationModel.getInstance().getCurrentBroadcast().ondemand && !StreamActivity.watchingLive){
                            linearLayoutBtnsStream.setVisibility(View.VISIBLE);
                            linearLayoutBtnsOndemand.setVisibility(View.GONE);
                        }else {

                            relativeLayoutThumb.setVisibility(View.GONE);

                            linearLayoutBtnsStream.setVisibility(View.GONE);
                            linearLayoutBtnsOndemand.setVisibility(View.VISIBLE);

                            RelativeLayout.LayoutParams layoutParams =
                                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                            RelativeLayout.LayoutParams.WRAP_CONTENT);

                            // The 150 top margin is in raw pixels, so the gap looks different on
                            // screens of different density.
                            layoutParams.setMargins(0, 150, 0, 0);

                            relativeLayoutBtns.setLayoutParams(layoutParams);
                        }
                    }
                    break;

                // These three types share the red circle and tear animation and differ only in
                // their text.
                case BROADCAST_ERROR:

                case TRYING_TO_RECONNECT:

                case CONNECTION_LOST_BROADCAST_FINISHED:
                    relativeLayout.setVisibility(View.VISIBLE);
                    relativeLayout.setBackgroundResource(R.drawable.circulo_red);
                    _imageFeedback.setBackgroundResource(R.drawable.tear_animation);
                    // The cast works only because tear_animation is used as an AnimationDrawable
                    // background.
                    AnimationDrawable tearAnimation = (AnimationDrawable) _imageFeedback.getBackground();
                    tearAnimation.start();
                    String msgLost;
                    msgLost = Application.getContext().getString(R.string.connection_lost);
                    // TRYING_TO_RECONNECT gives the connection-lost text, a newline, a space and
                    // the reconnect text. CONNECTION_LOST_BROADCAST_FINISHED appends the finished
                    // text the same way. BROADCAST_ERROR replaces the whole text with the generic
                    // error string.
                    if (_type==TRYING_TO_RECONNECT) {
                        msgLost += "\n "+ Application.getContext().getString(R.string.trying_to_reconnect);
                    }else if(_type==CONNECTION_LOST_BROADCAST_FINISHED){
                        msgLost +=  "\n "+ Application.getContext().getString(R.string.broadcast_finished);
                    }else{
                        msgLost= Application.getContext().getString(R.string.error);
                    }
                    _textFeedback.setText(msgLost);
                    break;

                case BROADCAST_NOT_FOUND:
                    relativeLayout.setVisibility(View.VISIBLE);
                    _imageFeedback.setBackgroundResource(R.drawable.lynx_silhouette);
                    _textFeedback.setText(R.string.broadcast_not_found);
                    relativeLayout.setBackgroundResource(R.drawable.circulo_red);
                    break;

                case BROADCAST_BUFFERING:
                    // Buffering hides the circle panel and shows only the progress bar.
                    relativeLayout.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    public void setType(int type) {
        // Setting the type rebuilds the panel at once if the view exists.
        _type = type;
        buildView();
    }


}
