/*
 * Shows the setup screen for a live broadcast. It inflates its layout into a FrameLayout it owns,
 * loads tag suggestions from the service and looks up the current city from the last known
 * location through a Google API client. The start button works in two phases. On the first press,
 * with no broadcast, CreateBroadcastTask creates one, and its result goes through setBroadcast,
 * which notifies the listener and switches the screen to its "start now" state. On the next press
 * readyToStart hands control to the listener's onBroadcastReady. The save, private and filter
 * choices live in the selected state of image views, and the create task reads them when it builds
 * the request.
 */
package br.com.seldato.lynxly.presentation.fragments;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.interfaces.BroadcastActionsListener;
import br.com.seldato.lynxly.models.ApplicationModel;
import br.com.seldato.lynxly.models.BroadcastModel;
import br.com.seldato.lynxly.models.TagModel;
import br.com.seldato.lynxly.presentation.activities.BroadcastActivity;
import br.com.seldato.lynxly.presentation.activities.InterestActivity;
import br.com.seldato.lynxly.presentation.activities.StreamActivity;
import br.com.seldato.lynxly.presentation.adapters.PersonAdapter;
import br.com.seldato.lynxly.presentation.dialogs.SelectPeopleDialog;
import br.com.seldato.lynxly.utils.Dispositivo;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Response;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

public class SetupBroadcastFragment extends Fragment implements View.OnClickListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        CompoundButton.OnCheckedChangeListener {

    private static final String TAG = "SetupBroadcast";
    /**
     * Receives onBroadcastCreated and onBroadcastReady; while it is null both notifications are
     * only logged, so setListener must be called before the broadcast is created.
     */
    private BroadcastActionsListener _listener;
    private View _view;
    public EditText _txtBroadcastName;
    private Button _btnBroadcast;
    public EditText txtBroadcastHashtag;
    private ImageButton btnChangeCamera;
    private RelativeLayout relativeLayoutShare;
    private LinearLayout linearLayoutTags;
    private LinearLayout linearLayoutProgressTags;
    private LinearLayout linearLayoutConfigStream;
    private ImageView imgSave;
    private ImageView imgPrivate;
    private ImageView imgMovieFilter;
    /**
     * Stays null until a create succeeds; whether it is null decides whether the start button
     * creates the broadcast or starts it.
     */
    private BroadcastModel _broadcast;
    private GoogleApiClient _googleApiClient;
    private ImageButton _btnBack;
    private ImageButton _btnShare;
    private ImageView _imgLandscape;
    /**
     * Written from the geocoding task's background thread; while it is null or empty, every initUI
     * call connects the location client again.
     */
    private String _city;
    private ProgressBar _loadIcon;
    /**
     * Ids chosen in SelectPeopleDialog; they are sent with the create request only when
     * _privateBroadcast is true.
     */
    private List<String> _privateGroup;
    /**
     * Kept in step with the name box by the text watcher, replaced at creation time (with the
     * username as fallback), and later shown as the stream title in setBroadcast.
     */
    private String _broadcastName = "";
    /**
     * Comes from the activity intent, so it is null when the extra is absent.
     */
    private String titleInterest = "";
    /**
     * Copies the selected state of imgPrivate after every click on it.
     */
    private boolean _privateBroadcast = false;

    @Nullable
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The fragment returns its own container so that initUI can clear it and inflate into the
        // same root again on a configuration change.
        final FrameLayout frameLayout = new FrameLayout(getActivity());
        frameLayout.setLayoutParams(new ViewGroup.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // obtem o titulo passado pelo intent se houver
        titleInterest = getActivity().getIntent().getStringExtra("titleInterest");

        // initUI reads titleInterest, so the title must be fetched before this call.
        this.initUI(inflater, frameLayout);

        return frameLayout;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // getView is the FrameLayout from onCreateView, so this rebuilds every view with the new
        // configuration's resources and points the fields at the new views. _broadcast, _city and
        // the API client are kept, but the toggles return to the layout defaults, with save
        // selected again, and tags are requested again.
        this.initUI(inflater, (ViewGroup) this.getView());
    }

