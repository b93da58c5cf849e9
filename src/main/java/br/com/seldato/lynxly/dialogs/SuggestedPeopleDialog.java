/*
 * Shows a list of suggested people in a dialog that the user closes by tapping the title. The list
 * may be supplied before or after the dialog's views exist: setData stores it and, if the
 * RecyclerView is already built without an adapter, attaches one at once. Otherwise onCreateDialog
 * attaches the adapter from the stored data. Both paths use the same adapter type and style.
 */
package br.com.seldato.lynxly.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.adapters.PersonAdapter;
import br.com.seldato.lynxly.components.LynxTextView;
import br.com.seldato.lynxly.models.PersonModel;

import java.util.List;

public class SuggestedPeopleDialog extends DialogFragment
        implements View.OnClickListener {

    private List<PersonModel> _data;

    private LynxTextView _lblTitle;
    private RecyclerView _lstPeople;
    private View _dialogLayout;

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        _dialogLayout = getActivity().getLayoutInflater().inflate(R.layout.dialog_suggested_people, null);

        _lblTitle = (LynxTextView) _dialogLayout.findViewById(R.id.lbl_title);
        _lblTitle.setOnClickListener(this);

        _lstPeople = (RecyclerView) _dialogLayout.findViewById(R.id.lst_people);
        _lstPeople.setHasFixedSize(true);
        _lstPeople.setLayoutManager(new LinearLayoutManager(Application.getContext()));

        // Covers setData being called before the dialog was created; without stored data the list
        // stays empty until setData runs.
        if (_data != null) {
            _lstPeople.setAdapter(new PersonAdapter(_data, PersonAdapter.SIMPLE_TYPE, PersonAdapter.DARK_STYLE));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(_dialogLayout);

        return builder.create();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lbl_title:
                dismiss();
                break;
        }
    }

    public void setData(List<PersonModel> data) {
        _data = data;

        // The adapter is attached only once; a later setData call stores the new list but does not
        // replace an existing adapter.
        if (_lstPeople != null && _lstPeople.getAdapter() == null) {
            _lstPeople.setAdapter(new PersonAdapter(_data, PersonAdapter.SIMPLE_TYPE, PersonAdapter.DARK_STYLE));
        }
    }
}
