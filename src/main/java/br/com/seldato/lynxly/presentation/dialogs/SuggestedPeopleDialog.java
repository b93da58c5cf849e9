/*
 * Shows a list of suggested people in a read-only, dark-styled PersonAdapter, and closes when the
 * title is tapped. The data can arrive before or after the views exist. If setData comes first,
 * the list is stored and onCreateDialog builds the adapter from it. If it comes later, setData
 * builds the adapter itself, but only when none exists yet.
 */
package br.com.seldato.lynxly.presentation.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.models.Person;
import br.com.seldato.lynxly.presentation.adapters.PersonAdapter;

import java.util.List;

public class SuggestedPeopleDialog extends DialogFragment implements View.OnClickListener {

    private View _dialogLayout;
    private TextView _lblTitle;
    private RecyclerView _lstPeople;
    /**
     * Kept so onCreateDialog can build the adapter when setData was called before the views
     * existed.
     */
    private List<Person> _data;

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        _dialogLayout = getActivity().getLayoutInflater().inflate(R.layout.dialog_suggested_people, null);

        _lblTitle = (TextView) _dialogLayout.findViewById(R.id.lbl_title);
        _lblTitle.setOnClickListener(this);
        _lstPeople = (RecyclerView) _dialogLayout.findViewById(R.id.lst_people);
        _lstPeople.setHasFixedSize(true);
        _lstPeople.setLayoutManager(new LinearLayoutManager(Application.getContext()));
        // With no data yet, the list stays empty until setData is called.
        if (_data != null) {
            _lstPeople.setAdapter(new PersonAdapter(_data,
                    PersonAdapter.SIMPLE_TYPE, PersonAdapter.DARK_STYLE));
        }


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(_dialogLayout);
        return builder.create();
    }

    @Override
    public void onClick(View v) {
        v.startAnimation(AnimationUtils.loadAnimation(this.getActivity(), R.anim.click_image_button));
        switch (v.getId()) {
            case R.id.lbl_title:
                dismiss();
                break;
        }
    }

    //Public
    public void setData(List<Person> data) {
        _data = data;

        // Before onCreateDialog, _lstPeople is null and the data is only stored.
        if (_lstPeople != null) {
            // Once an adapter exists, later calls only replace _data. For example, a second
            // setData with a new list leaves the first list on screen.
            if (_lstPeople.getAdapter() == null) {
                // The same dark style as in onCreateDialog.
                _lstPeople.setAdapter(new PersonAdapter(_data,
                        PersonAdapter.SIMPLE_TYPE, PersonAdapter.DARK_STYLE));
            }
        }
    }
}
