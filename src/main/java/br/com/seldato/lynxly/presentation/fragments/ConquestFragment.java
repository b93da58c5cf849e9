/*
 * Lists achievements inside a ProfileActivity, which it casts its host to. onAttach builds a label
 * of the form "earned / total" followed by the achievements string. It counts the earned items
 * from the logged user's achievements and the total from the activity's listAchievementModels, so
 * 3 earned of 10 reads "3 / 10 " plus that string. onCreateView inflates once and caches the root,
 * sets up a list with refresh turned off, and writes the label into the activity's txtInf. It
 * fills CoquestAdapter with the achievements of the activity's _person.
 */
package br.com.seldato.lynxly.presentation.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.presentation.activities.ProfileActivity;
import br.com.seldato.lynxly.presentation.adapters.CoquestAdapter;

public class ConquestFragment extends Fragment {

    protected RecyclerView _recycleView;
    protected TextView _lblNoResult;
    protected TextView _txtLabel;
    protected SwipeRefreshLayout _swipeRefreshLayout;
    protected Button _btnTryAgain;
    private String achievementsLabel;
    protected Handler _handler = new Handler(Looper.getMainLooper());
    public CoquestAdapter coquestAdapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // When the person or its achievements list is null, the label stays null and the info text
        // shows empty.
        if(Application.getInstance().getLoggedUser().getPerson() != null &&
                Application.getInstance().getLoggedUser().getPerson().achievementsModels != null) {
            achievementsLabel = Application
                    .getInstance().getLoggedUser()
                    .getPerson().achievementsModels.size() + " / "
                    + String.valueOf(((ProfileActivity) getActivity())
                    .listAchievementModels.size()) + " "
                    + getString(R.string.achievements);
        }
    }

    /**
     * Cached root view, reused by later onCreateView calls.
     */
    private View _rootView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Later calls return the same view with its adapter already set, without inflating again.
        if(_rootView == null) {
            super.onCreateView(inflater, container, savedInstanceState);
            _rootView = inflater.inflate(R.layout.fragment_list, container, false);

            _txtLabel = (TextView) _rootView
                    .findViewById(R.id.lbl_title);

            _lblNoResult = (TextView) _rootView
                    .findViewById(R.id.lbl_no_result);

            _btnTryAgain = (Button) _rootView
                    .findViewById(R.id.btn_try_again);

            _swipeRefreshLayout = (SwipeRefreshLayout) _rootView
                    .findViewById(R.id.swipe_refresh_layout);
            // Pull-to-refresh is switched off; the colour scheme only matters if it is enabled
            // elsewhere.
            _swipeRefreshLayout.setEnabled(false);
            _swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.darker_gray);

            _recycleView = (RecyclerView) _rootView
                    .findViewById(R.id.recycler_view);
            // Fixed size lets the RecyclerView skip relayout when item content changes.
            _recycleView.setHasFixedSize(true);
            _recycleView.setLayoutManager(new LinearLayoutManager(Application.getContext()));

            ((ProfileActivity) getActivity()).txtInf = (TextView) _rootView.findViewById(R.id.lbl_inf);
            ((ProfileActivity) getActivity()).txtInf.setVisibility(View.VISIBLE);
            ((ProfileActivity) getActivity()).txtInf.setText(achievementsLabel);
            // The adapter reads the activity's _person achievements, not the logged user's list
            // counted in onAttach.
            coquestAdapter = new CoquestAdapter(((ProfileActivity) getActivity())._person.achievementsModels);
            _recycleView.setAdapter(coquestAdapter);
        }
        return _rootView;
    }

}
