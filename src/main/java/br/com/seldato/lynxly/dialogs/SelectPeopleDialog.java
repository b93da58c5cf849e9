/*
 * Shows a dialog where the user picks people from their mutual followers and hands the adapter's
 * selected list to a listener when the dialog closes. onCreateDialog binds the views and
 * listeners, then starts GetMutualFollowersTask, which hides everything behind a progress bar
 * until the data returns and then shows either the selectable list or a no-results message. The
 * filter box and the "last private group" checkbox both work through PersonAdapter: typing calls
 * filter on the adapter instance, and toggling the checkbox adds or removes the last group through
 * PersonAdapter's static methods. The checkbox state lives in a static field, so it carries over
 * to later instances until clearStaticsProperties resets it.
 */
package br.com.seldato.lynxly.dialogs;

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
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.adapters.PersonAdapter;
import br.com.seldato.lynxly.components.LynxEditText;
import br.com.seldato.lynxly.components.LynxTextView;
import br.com.seldato.lynxly.models.ApplicationModel;
import br.com.seldato.lynxly.models.BroadcastModel;
import br.com.seldato.lynxly.models.PersonModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SelectPeopleDialog extends DialogFragment
        implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener,
        TextWatcher {
    private static final String TAG = "PersonProfileDialog";

    public interface OnGroupSelectedListener {
        void onGroupSelected(List<String> selectedGroup);
    }

    /**
     * Shared by every instance, so the next dialog opens with the checkbox as the user last left
     * it; only onCheckedChanged and clearStaticsProperties change it.
     */
    private static boolean _lastGroupIsChecked = false;

    private LynxTextView _lblTitle;
    private LynxTextView _lblLastPrivateBroadcast;
    private LynxEditText _inputFilter;
    private LynxTextView _lblNoResults;
    private LynxTextView _lblMutualFollowers;
    private ImageView _imgMutualFollowers;
    private CheckBox _checkLastPrivateGroup;
    private ProgressBar _loadIcon;
    private RecyclerView _lstPeople;
    private Button _btnOk;

    private View _dialogLayout;
    private OnGroupSelectedListener _listener;
    /**
     * Set only in onPostExecute when a last private broadcast exists; until then it is null and
     * checkbox changes are ignored.
     */
    private List<String> _lastPrivateGroup;

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        _dialogLayout = getActivity().getLayoutInflater().inflate(R.layout.dialog_select_people, null);

        _lblTitle = (LynxTextView) _dialogLayout.findViewById(R.id.lbl_title);
        _lblTitle.setOnClickListener(this);

        _lblLastPrivateBroadcast = (LynxTextView) _dialogLayout.findViewById(R.id.lbl_last_broadcast);
        _lblNoResults = (LynxTextView) _dialogLayout.findViewById(R.id.lbl_no_result);
        _lblMutualFollowers = (LynxTextView) _dialogLayout.findViewById(R.id.lbl_mutual);
        _inputFilter = (LynxEditText) _dialogLayout.findViewById(R.id.input_filter);
        _inputFilter.addTextChangedListener(this);
        _checkLastPrivateGroup = (CheckBox) _dialogLayout.findViewById(R.id.checkbox_last_people);
        _checkLastPrivateGroup.setOnCheckedChangeListener(this);
        // This runs before the task has loaded _lastPrivateGroup, so any listener call it triggers
        // hits the null guard and leaves the static flag and the adapter's selection untouched.
        _checkLastPrivateGroup.setChecked(_lastGroupIsChecked);

        _loadIcon = (ProgressBar) _dialogLayout.findViewById(R.id.load_icon);
        _imgMutualFollowers = (ImageView) _dialogLayout.findViewById(R.id.img_mutual);

        _lstPeople = (RecyclerView) _dialogLayout.findViewById(R.id.lst_people);
        _lstPeople.setHasFixedSize(true);
        _lstPeople.setLayoutManager(new LinearLayoutManager(Application.getContext()));

        _btnOk = (Button) _dialogLayout.findViewById(R.id.btn_ok);
        _btnOk.setOnClickListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(_dialogLayout);

        // Started last, after every view field is assigned, because onPreExecute touches those
        // fields at once.
        new GetMutualFollowersTask().execute();

        return builder.create();
    }

    @Override
    public void onClick(View v) {
        // Tapping either the title or the OK button closes the dialog, which goes through
        // onDismiss and reports the selection.
        switch (v.getId()) {
            case R.id.lbl_title:
            case R.id.btn_ok:
                dismiss();
                break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The listener always gets a new list; it is empty when no adapter was set, for example
        // when there were no mutual followers or the load failed.
        if (_listener != null) {
            List<String> group = new ArrayList<>();
            if (_lstPeople.getAdapter() != null) {
                group.addAll(((PersonAdapter) _lstPeople.getAdapter()).getSelectedList());
            }

            _listener.onGroupSelected(group);
        }

        super.onDismiss(dialog);
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // With no last group, or an empty one, toggling does nothing, and the static flag is not
        // updated either.
        if (_lastPrivateGroup != null && _lastPrivateGroup.size() > 0) {
            // Reads the checkbox itself rather than isChecked; both hold the same state when the
            // call comes from the checkbox.
            _lastGroupIsChecked = _checkLastPrivateGroup.isChecked();

            if (_lastGroupIsChecked) {
                PersonAdapter.addToSelectedList(_lastPrivateGroup);
            } else {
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

    /**
     * Filtering runs only once the list has an adapter; before the data loads, typed text is not
     * applied to a later adapter.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (_lstPeople.getAdapter() != null) {
            String query = _inputFilter.getText().toString();
            ((PersonAdapter) _lstPeople.getAdapter()).filter(query);
        }
    }

    /**
     * Fetches the current user's mutual followers off the UI thread; the result map carries the
     * people list under "followAndFollowers" and the last private broadcast under "last".
     */
    private class GetMutualFollowersTask extends AsyncTask<Void, Void, Map<String, Object>> {
        /**
         * Every view except the progress bar is hidden until the result decides what to show.
         */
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
        protected Map<String, Object> doInBackground(Void... params) {
            Map<String, Object> result = null;
            try {
                result = ApplicationModel.getInstance().getUser().getMutualFollowers();
            } catch (Exception e) {
                e.printStackTrace();
                cancel(true);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Map<String, Object> result) {
            _loadIcon.setVisibility(View.GONE);

            ArrayList<PersonModel> mutualFollowers = (ArrayList<PersonModel>) result.get("followAndFollowers");
            BroadcastModel lastPrivateBroadcast = (BroadcastModel) result.get("last");

            _btnOk.setVisibility(View.VISIBLE);

            // A null or empty list shows the no-results label and image, and no adapter is set, so
            // the filter and onDismiss skip the adapter.
            if (mutualFollowers == null || mutualFollowers.size() <= 0) {
                _lblNoResults.setVisibility(View.VISIBLE);
                _imgMutualFollowers.setVisibility(View.VISIBLE);
            } else {
                _lblMutualFollowers.setVisibility(View.VISIBLE);
                _inputFilter.setVisibility(View.VISIBLE);
                _lstPeople.setVisibility(View.VISIBLE);
                _lstPeople.setAdapter(new PersonAdapter(mutualFollowers, PersonAdapter.SELECT_TYPE, PersonAdapter.DARK_STYLE));

                // The last-group checkbox appears only when there are mutual followers and a last
                // private broadcast; its text is the title and creation date on two lines.
                if (lastPrivateBroadcast != null) {
                    _lblLastPrivateBroadcast.setVisibility(View.VISIBLE);
                    _checkLastPrivateGroup.setVisibility(View.VISIBLE);

                    _lastPrivateGroup = lastPrivateBroadcast.getPrivateGroup();
                    _checkLastPrivateGroup.setText(lastPrivateBroadcast.getTitle() + "\n"
                            + lastPrivateBroadcast.getCreatedDate());

                    Log.i(TAG, "Last broadcast: " + lastPrivateBroadcast.getTitle());
                }
            }
        }

        /**
         * Leaves the OK button as the only control so the user can still close the dialog after
         * the connection error toast.
         */
        @Override
        protected void onCancelled() {
            _loadIcon.setVisibility(View.GONE);
            _btnOk.setVisibility(View.VISIBLE);
            Application.showToast(R.string.connection_error);
        }
    }

    /**
     * Resets the shared checkbox state so the next dialog opens unchecked.
     */
    public static void clearStaticsProperties() {
        _lastGroupIsChecked = false;
    }

    public void setOnGroupSelectedListener(OnGroupSelectedListener listener) {
        _listener = listener;
    }
}
