/*
 * Lets the user pick people from their mutual followers and reports the chosen ones when the
 * dialog closes. onCreateDialog wires the views and starts MutualFollowersTask, which hides
 * everything but a spinner, fetches the followers off the main thread, then shows either a
 * selectable PersonAdapter list with a filter box or a no-results state. Filter text goes to the
 * adapter's filter, and the checkbox adds or removes the last private group through
 * PersonAdapter's static selection methods. onDismiss copies the adapter's selection to the
 * registered listener. The checkbox state lives in a static field, so it carries over to later
 * instances until clearStaticsProperties resets it.
 */
package br.com.seldato.lynxly.presentation.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.models.Person;
import br.com.seldato.lynxly.presentation.adapters.PersonAdapter;
import br.com.seldato.lynxly.utils.Util;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

public class SelectPeopleDialog extends DialogFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, TextWatcher {

    private static final String TAG = "PersonProfileDialog";
    /**
     * Static, so the checkbox state survives into the next instance of this dialog; only
     * onCheckedChanged and clearStaticsProperties change it.
     */
    private static boolean _lastGroupIsChecked = false;
    private View _dialogLayout;
    private TextView _lblTitle;
    private TextView _lblLastPrivateBroadcast;
    private TextView _lblNoResults;
    private TextView _lblMutualFollowers;
    private EditText _inputFilter;
    private CheckBox _checkLastPrivateGroup;
    private ProgressBar _loadIcon;
    private ImageView _imgMutualFollowers;
    private RecyclerView _lstPeople;
    private Button _btnOk;

    //Call back
    private OnGroupSelectedListener _listener;

    //Data
    private List<String> _lastPrivateGroup;

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog made by super is discarded; the AlertDialog built below is the one returned.
        super.onCreateDialog(savedInstanceState);

        // Inflated with no parent, because the view is handed to the AlertDialog through setView
        // rather than attached here.
        _dialogLayout = getActivity().getLayoutInflater().inflate(R.layout.dialog_select_people, null);

        _lblTitle = (TextView) _dialogLayout.findViewById(R.id.lbl_title);
        _lblTitle.setOnClickListener(this);

        _lblLastPrivateBroadcast = (TextView) _dialogLayout.findViewById(R.id.lbl_last_broadcast);
        _lblNoResults = (TextView) _dialogLayout.findViewById(R.id.lbl_no_result);

        _lblMutualFollowers = (TextView) _dialogLayout.findViewById(R.id.lbl_mutual);

        //Input Filter
        _inputFilter = (EditText) _dialogLayout.findViewById(R.id.input_filter);
        _inputFilter.addTextChangedListener(this);

        _checkLastPrivateGroup = (CheckBox) _dialogLayout.findViewById(R.id.checkbox_last_people);
        _checkLastPrivateGroup.setOnCheckedChangeListener(this);
        // The listener is registered first. Restoring true on an unchecked box therefore fires
        // onCheckedChanged, which does nothing while _lastPrivateGroup is null or empty.
        _checkLastPrivateGroup.setChecked(_lastGroupIsChecked);

        _loadIcon = (ProgressBar) _dialogLayout.findViewById(R.id.load_icon);
        _imgMutualFollowers = (ImageView) _dialogLayout.findViewById(R.id.img_mutual);
        _lstPeople = (RecyclerView) _dialogLayout.findViewById(R.id.lst_people);
        _lstPeople.setHasFixedSize(true);
        // The linear manager gives a vertical list; fixed size is set because the adapter's
        // contents do not change the RecyclerView's own size.
        _lstPeople.setLayoutManager(new LinearLayoutManager(Application.getContext()));

