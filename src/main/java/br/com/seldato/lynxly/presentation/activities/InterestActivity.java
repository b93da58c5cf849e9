/*
 * Shows every interest in a three-column grid with the user's saved ones preselected, then acts on
 * the action extra when the start button is pressed. Depending on that action it opens
 * InfStreamDesktop, opens BroadcastActivity or shows the upload dialog, or saves the selection
 * through InterestAsyncTask (going on to HomeActivity when first creating interests). The
 * selection is written into static fields (idsInterest, title, _city) that other screens read,
 * InfStreamDesktop using idsInterest directly. Both interest fetch and save block on
 * InterestAsyncTask.get(). For uploads only, a Google API client connects to look up the city of
 * the last known location.
 */
package br.com.seldato.lynxly.presentation.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.events.BusProvider;
import br.com.seldato.lynxly.models.InterestModel;
import br.com.seldato.lynxly.presentation.adapters.InterestAdapter;
import br.com.seldato.lynxly.presentation.dialogs.UploadVideoSettingsDialog;
import br.com.seldato.lynxly.service.InterestAsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class InterestActivity extends NavigationActivity implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * INTEREST and UPLOAD_VIDEO are intent extra keys; the other constants are values that action
     * is compared against.
     */
    public static final String INTEREST = "interest";
    public static final String CREATE_BROADCAST = "createBroadcast";
    public static final String CREATE_BROADCAST_DESKTOP = "createBroadcastDesktop";
    public static final String CREATE_INTEREST = "createInterest";
    public static final String CHANGE_INTEREST = "changeInterest";
    public static final String UPLOAD_VIDEO = "uploadVideo";
    private static final String TAG = "InterestActivity";

    private GoogleApiClient _googleApiClient;

    /**
     * Static so other activities can read them. For selected ids 3 and 8 named a and b,
     * idsInterest is "3,8," and title "#a #b ".
     */
    public static String idsInterest;
    public static String action;
    private List<InterestModel> listInterestModelsChange;

    public static String title = "";
    public Button btnChangeInterest;
    /**
     * Set by onConnected; null without location permission or with no last location, and passed to
     * the upload dialog.
     */
    public static String _city;
    private boolean uploadVideo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initLayout calls equals on action, so callers must supply the INTEREST extra.
        action = getIntent().getStringExtra(INTEREST);
        uploadVideo = getIntent().getBooleanExtra(UPLOAD_VIDEO, false);
        // Static fields outlive earlier instances, so they are cleared before the screen is built.
        idsInterest = "";
        title = "";

        initLayout();

        // An upload takes the city of the last known location, looked up in onConnected.
        _googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        // Only uploads connect; onDestroy disconnects in every case.
        if (uploadVideo)
            _googleApiClient.connect();
    }


    @Override
    protected void onDestroy() {
        _googleApiClient.disconnect();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        BusProvider.getInstance().register(this);
        // Read again from the intent because onPause blanks it.
        action = getIntent().getStringExtra(INTEREST);
        super.onResume();
    }

    @Override
    protected void onPause() {
        BusProvider.getInstance().unregister(this);
        // While paused, action matches no constant; onResume sets it again.
        action = "";
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);

        v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.click_image_button));

        switch (v.getId()) {

            case R.id.btn_back_interest:
                onBackPressed();
                break;

            case R.id.btn_start_broadcast_interest:

                // Cleared first, because listIdsInterestTitle appends: pressing twice repeats
                // nothing.
                idsInterest = "";
                title = "";
                listIdsInterestTitle();

                // With nothing selected, only the change action shows a toast; the other actions
                // do nothing.
                if (idsInterest.equals("") && action.equals(CHANGE_INTEREST)) {
                    Application.getInstance().showToast(getString(R.string.report_interest));
                    break;
                } else if (!idsInterest.equals("")) {

                    // For uploads the activity stays open, since the dialog below is shown through
                    // its fragment manager.
                    if (!uploadVideo)
                        finish();

                    // Each branch compares action with a different constant, so at most one of
                    // them runs.
                    if (action.equals(CREATE_BROADCAST_DESKTOP)) {
                        Intent intent = new Intent(this, InfStreamDesktop.class);
                        intent.putExtra(InfStreamDesktop.TITLE_INTEREST_DESKTOP, title);
                        startActivity(intent);
                    }
                    if (action.equals(CREATE_INTEREST)) {
                        // sendInterestUser returns only after the save task ends, so the save
                        // completes before HomeActivity starts.
                        sendInterestUser();
                        Intent intent = new Intent(this, HomeActivity.class);
                        startActivity(intent);
                    }
                    if (action.equals(CREATE_BROADCAST)) {

                        if (!uploadVideo) {
                            Intent intent = new Intent(this, BroadcastActivity.class);
                            intent.putExtra("titleInterest", title);
                            startActivity(intent);
                        } else {
                            UploadVideoSettingsDialog uploadVideoSettingsDialog = new UploadVideoSettingsDialog(title, _city);
                            uploadVideoSettingsDialog.show(getSupportFragmentManager(), "dialogUploadVideo");
                        }
                    }
                    if (action.equals(CHANGE_INTEREST)) {
                        sendInterestUser();
                    }
                }
                break;
        }
    }

    private void sendInterestUser() {
        try {
            // get() blocks the calling thread until the task finishes; any failure is only
            // printed, and the click goes on as if it had succeeded.
            new InterestAsyncTask(idsInterest, false, null).execute().get();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void initLayout() {
        super.initLayout();
        getLayoutInflater().inflate(R.layout.activity_interest, _containerLayout, true);

        btnChangeInterest = (Button) findViewById(R.id.btn_start_broadcast_interest);
        btnChangeInterest.setOnClickListener(this);
        // Change mode shows a back arrow and relabels the start button.
        if (action.equals(CHANGE_INTEREST)) {
            _actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white);
            _actionBar.setTitle(BACK_WINDOW);
            btnChangeInterest.setText(getString(R.string.change_interest));
        }

        // get a reference to the RecyclerView
        RecyclerView rView = (RecyclerView) findViewById(R.id.card_recycler_view);

        // improve performance if you know that changes in content
        // do not change the size of the RecyclerView
        rView.setHasFixedSize(true);

        // use a grid layout manager
        rView.setLayoutManager(new GridLayoutManager(this, 3));

        // Broadcast mode swaps the toolbar for back and camera-switch buttons; the adapter set
        // here is replaced by the one set right after the block.
        if (action.equals(CREATE_BROADCAST)) {
            toolbar.setVisibility(View.GONE);
            findViewById(R.id.btn_back_interest).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_back_interest).setOnClickListener(this);
            findViewById(R.id.btn_switch_camera_setup_interest).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_switch_camera_setup_interest).setOnClickListener(this);
            rView.setAdapter(new InterestAdapter(this, listInterestModelFull));
        }

        rView.setAdapter(new InterestAdapter(this, configListInterestChange()));
    }

    /**
     * Appends each item whose click is 1, in list order; callers clear idsInterest and title
     * first.
     */
    private void listIdsInterestTitle() {
        if (listInterestModelFull != null) {
            for (InterestModel interestModel : listInterestModelsChange) {
                if (interestModel.click == 1) {
                    idsInterest = idsInterest + interestModel.id + ",";
                    title = title + "#" + interestModel.name + " ";
                }
            }
        }
    }


    /**
     * Copies every item of listInterestModelFull (id, name, img) and sets click to 1 when the
     * user's saved interests, fetched synchronously, contain the same id. A failed or null fetch
     * leaves every click at 0. The copies are kept in listInterestModelsChange, which
     * listIdsInterestTitle later reads.
     */
    public List<InterestModel> configListInterestChange() {
        listInterestModelsChange = new ArrayList<>();
        List<InterestModel> listInterestModelsUser = new ArrayList<>();
        try {
            listInterestModelsUser = new InterestAsyncTask("", true, null).execute().get();
            if (listInterestModelsUser == null)
                listInterestModelsUser = new ArrayList<>();
        } catch (Exception e) {
            e.printStackTrace();
        }

        for (int i = 0; i < listInterestModelFull.size(); i++) {

            InterestModel interestModelo = new InterestModel();

            for (InterestModel interestModel : listInterestModelsUser) {
                if (listInterestModelFull.get(i).id == interestModel.id) {
                    interestModelo.click = 1;
                }
            }

            interestModelo.id = listInterestModelFull.get(i).id;
            interestModelo.name = listInterestModelFull.get(i).name;
            interestModelo.img = listInterestModelFull.get(i).img;

            listInterestModelsChange.add(interestModelo);
        }
        return listInterestModelsChange;
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // The city is dropped only when both fine and coarse location are denied; either one is
        // enough to look it up.
        if (this != null && (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            Log.i(TAG, "NO PERMISSION!");
            _city = null;
        } else {
            try {

                // getLastLocation can return null; getLatitude then throws a NullPointerException,
                // and the catch below sets _city to null.
                Location location = LocationServices.FusedLocationApi.getLastLocation(_googleApiClient);

                Geocoder gcd = new Geocoder(this, Locale.getDefault());

                List<Address> addresses = gcd.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                // Only the first geocoder result is used; an IOException leaves _city with its
                // earlier value.
                if (addresses.size() > 0)
                    _city = addresses.get(0).getLocality();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NullPointerException npe) {
                _city = null;
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.i(TAG, "onConnectionSuspended: " + i);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.i(TAG, "CONNECTION FAILED!");
    }
}
