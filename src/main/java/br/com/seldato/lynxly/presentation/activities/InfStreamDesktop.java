/*
 * Creates a desktop stream broadcast and lets the user set its cover and share its connection
 * details. createBroadcast sends the name plus hashtag text, a save flag and the interest ids from
 * InterestActivity to CreateBroadcastAsyncTask, passing this activity as the delegate;
 * processFinish then stores the returned BroadcastModel and shows its RTMP URL and stream name. A
 * cover goes through two activity results: a gallery pick (request 7) starts a 16:9 crop (request
 * 6), and the crop becomes a Base64 PNG. The cover is uploaded with the broadcast id, either at
 * once or from processFinish if it was picked before the broadcast existed.
 */
package br.com.seldato.lynxly.presentation.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.interfaces.AsyncTaskDelegate;
import br.com.seldato.lynxly.models.BroadcastModel;
import br.com.seldato.lynxly.service.CreateBroadcastAsyncTask;
import br.com.seldato.lynxly.service.FullscreenFeedbackAsyncTask;

import com.soundcloud.android.crop.Crop;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class InfStreamDesktop extends NavigationActivity implements AsyncTaskDelegate, View.OnClickListener {

    /**
     * Intent extra key whose value is prefilled into the hashtag field; InterestActivity fills it
     * with its "#name " title string.
     */
    public static final String TITLE_INTEREST_DESKTOP = "titleStreamDesktop";
    /**
     * Request codes matched in onActivityResult: 7 for the gallery pick and 6 for the crop that
     * follows it.
     */
    private static final int PICK_COVER_CROP = 6;
    private static final int PICK_COVER_REQUEST = 7;

    private ImageView imageView;
    private ImageView imageViewCrop;
    /**
     * Base64 PNG of the last successful crop; null until then, and kept so processFinish can
     * upload it once a broadcast id exists.
     */
    private String _newCover;
    private ImageView imageViewSave;
    private ProgressBar progressBarCreateBroadcast;
    private ProgressBar progressBarImg;
    private EditText editStreamHastag;
    private EditText editStreamName;
    private String _broadcastName = "";
    /**
     * Null until processFinish receives a non-null result; its id is sent with each cover upload
     * and its fields fill the share message.
     */
    private BroadcastModel broadcastModel;
    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        title = getIntent().getStringExtra(TITLE_INTEREST_DESKTOP);

        initLayout();
    }

    @Override
    protected void initLayout() {
        super.initLayout();

        getLayoutInflater().inflate(R.layout.activity_inf_stream_desktop, _containerLayout, true);

        imageViewCrop = (ImageView) findViewById(R.id.img_edit_capa);
        imageViewCrop.setOnClickListener(this);

        imageView = (ImageView) findViewById(R.id.edt_imageView);

        imageViewSave = (ImageView) findViewById(R.id.img_save);
        imageViewSave.setOnClickListener(this);
        // Selected means the stream is to be saved; it starts selected, so createBroadcast sends
        // "1" unless the user toggles it off.
        imageViewSave.setSelected(true);

        progressBarImg = (ProgressBar) findViewById(R.id.progressBar_feebback_image);

        progressBarCreateBroadcast =(ProgressBar)findViewById(R.id.load_icon_inf_stream_desktop);

        progressBarCreateBroadcast.setVisibility(View.GONE);

        findViewById(R.id.btn_create_broadcast_desktop).setOnClickListener(this);
        findViewById(R.id.btn_share_broadcast).setOnClickListener(this);
        // The panel with the stream URL and name stays hidden until processFinish gets a
        // broadcast.
        findViewById(R.id.linear_layout_inf_stream_desktop).setVisibility(View.GONE);

        editStreamName = (EditText) findViewById(R.id.edt_stream_name);
        editStreamName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                _broadcastName = s.toString();
            }
        });

        editStreamHastag = (EditText) findViewById(R.id.edt_stream_hastag);
        editStreamHastag.setText(title);
    }

    private void createBroadcast() {
        _broadcastName = editStreamName.getText().toString();
        // An empty name falls back to the logged-in user's username.
        if (_broadcastName.length() <= 0) {
            _broadcastName = Application.getInstance().getLoggedUser().getPerson().username;
        }

        // Name and hashtag text are joined with no separator; e.g. "Live" and "#music " give
        // "Live#music ". The third parameter is InterestActivity's static comma-terminated id
        // list, so it must have been set there first.
        new CreateBroadcastAsyncTask(this).execute(_broadcastName + editStreamHastag.getText().toString(),
                String.valueOf(imageViewSave.isSelected() ? "1" : "0"),
                InterestActivity.idsInterest);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // On a failed decode, a toast is shown and the previous cover stays. Before a broadcast
            // exists, the new cover is kept in _newCover and processFinish uploads it.
            case PICK_COVER_CROP:
                if (resultCode == RESULT_OK) {
                    // Reads back the destination URI set when the crop was started.
                    Uri imageUri = Crop.getOutput(data);
                    Bitmap bitmap = null;
                    try {
                        bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                    } catch (Exception e) {
                        Application.showToast(R.string.load_image_error);
                        e.printStackTrace();
                    }
                    if (bitmap != null) {
                        // ImageView skips reloading when setImageURI gets the URI it already
                        // holds, and every crop writes to the same cache file; clearing the
                        // drawable first resets that URI so the new crop shows.
                        imageViewCrop.setImageDrawable(null);
                        imageViewCrop.setImageURI(imageUri);

                        _newCover = getStringImage(bitmap);

                        if (broadcastModel != null) {

                            // The broadcast already exists, so the upload goes now; otherwise
                            // processFinish sends _newCover later.
                            new FullscreenFeedbackAsyncTask(imageView, progressBarImg, false).execute(String.valueOf(broadcastModel.id), _newCover);

                        }

                    }
                } else if (resultCode == Crop.RESULT_ERROR) {
                    Application.showToast(R.string.load_image_error);
                }
                break;
            case PICK_COVER_REQUEST:
                if (resultCode == RESULT_OK) {
                    Uri uriImage = null;
                    if (data != null && data.getData() != null) {
                        uriImage = data.getData();
                    }
                    // Each crop overwrites the same "cropped" file in the cache directory.
                    Uri destination = Uri.fromFile(new File(getCacheDir(), "cropped"));
                    // Limits the crop to a 16:9 aspect and at most 1920x1080; the result returns
                    // as PICK_COVER_CROP.
                    Crop.of(uriImage, destination).withAspect(16, 9).withMaxSize(1920, 1080).start(InfStreamDesktop.this, PICK_COVER_CROP);
                }
                break;
        }

    }

    @Override
    public void onClick(View view) {

        String msg;
        // The click animation plays for every view routed here, before the switch.
        view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.click_image_button));
        switch (view.getId()) {

            case R.id.img_save:

                // The icon and selected state flip together; createBroadcast reads only the
                // selected state.
                if (imageViewSave.isSelected()) {
                    imageViewSave.setImageResource(R.drawable.ic_save_white);
                    imageViewSave.setSelected(false);
                    msg = getString(R.string.no_save_stream);
                } else {
                    imageViewSave.setImageResource(R.drawable.ic_save_green);
                    imageViewSave.setSelected(true);
                    msg = getString(R.string.save_stream);
                }
                Application.showToast(msg);
                break;
            case R.id.img_edit_capa:
                Crop.pickImage(this, PICK_COVER_REQUEST);
                break;
            case R.id.btn_create_broadcast_desktop:
                // processFinish hides the progress bar again.
                progressBarCreateBroadcast.setVisibility(View.VISIBLE);
                createBroadcast();
                break;
            case R.id.btn_share_broadcast:
                try {
                    // Before processFinish stores a broadcast, broadcastModel is null, so this
                    // line throws and the catch shows the sharing error toast.
                    String mgs = "Lynx.Ly! \n Stream URL: rtmp://" + broadcastModel.url + " \n Stream name: " + broadcastModel.streamName;
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, mgs);
                    sendIntent.setType("text/plain");
                    // Request code 100 matches no case in onActivityResult, so the chooser's
                    // result is ignored.
                    startActivityForResult(Intent.createChooser(sendIntent, this.getResources().getText(R.string.send_to)), 100);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, R.string.error_sharing, Toast.LENGTH_LONG).show();
                }
                break;
        }

    }

    // FUNÇÃO PARA CONVERTER IMAGEM PRA STRING //
    @Override
    public String getStringImage(Bitmap bmp) {

        // Resizes to exactly 480x320 without keeping aspect, so a 16:9 crop such as 1920x1080
        // becomes 3:2.
        bmp = Bitmap.createScaledBitmap(bmp, 480, 320, true);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // PNG is lossless, so Android ignores the quality value 70.
        bmp.compress(Bitmap.CompressFormat.PNG, 70, baos);
        byte[] imageBytes = baos.toByteArray();
        // Base64.DEFAULT inserts line breaks into the output.
        String encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);

        return encodedImage;
    }

    @Override
    public void processFinish(Object object) {

        // Hidden for any result; a null result leaves the panel hidden and broadcastModel
        // unchanged.
        progressBarCreateBroadcast.setVisibility(View.GONE);

        if (object != null) {
            broadcastModel = (BroadcastModel) object;
            findViewById(R.id.linear_layout_inf_stream_desktop).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id._stream_url)).setText("rtmp://" + broadcastModel.url);

            ((TextView) findViewById(R.id.stream_name)).setText(broadcastModel.streamName);

            // Uploads a cover that was cropped before the broadcast existed.
            if (_newCover != null) {
                new FullscreenFeedbackAsyncTask(imageView, progressBarImg, false).execute(String.valueOf(broadcastModel.id), _newCover);
            }
        }
    }
}
