/*
 * Drives the screen where a user sets up a live broadcast, then creates it and signals that it is
 * ready to start. The UI is built by initUI into a FrameLayout and rebuilt into that same frame on
 * configuration changes, so choices such as the name, category, switches and city live in fields
 * that survive the rebuild. The start button works in two phases: the first press runs
 * CreateBroadcastTask, whose result goes through setBroadcast to the BroadcastActionsListener and
 * switches the screen to a share-and-start view; the second press calls readyToStart. A
 * GoogleApiClient callback geocodes the last known location into a city name that is sent with the
 * new broadcast.
 */
package br.com.seldato.lynxly.fragments;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.adapters.PersonAdapter;
import br.com.seldato.lynxly.components.LynxEditText;
import br.com.seldato.lynxly.components.LynxTextView;
import br.com.seldato.lynxly.dialogs.CategorySelectDialog;
import br.com.seldato.lynxly.dialogs.SelectPeopleDialog;
import br.com.seldato.lynxly.interfaces.BroadcastActionsListener;
import br.com.seldato.lynxly.models.ApplicationModel;
import br.com.seldato.lynxly.models.BroadcastModel;
import br.com.seldato.lynxly.models.CategoryModel;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SetupBroadcastFragment extends Fragment implements View.OnClickListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        CompoundButton.OnCheckedChangeListener{
    private static final String TAG = "SetupBroadcast";


    /**
     * Filled by the constructor's background thread with the app's category list minus its first
     * entry; stays null until that thread has run, and empty if the source list was empty.
     */
    private List<CategoryModel> _categories;
    private CategoryModel _currentCategory;
    /**
     * Null until CreateBroadcastTask succeeds; whether it is null decides what the start button
     * does and which layout setBroadcast shows.
     */
    private BroadcastModel _broadcast;
    /**
     * Ids chosen in SelectPeopleDialog; only copied into the request when the private switch is
     * on.
     */
    private List<String> _privateGroup;


    private View _view;

    private LynxEditText _txtBroadcastName;
    private LynxTextView _txtTitle;
    private Button _btnBroadcast;
    private ImageButton _btnBack;
    private LinearLayout _viewScreenOrientation,
            _viewPrivate,
            _viewSaveBroadcast;
    private ImageView _imgLandscape,
            _imgPortrait;
    private SwitchCompat _switchSaveBroadcast,
            _switchPrivateBroadcast;
    private Button _btnSelectCategory;
    private ProgressBar _loadIcon;
    private ImageButton _btnShare;

    /**
     * Kept in sync by the TextWatcher so that a UI rebuild can put the typed name back into the
     * new text field.
     */
    private String _broadcastName = "";

    private boolean _saveBroadcast = true,_privateBroadcast = false;
    /**
     * Locality from the geocoder, or null when permission is missing or no location is known;
     * initUI reconnects the location client only while this is null or empty.
     */
    private String _city;
    private GoogleApiClient _googleApiClient;

    private BroadcastActionsListener _listener;

    /**
     * The copy removes index 0 only after checking the list is non-empty, so an empty category
     * list gives an empty _categories rather than an exception.
     */
    public SetupBroadcastFragment() {
        // Load categories in the background, skipping the first entry
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                List<CategoryModel> cats = ApplicationModel.getInstance().getCategoryList();
                _categories = new ArrayList<>();
                if(cats.size() > 0){
                    _categories.addAll(cats);
                    _categories.remove(0);
                }
            }
        });
        t.start();

    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A plain container is returned instead of the inflated layout so initUI can clear it and
        // inflate again into the same view when the configuration changes.
        FrameLayout frameLayout = new FrameLayout(getActivity());
        frameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        initUI(inflater,frameLayout);
        return frameLayout;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        LayoutInflater inflater= LayoutInflater.from(getActivity());
        // getView() is the FrameLayout from onCreateView, so the layout is replaced in place and
        // every view field is re-bound to the new widgets.
        initUI(inflater, (ViewGroup) getView());
    }

    @Override
    public void onDestroy() {
        // Both classes keep static selection state; clearing it here stops the next setup screen
        // from starting with this one's chosen people.
        PersonAdapter.clearStaticsProperties();
        SelectPeopleDialog.clearStaticsProperties();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Runs for every click, including the blocker area, which has no case below and so only
        // dismisses the keyboard.
        Application.hideSoftKeyBoard(_view);
        switch (v.getId()){
            case R.id.btn_category_filter:
                CategorySelectDialog categoryDialog = new CategorySelectDialog();
                categoryDialog.setCategories(_categories);
                categoryDialog.setCurrentCategory(_currentCategory);
                categoryDialog.setListener(new CategorySelectDialog.OnCategorySelectedListener() {
                    @Override
                    public void onCategorySelected(CategoryModel category) {
                        setCurrentCategory(category);
                    }
                });
                categoryDialog.show(getActivity().getFragmentManager(), "CategoryDialog");
                break;
            case R.id.btn_back:
                getActivity().onBackPressed();
                break;
            case R.id.btn_share:
                share();
                break;
            case R.id.img_landscape_orientation:
                // Switches only from the opposite fixed orientation; if the activity's requested
                // orientation is anything else, the tap does nothing.
                if(getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                break;
            case R.id.img_portrait_orientation:
                if(getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                break;
            case R.id.private_label:
                _switchPrivateBroadcast.toggle();
                break;
            case R.id.save_broadcast_label:
                _switchSaveBroadcast.toggle();
                break;
            case R.id.btn_start_broadcast:
                // First press creates the broadcast; once one exists, the same button means start
                // now.
                if(_broadcast == null){
                    createBroadcast();
                } else {
                    readyToStart();
                }

                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch(buttonView.getId()){
            case R.id.switch_private_broadcast:
                // The dialog opens only when the switch turns on; turning it off just clears the
                // flag and leaves _privateGroup as it was.
                _privateBroadcast = isChecked;
                if(_privateBroadcast){
                    SelectPeopleDialog personDialog = new SelectPeopleDialog();
                    personDialog.setOnGroupSelectedListener(new SelectPeopleDialog.OnGroupSelectedListener() {
                        @Override
                        public void onGroupSelected(List<String> ids) {
                            setPrivateGroup(ids);
                        }
                    });
                    personDialog.show(ApplicationModel.getInstance().getCurrentActivity().getSupportFragmentManager(), "PersonSelect");
                }
                break;
            case R.id.switch_save_broadcast:
                _saveBroadcast = isChecked;
                break;
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Location is refused only when both fine and coarse permissions are missing; either one
        // is enough to try.
        if (getActivity() != null && ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "NO PERMISSION!");
            _city = null;
        }else {
            try {
                // A null location or geocoder result raises NullPointerException, which the second
                // catch turns into a null city; an IOException from the geocoder leaves _city
                // unchanged.
                Location location = LocationServices.FusedLocationApi.getLastLocation(_googleApiClient);

                Geocoder gcd = new Geocoder(getActivity(), Locale.getDefault());
                List<Address> addresses;

                // Asks for at most one address, so the first entry is the only candidate for the
                // city.
                addresses = gcd.getFromLocation(location.getLatitude(), location.getLongitude(), 1);

                if (addresses.size() > 0) {
                    _city = addresses.get(0).getLocality();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }catch (NullPointerException nullPointer){
                _city = null;
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.i(TAG, "onConnectionSuspended: " + i);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.i(TAG, "CONNECTION FAILED!");
    }

    private void initUI(LayoutInflater inflater, ViewGroup viewGroup) {
        // Clears the container first so a rebuild after a configuration change does not stack a
        // second copy of the layout.
        viewGroup.removeAllViewsInLayout();
        Log.i(TAG,"View group");
        Log.i(TAG,"Width: " + viewGroup.getMeasuredWidth());
        Log.i(TAG,"Height: " + viewGroup.getMeasuredHeight());
        // Inflating with a parent attaches the layout to viewGroup and returns that parent, so
        // _view is the container itself.
        _view = inflater.inflate(R.layout.fragment_setup_broadcast, viewGroup);
        Log.i(TAG,"View");
        Log.i(TAG,"Width: " + _view.getMeasuredWidth());
        Log.i(TAG,"Height: " + _view.getMeasuredHeight());

        _view.findViewById(R.id.blocker_area).setOnClickListener(this);

        _txtBroadcastName = (LynxEditText)_view.findViewById(R.id.txt_broadcast_name);
        _txtBroadcastName.setText(_broadcastName);
        _txtBroadcastName.addTextChangedListener(new TextWatcher() {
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

        _txtTitle = (LynxTextView)_view.findViewById(R.id.txt_title);

        _btnBroadcast = (Button)_view.findViewById(R.id.btn_start_broadcast);
        _btnBroadcast.setOnClickListener(this);

        _btnBack = (ImageButton)_view.findViewById(R.id.btn_back);
        _btnBack.setOnClickListener(this);

        _btnSelectCategory = (Button)_view.findViewById(R.id.btn_category_filter);
        _btnSelectCategory.setOnClickListener(this);

        _viewPrivate = (LinearLayout)_view.findViewById(R.id.private_label);
        _viewPrivate.setOnClickListener(this);

        _switchPrivateBroadcast = (SwitchCompat)_view.findViewById(R.id.switch_private_broadcast);
        // The saved value is applied before the listener is attached, so restoring a checked
        // switch does not reopen the people dialog.
        _switchPrivateBroadcast.setChecked(_privateBroadcast);
        _switchPrivateBroadcast.setOnCheckedChangeListener(this);


        _viewSaveBroadcast = (LinearLayout)_view.findViewById(R.id.save_broadcast_label);
        _viewSaveBroadcast.setOnClickListener(this);

        _viewScreenOrientation = (LinearLayout)_view.findViewById(R.id.group_orientation);

        _imgLandscape  = (ImageView)_view.findViewById(R.id.img_landscape_orientation);
        _imgLandscape.setOnClickListener(this);
        _imgPortrait  = (ImageView)_view.findViewById(R.id.img_portrait_orientation);
        _imgPortrait.setOnClickListener(this);

        // Highlights the icon for the requested orientation; if neither fixed orientation is
        // requested, the layout's default icons stay.
        if(getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
            _imgLandscape.setImageResource(R.drawable.ic_landscape_green);
            _imgPortrait.setImageResource(R.drawable.ic_portrait_grey);
        }else if(getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
            _imgLandscape.setImageResource(R.drawable.ic_landscape_grey);
            _imgPortrait.setImageResource(R.drawable.ic_portrait_green);
        }

        _switchSaveBroadcast = (SwitchCompat)_view.findViewById(R.id.switch_save_broadcast);
        _switchSaveBroadcast.setChecked(_saveBroadcast);
        _switchSaveBroadcast.setOnCheckedChangeListener(this);

        _loadIcon = (ProgressBar)_view.findViewById(R.id.load_icon);

        _btnShare = (ImageButton)_view.findViewById(R.id.btn_share);
        _btnShare.setOnClickListener(this);


        // With no category chosen yet, the last loaded category becomes the default; if the
        // background load has not finished, no default is set and the button keeps its layout
        // text.
        if(_currentCategory == null && _categories != null && !_categories.isEmpty()){
            setCurrentCategory(_categories.get(_categories.size() - 1));
        }else if(_currentCategory != null){
            // Reapplying the kept category writes its title and icon onto the freshly inflated
            // button.
            setCurrentCategory(_currentCategory);
        }

        // Built once and reused across rebuilds, so the callbacks registered here stay tied to
        // this fragment.
        if(_googleApiClient == null){
            _googleApiClient = new GoogleApiClient.Builder(getActivity())
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }

        if(_city == null || _city.equals("")){
            _googleApiClient.connect();
        }
    }

    /**
     * Runs the network call to create the broadcast off the main thread, hiding the start button
     * behind a spinner while it works.
     */
    private class CreateBroadcastTask extends AsyncTask<String, Void, BroadcastModel>{

        @Override
        protected void onPreExecute() {
            _loadIcon.setVisibility(View.VISIBLE);
            _btnBroadcast.setVisibility(View.GONE);
        }

        @Override
        protected BroadcastModel doInBackground(String... name) {
            BroadcastModel broadcast = null;
            try {
                List<String> group = new ArrayList<>();
                // A public broadcast sends an empty group; a private one sends the selected ids.
                if(_privateBroadcast){
                    group.addAll(_privateGroup);
                }
                if(getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
                }

                broadcast =
                BroadcastModel.createBroadcast(name[0],
                        _currentCategory.getIdString(),
                        _saveBroadcast,
                        _city,
                        group
                );

            } catch (Exception e) {
                e.printStackTrace();
                // Cancelling from inside the work means onCancelled runs instead of onPostExecute,
                // so a failure shows the connection error and restores the button without calling
                // setBroadcast.
                cancel(true);
            }
            return broadcast;
        }

        @Override
        protected void onPostExecute(BroadcastModel broadcastModel) {
            // A fragment the user has left has no resources or screen to update.
            if(!isAdded()) return;
            _loadIcon.setVisibility(View.GONE);
            _btnBroadcast.setVisibility(View.VISIBLE);
            // A null result from a non-failing call reaches setBroadcast and returns the screen to
            // its setup state.
            setBroadcast(broadcastModel);
        }

        @Override
        protected void onCancelled() {
            Application.showToast(R.string.connection_error);
            _loadIcon.setVisibility(View.GONE);
            _btnBroadcast.setVisibility(View.VISIBLE);
        }
    }

    private void createBroadcast() {

        // Read straight from the field rather than relying on the watcher, so the name sent is
        // exactly what is on screen.
        _broadcastName = _txtBroadcastName.getText().toString();
        if(_broadcastName.length() <= 0){
            // An empty name falls back to the user's name, e.g. an empty field with a user named
            // "Ana" creates a broadcast called "Ana".
            _broadcastName = ApplicationModel.getInstance().getUser().getName();
        }

        // Without a chosen category the press is silently ignored and no task runs.
        if(_currentCategory != null){
            new CreateBroadcastTask().execute(_broadcastName);
        }
    }

    private void share() {
        try {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            // The shared text is the "live now" message, a space-newline-space separator, then the
            // web path, the broadcast path and the broadcast id joined with no separators.
            sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.im_live_now) + " \n " + getString(R.string.web_path) + getString(R.string.web_path_broadcast) + _broadcast.getIdString());
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.send_to)));
        }catch(Exception e){
            e.printStackTrace();
            Toast.makeText(getActivity(), R.string.error_sharing, Toast.LENGTH_LONG).show();
        }
    }

    private void notifyListener(){
        if(_listener != null){
            // Passes _broadcast as it is, so the listener is also told when creation produced
            // null.
            _listener.onBroadcastCreated(_broadcast);
        }else{
            Log.i(TAG, "No listener setted up");
        }
    }

    /**
     * Hides every setup control and shows the spinner before handing control to the listener; with
     * no listener the screen is left unchanged.
     */
    private void readyToStart(){
        if(_listener != null){
            _txtBroadcastName.setVisibility(View.GONE);
            _txtTitle.setVisibility(View.GONE);
            _btnSelectCategory.setVisibility(View.GONE);
            _btnBack.setVisibility(View.GONE);
            _viewPrivate.setVisibility(View.GONE);
            _viewSaveBroadcast.setVisibility(View.GONE);
            _btnShare.setVisibility(View.GONE);
            _btnBroadcast.setVisibility(View.GONE);
            _loadIcon.setVisibility(View.VISIBLE);
            _listener.onBroadcastReady();
        }else{
            Log.i(TAG, "No listener setted up");
        }
    }

    /**
     * Public entry point that both stores the result and redraws the screen, so it must run on the
     * main thread after the views exist.
     */
    public void setBroadcast(BroadcastModel broadcast){
        _broadcast = broadcast;

        // The listener hears about the result before the static people selections are cleared and
        // the views are switched.
        notifyListener();
        PersonAdapter.clearStaticsProperties();
        SelectPeopleDialog.clearStaticsProperties();

        if(_broadcast != null){
            _txtBroadcastName.setVisibility(View.GONE);
            _btnSelectCategory.setVisibility(View.GONE);
            _btnBack.setVisibility(View.GONE);
            _viewPrivate.setVisibility(View.GONE);
            _viewSaveBroadcast.setVisibility(View.GONE);
            // The orientation group is hidden in both branches, so orientation can only be chosen
            // before the first result arrives.
            _viewScreenOrientation.setVisibility(View.GONE);
            _btnShare.setVisibility(View.VISIBLE);
            // After creation the screen becomes a share prompt: setup controls are hidden, share
            // appears and the button now reads as a start action.
            _txtTitle.setText(R.string.tell_that_you_are_on);
            // The pixel unit matches getDimensionPixelSize, which returns pixels.
            _txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.x_large_font_size));
            _btnBroadcast.setText(R.string.start_now);
        }else {
            // With no broadcast the setup controls are shown again and the button returns to its
            // first-phase label.
            _txtBroadcastName.setVisibility(View.VISIBLE);
            _btnSelectCategory.setVisibility(View.VISIBLE);
            _btnBack.setVisibility(View.VISIBLE);
            _viewPrivate.setVisibility(View.VISIBLE);
            _viewSaveBroadcast.setVisibility(View.VISIBLE);
            _viewScreenOrientation.setVisibility(View.GONE);
            _btnShare.setVisibility(View.GONE);
            _txtTitle.setText(R.string.choose_category);
            _txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.normal_font_size));
            _btnBroadcast.setText(R.string.go);
        }
    }

    private void setCurrentCategory(CategoryModel category) {
        // A null category is ignored, keeping the previous selection and button label.
        if(category != null){
            _currentCategory = category;
            _btnSelectCategory.setText(_currentCategory.getTitle());
            _btnSelectCategory.setCompoundDrawablesWithIntrinsicBounds(_currentCategory.getNormalIconId(), 0, 0, 0);
        }
    }

    /**
     * Must be set before the start button is pressed for notifyListener and readyToStart to have
     * any effect.
     */
    public void setListener(BroadcastActionsListener listener){
        _listener = listener;
    }

    public void setPrivateGroup(List<String> privateGroup) {
        this._privateGroup = privateGroup;
        // Checks the switch only when at least one id was picked; an empty selection unchecks it,
        // which through onCheckedChanged clears _privateBroadcast.
        _switchPrivateBroadcast.setChecked(_privateGroup.size() > 0 );

    }
}