        _btnOk = (Button) _dialogLayout.findViewById(R.id.btn_ok);
        _btnOk.setOnClickListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(_dialogLayout);
        // execute runs onPreExecute right away on this thread, so the views are hidden before the
        // dialog is first shown.
        new MutualFollowersTask().execute();
        return builder.create();
    }


    @Override
    public void onClick(View v) {
        // The title label and the OK button both close the dialog; the selection is then reported
        // from onDismiss.
        switch (v.getId()) {
            case R.id.lbl_title:
            case R.id.btn_ok:
                dismiss();
                break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (_listener != null) {
            // A fresh list is used, so if no adapter exists yet (still loading or the load
            // failed), the listener gets an empty list rather than null.
            List<String> group = new ArrayList<>();
            if (_lstPeople.getAdapter() != null) {
                group.addAll(((PersonAdapter)_lstPeople.getAdapter()).getSelectedList());
            }

            // The listener is called before super.onDismiss tears the dialog down.
            _listener.onGroupSelected(group);
        }

        super.onDismiss(dialog);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // With no stored group, toggling the box changes neither the selection nor the static
        // flag, so the next dialog restores the old state.
        if (_lastPrivateGroup != null && _lastPrivateGroup.size() > 0) {
            _lastGroupIsChecked = _checkLastPrivateGroup.isChecked();
            if (_lastGroupIsChecked) {
                // These are static PersonAdapter calls, so they work even before the list adapter
                // exists.
                PersonAdapter.addToSelectedList(_lastPrivateGroup);
            }
            else {
                PersonAdapter.removeToSelectedList(_lastPrivateGroup);
            }
        }

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // The filter applies only once the list is loaded; until then the input is hidden anyway.
        if (_lstPeople.getAdapter() != null) {
            String query = _inputFilter.getText().toString();
            ((PersonAdapter)_lstPeople.getAdapter()).filter(query);
        }
    }

    //Public
    public static void clearStaticsProperties() {
        // Makes the next dialog start with the checkbox unchecked.
        _lastGroupIsChecked = false;
    }

    public void setOnGroupSelectedListener(OnGroupSelectedListener callback) {
        _listener = callback;
    }

    /**
     * Loads the mutual followers. onPreExecute shows only the spinner, and onPostExecute or
     * onCancelled decides which views come back.
     */
    private class MutualFollowersTask extends AsyncTask<Void, Void, JsonObject> {

        @Override
        protected void onPreExecute() {
            _lblLastPrivateBroadcast.setVisibility(View.GONE);
            _lblNoResults.setVisibility(View.GONE);
            _lblMutualFollowers.setVisibility(View.GONE);
            _inputFilter.setVisibility(View.GONE);
            _checkLastPrivateGroup.setVisibility(View.GONE);
            _imgMutualFollowers.setVisibility(View.GONE);
            _lstPeople.setVisibility(View.GONE);
            _btnOk.setVisibility(View.GONE);
            _loadIcon.setVisibility(View.VISIBLE);
        }

        @Override
        protected JsonObject doInBackground(Void... params) {
            try {
                // Runs as a blocking Retrofit call, which is allowed here because doInBackground
                // is off the main thread.
                Response<JsonObject> response = Application.getInstance().getService().getMutualNewPrivate().execute();
                // A response with a non-success status falls through to null, which onPostExecute
                // shows as no results.
                if (response.isSuccessful()) {
                    return response.body();
                }
            }
            catch (IOException e) {
                e.printStackTrace();
                // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so the
                // null returned below is never displayed.
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(JsonObject jsonObject) {
            _loadIcon.setVisibility(View.GONE);
            List<Person> mutualFollowers = null;
            if (jsonObject != null) {
                // Util.formatPerson extracts the people list stored under this key of the
                // response.
                mutualFollowers = Util.formatPerson("mutuos", jsonObject);
            }

            _btnOk.setVisibility(View.VISIBLE);
            // Only a non-empty list shows the filter and list. A null body, a null list or an
            // empty list shows the no-results label and image.
            if (mutualFollowers != null && mutualFollowers.size() > 0) {
                _lblMutualFollowers.setVisibility(View.VISIBLE);
                _inputFilter.setVisibility(View.VISIBLE);
                _lstPeople.setVisibility(View.VISIBLE);
                // SELECT_TYPE makes rows selectable, and getSelectedList in onDismiss reads that
                // selection.
                _lstPeople.setAdapter(new PersonAdapter(mutualFollowers, PersonAdapter.SELECT_TYPE, PersonAdapter.DARK_STYLE));
            }
            else {
                _lblNoResults.setVisibility(View.VISIBLE);
                _imgMutualFollowers.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onCancelled() {
            // After a network error only the OK button comes back, so the user can still close the
            // dialog.
            _loadIcon.setVisibility(View.GONE);
            _btnOk.setVisibility(View.VISIBLE);
            Application.showToast(R.string.connection_error);
        }
    }

    //Interface
    public interface OnGroupSelectedListener {
        void onGroupSelected(List<String> group);
    }


}
