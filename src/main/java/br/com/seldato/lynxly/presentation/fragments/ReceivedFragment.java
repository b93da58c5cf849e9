/*
 * Shows donations received: a count and a balance taken from the model's donationReceived part,
 * plus a list built by DonationsAdapter. The model comes from the constructor or, by default, from
 * ProfileActivity's static field. Tapping btn_resgate starts DonationAsyncTask.GetMoney with this
 * fragment as delegate. When that task finishes, processFinish turns its APIGenericResponse into a
 * toast.
 */
package br.com.seldato.lynxly.presentation.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.api.APIGenericResponse;
import br.com.seldato.lynxly.interfaces.AsyncTaskDelegate;
import br.com.seldato.lynxly.models.DonationModel;
import br.com.seldato.lynxly.presentation.activities.ProfileActivity;
import br.com.seldato.lynxly.presentation.adapters.DonationsAdapter;
import br.com.seldato.lynxly.service.DonationAsyncTask;

public class ReceivedFragment extends Fragment implements View.OnClickListener, AsyncTaskDelegate {
    private RecyclerView _recycleView;
    public DonationModel donationModel;

    /**
     * Used when the system re-creates this fragment; it shows the model DonationActivity shows.
     */
    public ReceivedFragment() {
        this(ProfileActivity.donationModel);
    }

    public ReceivedFragment(DonationModel donationModel) {
        super();
        this.donationModel = donationModel;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View _rootView = inflater.inflate(R.layout.fragment_received, container, false);

        // Without a model the two labels keep the text the layout gives them, while the list
        // adapter still receives the null model.
        if (donationModel != null) {
            String count = String.valueOf(donationModel.donationReceived.count);
            // Example: a total of 25 is shown as "$ 25". The value is printed as String.valueOf
            // renders it, with no currency formatting.
            String balance = "$ " + String.valueOf(donationModel.donationReceived.total);

            ((TextView) _rootView.findViewById(R.id.txt_count_donation)).setText(count);
            ((TextView) _rootView.findViewById(R.id.txt_balance_donation)).setText(balance);
        }

        _rootView.findViewById(R.id.btn_resgate).setOnClickListener(this);

        //Setup of RecycleView
        _recycleView = (RecyclerView) _rootView.findViewById(R.id.recycler_view);
        _recycleView.setHasFixedSize(true);
        _recycleView.setLayoutManager(new LinearLayoutManager(Application.getContext()));
        _recycleView.setAdapter(new DonationsAdapter(donationModel));

        return _rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_resgate:
                // Each tap creates and runs a new task, which reports back through processFinish.
                new DonationAsyncTask.GetMoney(this).execute();
                break;
        }
    }

    @Override
    public void processFinish(Object object) {

        // A null result shows no toast at all.
        if (object != null) {

            // The cast expects the task to deliver an APIGenericResponse; any other type throws
            // ClassCastException here.
            APIGenericResponse apiGenericResponse = (APIGenericResponse)object;
            String message = "";

            // On failure the server's message is passed on; on success the fixed key
            // "success_donation" is used. Both go through Application.parseApiMessage before being
            // shown.
            if (!apiGenericResponse.success) {
                message = apiGenericResponse.message;
            } else {
                message = "success_donation";
            }

            Application.showToast(Application.parseApiMessage(message));
        }
    }
}