    @Override
    public void onDestroy() {
        // Resets the static properties of both classes, the same reset that setBroadcast performs
        // after a broadcast is created.
        PersonAdapter.clearStaticsProperties();
        SelectPeopleDialog.clearStaticsProperties();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {

        //Animação
        Animation clickAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.click_image_button);
        v.startAnimation(clickAnimation);

        // Runs for every click, including the blocker area, which reaches the default case and has
        // no other effect.
        Dispositivo.hideSoftKeyBoard(_view);

        switch (v.getId()) {
            // Only the selected state changes here; CreateBroadcastTask later reads it as ondemand
            // 1 (selected) or 0.
            case R.id.img_save:

                String msg;

                if(imgSave.isSelected()){
                    imgSave.setImageResource(R.drawable.ic_save_white);
                    imgSave.setSelected(false);

                    msg = getString(R.string.no_save_stream);
                }else{
                    imgSave.setImageResource(R.drawable.ic_save_green);
                    imgSave.setSelected(true);

                    msg = getString(R.string.save_stream);
                }

                Application.showToast(msg);
                break;
            case R.id.btn_back:
                getActivity().onBackPressed();
                break;
            case R.id.btn_share:
                // The shared text joins the "live now" string, the web path resources and the
                // broadcast id, so it needs _broadcast to be set.
                ApplicationModel.getInstance().getCurrentActivity().share(getString(R.string.im_live_now)+" \n "+getString(R.string.web_path)+getString(R.string.web_path_broadcast)+_broadcast.getIdString());
                break;
            // The cast assumes the host activity is a BroadcastActivity; the same holds in
            // setBroadcast and in the create task.
            case R.id.btn_switch_camera_setup:
                ((BroadcastActivity) getActivity()).onChangeCamera();
                break;
            // The setup layout is hidden before either branch, so it is gone during the create
            // request as well as at start.
            case R.id.btn_start_broadcast:

                //Oculta layout que contem toda a configuração da sala
                _view.findViewById(R.id.relative_layout_setup).setVisibility(View.GONE);

                // First press: no broadcast yet, so create one. Once setBroadcast has stored a
                // result, the same button calls readyToStart.
                if (_broadcast == null) {
                    this.createBroadcast();
                } else {
                    this.readyToStart();
                }
                break;
            case R.id.img_landscape_orientation:
                // Only the two explicit orientations are swapped; any other requested orientation
                // leaves both the request and the icon unchanged. The icon shows the orientation
                // the next tap will switch to.
                if(getActivity().getRequestedOrientation() == SCREEN_ORIENTATION_LANDSCAPE){
                    getActivity().setRequestedOrientation(SCREEN_ORIENTATION_PORTRAIT);
                    _imgLandscape.setImageResource(R.drawable.ic_portrait_white);
                }
                else if(getActivity().getRequestedOrientation() == SCREEN_ORIENTATION_PORTRAIT){
                    getActivity().setRequestedOrientation(SCREEN_ORIENTATION_LANDSCAPE);
                    _imgLandscape.setImageResource(R.drawable.ic_landscape_white);
                }
                break;
            case R.id.img_private:

                 // Unlocking clears only the selection and keeps the old _privateGroup ids;
                 // locking opens the dialog, whose callback replaces them.
                 if(imgPrivate.isSelected()){
                     imgPrivate.setImageResource(R.drawable.ic_lock_open_white);
                     imgPrivate.setSelected(false);
                 }else{
                     imgPrivate.setImageResource(R.drawable.ic_lock_green);
                     imgPrivate.setSelected(true);

                     SelectPeopleDialog personDialog = new SelectPeopleDialog();
                     personDialog.setOnGroupSelectedListener(new SelectPeopleDialog.OnGroupSelectedListener() {
                         @Override
                         public void onGroupSelected (List<String> ids) {
                             setPrivateGroup(ids);
                         }
                     });
                     personDialog.show(ApplicationModel.getInstance().getCurrentActivity().getSupportFragmentManager(), "PersonSelect");
                 }

                // The create task adds _privateGroup to the request only when this is true; the
                // private flag it sends is read separately from imgPrivate.
                _privateBroadcast = imgPrivate.isSelected();

                break;
            case R.id.img_movie_filter:

                // Only the icon and the selected state change; nothing in this class reads this
                // toggle.
                if(imgMovieFilter.isSelected()){
                    imgMovieFilter.setImageResource(R.drawable.ic_movie_filter_white);
                    imgMovieFilter.setSelected(false);
                }else{
                    imgMovieFilter.setImageResource(R.drawable.ic_movie_filter_green);
                    imgMovieFilter.setSelected(true);
                }

                break;
            default:
                break;
        }

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        buttonView.getId();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {

        //Verificação de permissão para SDKS posteriores ao M
        if (getActivity() != null
                && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // This branch runs only when both fine and coarse location are denied; having either
            // permission lets the lookup run.
            Log.i(TAG, "NO PERMISSION!");
            this._city = null;
        }else{
            // Geocoder.getFromLocation blocks on I/O, so it runs in a task off the UI thread.
            // getLastLocation can return null; the NullPointerException catch handles that and
            // clears the city, while an IOException keeps the previous value.
            final Location location = LocationServices.FusedLocationApi.getLastLocation(_googleApiClient);
            // The context is captured on the UI thread so the background task does not call
            // getActivity itself.
            final Context context = getActivity();
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        Geocoder gcd = new Geocoder(context, Locale.getDefault());
                        // Asks for at most one address; an empty list leaves _city at its previous
                        // value.
                        List<Address> addresses = gcd.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                        if (addresses.size() > 0) {
                            // getLocality may return null, which leaves _city null, so the next
                            // initUI connects the client again.
                            _city = addresses.get(0).getLocality();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        _city = null;
                    }
                    return null;
                }
            }.execute();
        }

    }

    @Override
    public void onConnectionSuspended(int i) {
        // Only logs; _city keeps its value, and if it was never resolved the create request sends
        // an empty location.
        Log.i(TAG, "onConnectionSuspended: " + i);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Only logs, with the same effect on _city as a suspension.
        Log.i(TAG, "CONNECTION FAILED!");
    }

    private void initUI (LayoutInflater inflater, ViewGroup viewGroup) {

        // Clears the previous inflation so that repeated calls do not stack copies of the layout
        // in the container.
        viewGroup.removeAllViewsInLayout();

        Log.i(TAG, "View group");
        Log.i(TAG, "Width: " + viewGroup.getMeasuredWidth());
        Log.i(TAG, "Height: " + viewGroup.getMeasuredHeight());
        // Inflating with a non-null root attaches the layout and returns that root, so _view is
        // the container itself and every findViewById below searches it.
        _view = inflater.inflate(R.layout.fragment_setup_broadcast, viewGroup);

        Log.i(TAG, "View");
        Log.i(TAG, "Width: " + _view.getMeasuredWidth());
        Log.i(TAG, "Height: " + _view.getMeasuredHeight());

        _view.findViewById(R.id.blocker_area).setOnClickListener(this);

        _txtBroadcastName = (EditText) _view.findViewById(R.id.txt_broadcast_name);
        // Writes the intent title into a static field on StreamActivity every time the UI is
        // built.
        StreamActivity.txtBroadcastName = titleInterest;
        _txtBroadcastName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps _broadcastName current while typing; createBroadcast reads the box again
                // before sending.
                SetupBroadcastFragment.this._broadcastName = s.toString();
            }

        });

        txtBroadcastHashtag = (EditText) _view.findViewById(R.id.txt_hashtag_title);
        // Prefills the hashtag box with the intent title; a null title leaves the box empty.
        txtBroadcastHashtag.setText(titleInterest);

        _btnBroadcast = (Button) _view.findViewById(R.id.btn_start_broadcast);
        _btnBroadcast.setOnClickListener(this);

        _btnBack = (ImageButton) _view.findViewById(R.id.btn_back);
        _btnBack.setOnClickListener(this);

        btnChangeCamera = (ImageButton) _view.findViewById(R.id.btn_switch_camera_setup);
        btnChangeCamera.setOnClickListener(this);

        relativeLayoutShare = (RelativeLayout) _view.findViewById(R.id.relative_layout_share);

        linearLayoutTags = (LinearLayout) _view.findViewById(R.id.linear_layout_tags);

        linearLayoutProgressTags = (LinearLayout) _view.findViewById(R.id.linear_layout_progress_tags);

        linearLayoutConfigStream = (LinearLayout)_view.findViewById(R.id.linear_layout_config_stream);

        _imgLandscape = (ImageView) _view.findViewById(R.id.img_landscape_orientation);
        _imgLandscape.setOnClickListener(this);

        // Sets the first icon with the same rule the click handler uses.
        if(getActivity().getRequestedOrientation() == SCREEN_ORIENTATION_LANDSCAPE){
            _imgLandscape.setImageResource(R.drawable.ic_portrait_white);
        }
        else if(getActivity().getRequestedOrientation() == SCREEN_ORIENTATION_PORTRAIT){
            _imgLandscape.setImageResource(R.drawable.ic_landscape_white);
        }

        // Runs on every initUI, so after a rebuild the tags are fetched again into the freshly
        // inflated tag layout. The two layouts used by the task's onPreExecute are assigned above
        // this call.
        loadListTags();

        imgSave = (ImageView) _view.findViewById(R.id.img_save);
        imgSave.setOnClickListener(this);
        //Deixa o selecionado
        imgSave.setSelected(true);

        imgPrivate = (ImageView) _view.findViewById(R.id.img_private);
        imgPrivate.setOnClickListener(this);

        imgMovieFilter = (ImageView) _view.findViewById(R.id.img_movie_filter);
        imgMovieFilter.setOnClickListener(this);

        _loadIcon = (ProgressBar) _view.findViewById(R.id.load_icon);

        _btnShare = (ImageButton) _view.findViewById(R.id.btn_share);
        _btnShare.setOnClickListener(this);

        // Built once and reused across rebuilds; it reports back to this fragment through
        // onConnected and onConnectionFailed.
        if (_googleApiClient == null) {
            _googleApiClient = new GoogleApiClient.Builder(getActivity())
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }

        // Connects only while no city is known. For example, with permission denied _city stays
        // null, and every rotation connects again.
        if (_city == null || _city.equals("")) {
            _googleApiClient.connect();
        }
    }

    private void loadListTags(){
        // A null filter is passed straight to the tags service call.
        new ListTagsTask(null).execute();
    }

    private void createBroadcast () {
        // Reads the box directly, so the name holds even if the watcher missed a change. An empty
        // box falls back to the logged user's username.
        this._broadcastName = _txtBroadcastName.getText().toString();

        if (this._broadcastName.length() <= 0) {
            this._broadcastName = Application.getInstance().getLoggedUser().getPerson().username;
        }

        // The name is passed as a parameter, but doInBackground reads the _broadcastName field
        // instead.
        new CreateBroadcastTask().execute(this._broadcastName);
    }

    private void notifyListener () {
        // Called from setBroadcast before the screen is switched, so the listener sees the new
        // broadcast first.
        if (_listener != null) {
            _listener.onBroadcastCreated(_broadcast);
        } else {
            Log.i(TAG, "No listener setted up");
        }
    }

    private void readyToStart () {
        // Without a listener nothing is hidden and only a log line is written, although onClick
        // has already hidden the setup layout.
        if (_listener != null) {
            _txtBroadcastName.setVisibility(View.GONE);
            _btnBack.setVisibility(View.GONE);
            relativeLayoutShare.setVisibility(View.GONE);
            _btnBroadcast.setVisibility(View.GONE);
            _loadIcon.setVisibility(View.VISIBLE);
            _listener.onBroadcastReady();
        } else {
            Log.i(TAG, "No listener setted up");
        }
    }

    public BroadcastModel getBroadcast () {
        return _broadcast;
    }

    /**
     * A non-null broadcast switches the screen to the share/start state; a null one takes the else
     * branch, which restores the editing controls and the "go" label.
     */
    public void setBroadcast (BroadcastModel broadcast) {
        this._broadcast = broadcast;
        this.notifyListener();
        PersonAdapter.clearStaticsProperties();
        SelectPeopleDialog.clearStaticsProperties();

        if (this._broadcast != null) {
            linearLayoutConfigStream.setVisibility(View.GONE);
            _txtBroadcastName.setVisibility(View.GONE);

            ((BroadcastActivity) getActivity()).titleStream.setText(_broadcastName);

            linearLayoutTags.setVisibility(View.GONE);
            _btnBack.setVisibility(View.GONE);
            relativeLayoutShare.setVisibility(View.VISIBLE);
            btnChangeCamera.setEnabled(false);
            btnChangeCamera.setImageResource(R.drawable.ic_switch_cam_grey);
            _btnBroadcast.setText(R.string.start_now);
        } else {
            _txtBroadcastName.setVisibility(View.VISIBLE);

            linearLayoutConfigStream.setVisibility(View.VISIBLE);

            linearLayoutTags.setVisibility(View.VISIBLE);
            _btnBack.setVisibility(View.VISIBLE);
            relativeLayoutShare.setVisibility(View.GONE);
            btnChangeCamera.setEnabled(true);
            btnChangeCamera.setImageResource(R.drawable.ic_switch_cam_white);
            _btnBroadcast.setText(R.string.go);
        }
    }

    public void setListener (BroadcastActionsListener listener) {
        _listener = listener;
    }

    /**
     * Called from the SelectPeopleDialog callback registered in onClick.
     */
    public void setPrivateGroup (List<String> privateGroup) {
        _privateGroup = privateGroup;
    }


    private class CreateBroadcastTask extends AsyncTask<String, Void, BroadcastModel> {
        /**
         * Holds the location that was sent, so onPostExecute can store the same value on the
         * returned model.
         */
        String location;
        @Override
        protected BroadcastModel doInBackground(String... params) {

            // Ids are joined with a trailing comma. For example, ["7","9"] gives "7,9,", and an
            // empty or public group gives "".
            List<String> group = new ArrayList<>();
            if (_privateBroadcast) {
                group.addAll(_privateGroup);
            }

            String ids = "";
            for (String id : group) {
                ids += id + ",";
            }

            // ondemand is sent as an int and privada as the string "0" or "1", each read from the
            // selected state of its toggle.
            int ondemand = 0;
            if(imgSave.isSelected())
                ondemand = 1;

            String privada = "0";
            if(imgPrivate.isSelected())
                privada = "1";

            // A city that was never resolved is sent as an empty string.
            location = _city == null ? "" : _city;

            BroadcastModel broadcastModel = null;
            try {

                // The title sent is the name followed directly by the hashtag text, with no
                // separator. For example, "Jam" and "#rock " give "Jam#rock ". Interest ids come
                // from a static field on InterestActivity.
                Response<BroadcastModel> response = Application.getInstance().getService().createBrodcast(_broadcastName + txtBroadcastHashtag.getText().toString(), location, ondemand, privada, ids, InterestActivity.idsInterest).execute();
                // Only status 200 counts as success; any other status shows a toast and returns
                // null, and onPostExecute then just restores the button.
                if (response.code() == 200) {
                    broadcastModel = response.body();
                } else if (response != null && response.message() != null) {
                    Application.showToast(R.string.connection_error);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, which
                // shows the error and restores the button.
                this.cancel(true);
            }
            return broadcastModel;
        }

        @Override
        protected void onPreExecute() {
            // The button stays hidden while the request runs, so it cannot be pressed again until
            // a result or a cancellation brings it back.
            _loadIcon.setVisibility(View.VISIBLE);
            _btnBroadcast.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(BroadcastModel broadcast) {
            // Any result restores the button, so a failed create can be tried again. Only a
            // non-null result publishes the broadcast, and only while the fragment still has its
            // activity. The location stored on the model is the one that was sent.
            _loadIcon.setVisibility(View.GONE);
            _btnBroadcast.setVisibility(View.VISIBLE);
            if(broadcast != null && getActivity() != null){
                broadcast.location = location;

                // Stores the broadcast globally before the activity is flagged as started and
                // before the fragment's own state is set.
                ApplicationModel.getInstance().setCurrentBroadcast(broadcast);

                ((BroadcastActivity) getActivity()).started = true;

                // This goes through setBroadcast, which notifies the listener and switches the
                // button to "start now" for the second press.
                setBroadcast(broadcast);


            }


        }

        @Override
        protected void onCancelled() {
            // Shows the same connection error as a non-200 status and returns the screen to the
            // state where creation can be tried again.
            Application.showToast(R.string.connection_error);

            _loadIcon.setVisibility(View.GONE);
            _btnBroadcast.setVisibility(View.VISIBLE);

        }
    }


    /**
     * Loads tag suggestions. While the request runs, the progress layout replaces the config
     * layout, and either completion path swaps them back.
     */
    private class ListTagsTask extends AsyncTask<Void, Void, List<TagModel>> {

        private String filter;

        public ListTagsTask(String filter) {
            this.filter = filter;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Guards against the layouts not being assigned yet; in initUI both are assigned
            // before loadListTags runs.
            if(linearLayoutProgressTags != null && linearLayoutConfigStream != null) {
                linearLayoutProgressTags.setVisibility(View.VISIBLE);
                linearLayoutConfigStream.setVisibility(View.GONE);
            }
        }

        @Override
        protected List<TagModel> doInBackground(Void... voids) {
            try {
                Response<List<TagModel>> tagsResult = Application.getInstance().getService().tags(filter).execute();
                // A null or unsuccessful response returns null, so no tags are added but the
                // layouts are still swapped back.
                if (tagsResult != null && tagsResult.isSuccessful()) {
                    return tagsResult.body();
                }
            } catch (IOException e) {
                e.printStackTrace();
                this.cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<TagModel> tagModels) {
            super.onPostExecute(tagModels);
            if(tagModels != null){

                for(TagModel tagModel:tagModels){

                    // Each tag becomes a TextView built with the application context and added
                    // below the previous ones.
                    final TextView tx = new TextView(Application.getInstance().getApplicationContext());
                    // The tag text is "#name" plus a trailing space; the click check below looks
                    // for this exact string.
                    final String tagName = "#"+tagModel.name+" ";
                    tx.setTextColor(Color.parseColor("#FFFFFF"));

                    tx.setTextSize(14);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                    lp.setMargins(0, 0, 0, 5);
                    tx.setLayoutParams(lp);

                    tx.setText(tagName);

                    tx.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Appends the tag with a leading space only if the box does not
                            // already contain it. For example, "#rock " plus the tag "#jazz "
                            // gives "#rock  #jazz ".
                            if(!txtBroadcastHashtag.getText().toString().contains(tagName.toString()))
                                txtBroadcastHashtag.setText(txtBroadcastHashtag.getText().toString()+" "+tx.getText().toString());
                        }
                    });

                    //adiciona componente na tela
                    linearLayoutTags.addView(tx);
                }
            }

            // Swaps the progress view back to the config view, with or without tags.
            linearLayoutConfigStream.setVisibility(View.VISIBLE);
            linearLayoutProgressTags.setVisibility(View.GONE);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Application.showToast(R.string.connection_error);

            linearLayoutConfigStream.setVisibility(View.VISIBLE);
            linearLayoutProgressTags.setVisibility(View.GONE);
        }
    }
}
