/*
 * Shows a list of donations made in a vertical RecyclerView, using one DonationModel. The model
 * comes in through the constructor, or from ProfileActivity's static donationModel when the
 * no-argument constructor runs. onCreateView then inflates the layout and hands that model to a
 * DonationsMadeAdapter. Clicks are accepted but do nothing.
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

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.models.DonationModel;
import br.com.seldato.lynxly.presentation.activities.ProfileActivity;
import br.com.seldato.lynxly.presentation.adapters.DonationsMadeAdapter;

public class RealizeFragment extends Fragment implements View.OnClickListener {
    private RecyclerView _recycleView;
    private DonationModel donationModel;

    /**
     * Used when the system re-creates this fragment; it shows the model DonationActivity shows.
     */
    public RealizeFragment() {
        // The static field is read once, at construction, so the fragment keeps whatever model
        // ProfileActivity held at that moment.
        this(ProfileActivity.donationModel);
    }

    public RealizeFragment(DonationModel donationModel) {
        super();
        this.donationModel = donationModel;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View _rootView = inflater.inflate(R.layout.fragment_realize, container, false);

        //Setup of RecycleView
        _recycleView = (RecyclerView) _rootView.findViewById(R.id.recycler_view);
        // setHasFixedSize tells RecyclerView that item changes never resize the list itself, so
        // those changes skip a full layout pass.
        _recycleView.setHasFixedSize(true);
        _recycleView.setLayoutManager(new LinearLayoutManager(Application.getContext()));
        // The field is set only in the constructors, so each view created for this fragment shows
        // the same model.
        _recycleView.setAdapter(new DonationsMadeAdapter(donationModel));

        return _rootView;
    }

    @Override
    public void onClick(View v) {

    }
}
