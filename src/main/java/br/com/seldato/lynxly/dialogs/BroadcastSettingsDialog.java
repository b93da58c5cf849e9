/*
 * Shows one broadcast's cover, title, location, view count and like count in a dialog, and lets
 * the user switch it between public and private, make it the current broadcast, or delete it.
 * setBroadcast must be called before the dialog is created, because onCreateDialog fills the
 * fields from _broadcast straight away; a later call refreshes the layout that is already
 * inflated. Privacy changes and deletion run in AsyncTask workers that call the model off the UI
 * thread. Their results come back on the UI thread, where they update the select icons or notify
 * the deletion listener and close the dialog.
 */
package br.com.seldato.lynxly.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.models.ApplicationModel;
import br.com.seldato.lynxly.models.BroadcastModel;

import com.squareup.picasso.Picasso;

public class BroadcastSettingsDialog extends DialogFragment
        implements View.OnClickListener {
    private static final String TAG = "BroadcastSettingsDialog";

    /**
     * Inflated content view; null until onCreateDialog, which is how setBroadcast knows whether
     * there are fields to refresh.
     */
    private View _dialogLayout;
    /**
     * Model shown and changed by the tasks; it must be set before onCreateDialog reads it.
     */
    private BroadcastModel _broadcast;
    /**
     * Needed for a delete to close the dialog: onPostExecute dismisses only when this is set and
     * the delete returned true.
     */
    private OnBroadcastDeletedListener _listener;

    /**
     * Default constructor
     */
    public BroadcastSettingsDialog() {
    }

    /**
     * Create dialog object
     *
     * @param savedInstanceState previous object savestate
     * @return Dialog object
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The base dialog is not used; the AlertDialog built below is returned instead.
        super.onCreateDialog(savedInstanceState);

        // Get root layout and add click listeners
        _dialogLayout = getActivity().getLayoutInflater()
                                        .inflate(R.layout.dialog_broadcast_settings,
                                            null);

        // The two labels act as a radio pair, and onClick only toggles when the broadcast is in
        // the other state.
        _dialogLayout.findViewById(R.id.lbl_public).setOnClickListener(this);
        _dialogLayout.findViewById(R.id.lbl_private).setOnClickListener(this);

        _dialogLayout.findViewById(R.id.btn_close).setOnClickListener(this);
        _dialogLayout.findViewById(R.id.img_broadcast_cover).setOnClickListener(this);
        _dialogLayout.findViewById(R.id.btn_trash).setOnClickListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(_dialogLayout);

        // Fills the fields before create, so _broadcast must already be set.
        this.upDateFields();

        return builder.create();
    }

    /**
     * On click listener
     *
     * @param v Pressed button
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_close:
                this.dismiss();
                break;
            case R.id.img_broadcast_cover:
                // Makes this broadcast the application's current one, passing along the texture
                // view found in this layout.
                ApplicationModel.getInstance().setCurrentBroadcast(_broadcast,
                            _dialogLayout.findViewById(R.id.texture));
                break;
            case R.id.btn_trash:
                // Asks for confirmation first; only the positive button starts the delete, and
                // cancel just closes the prompt.
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext(),
                        R.style.Base_Theme_AppCompat_Light_Dialog);
                builder.setMessage(R.string.do_you_want_to_delete_broadcast);
                builder.setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            new DeleteBroadcastTask().execute();
                        }
                    }
                );
                builder.setNegativeButton(R.string.cancel, null);
                AlertDialog alert = builder.create();
                alert.show();
                break;
            case R.id.lbl_public:
                // Public on a private broadcast toggles it; public on a public one does nothing,
                // so repeated taps on the selected label send no request. The private label
                // mirrors this.
                if (_broadcast.getIsPrivate()) {
                    new TogglePrivateTask().execute();
                }

                break;
            case R.id.lbl_private:
                if (_broadcast.getIsPrivate() == false) {
                    new TogglePrivateTask().execute();
                }

                break;
        }
    }

    /**
     * Set private status (when clicked on public/private labels)
     */
    public void setPrivateStatus(boolean isPrivate) {
        // Changes icons only: true marks private selected and public off, false the reverse, and
        // the model is left as it is.
        if (isPrivate) {
            ((TextView) _dialogLayout.findViewById(R.id.lbl_public))
                    .setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.ic_select_off,
                                0, 0,
                            0);

            ((TextView) _dialogLayout.findViewById(R.id.lbl_private))
                    .setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.ic_select_on,
                            0, 0,
                            0);
        } else {
            ((TextView) _dialogLayout.findViewById(R.id.lbl_public))
                    .setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_select_on,
                        0, 0,
                        0);

            ((TextView) _dialogLayout.findViewById(R.id.lbl_private))
                    .setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.ic_select_off,
                            0, 0,
                            0);
        }
    }

    /**
     * Update all fields with data
     */
    private void upDateFields() {
        this.setPrivateStatus(_broadcast.getIsPrivate());

        // An empty URL loads the placeholder directly; a non-empty URL that fails to load falls
        // back to the same placeholder.
        if (_broadcast.getThumbnailURL().equals("") == false) {
            Picasso.with(Application.getContext())
                    .load(_broadcast.getThumbnailURL())
                    .error(R.drawable.img_placeholder_thumbnail)
                    .into((ImageView) _dialogLayout.findViewById(R.id.img_broadcast_cover));
        } else {
            Picasso.with(Application.getContext())
                    .load(R.drawable.img_placeholder_thumbnail)
                    .into((ImageView) _dialogLayout.findViewById(R.id.img_broadcast_cover));
        }

        ((TextView) _dialogLayout.findViewById(R.id.txt_title)).
                setText(_broadcast.getTitle());

        ((TextView) _dialogLayout.findViewById(R.id.txt_location)).
                setText(_broadcast.getLocation());

        ((TextView) _dialogLayout.findViewById(R.id.lbl_online_users)).
                setText(String.valueOf(_broadcast.getViewsCount()));

        ((TextView) _dialogLayout.findViewById(R.id.lbl_likes)).
                setText(String.valueOf(_broadcast.getLikesCount()));
    }

    /**
     * Fill dialog fields with existant broadcast data
     *
     * @param broadcast Broadcast model object
     */
    public void setBroadcast(BroadcastModel broadcast) {
        _broadcast = broadcast;

        // Before onCreateDialog there are no views to fill; the stored model is used when the
        // dialog is created.
        if (_dialogLayout != null) {
            this.upDateFields();
        }
    }

    /**
     * Set listener to be called when the broadcast is deleted
     *
     * @param listener Listener to be called back when the broadcast is deleted
     */
    public void setOnDeletedListener(BroadcastSettingsDialog.OnBroadcastDeletedListener listener) {
        _listener = listener;
    }

    /**
     * Async task to delete the current specified broadcast
     */
    private class DeleteBroadcastTask extends AsyncTask<Void, Void, Boolean> {
        protected void onPreExecute() {

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Stays false if delete throws, so an error never counts as a deletion.
            boolean result = false;

            try {
                result = _broadcast.delete();
            } catch (Exception e) {
                e.printStackTrace();
                // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, so a
                // thrown error gives the connection toast, not the delete error toast.
                cancel(true);
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean deleted) {
            // Success with a listener notifies it and then closes; a false result, or no listener,
            // shows the delete error toast and keeps the dialog open.
            if ((_listener != null) && (deleted == true)) {
                _listener.onBroadcastDeleted(_broadcast);
                BroadcastSettingsDialog.this.dismiss();
            } else {
                Application.showToast(R.string.delete_broadcast_error);
            }
        }

        @Override
        protected void onCancelled() {
            Application.showToast(R.string.connection_error);
        }
    }

    /**
     * Async task to change broadcast private/public status
     */
    private class TogglePrivateTask extends AsyncTask<Void, Void, Boolean> {
        protected void onPreExecute() {

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // The icons then follow whatever getIsPrivate returns after this call, rather than
                // an assumed flip of the old value.
                _broadcast.togglePrivateStatus();
            } catch (Exception e) {
                e.printStackTrace();
                // After cancelling, onPostExecute is skipped, so the icons stay unchanged and only
                // the connection toast shows.
                cancel(true);
            }

            return _broadcast.getIsPrivate();
        }

        @Override
        protected void onPostExecute(Boolean isPrivate) {
            // Runs on the UI thread, where the label views can be changed.
            BroadcastSettingsDialog.this.setPrivateStatus(isPrivate);
        }

        @Override
        protected void onCancelled() {
            Application.showToast(R.string.connection_error);
        }
    }

    /**
     * Listener interface for deleted broadcast
     */
    public interface OnBroadcastDeletedListener {
        /**
         * Receives the deleted model before the dialog dismisses itself.
         */
        void onBroadcastDeleted(BroadcastModel broadcast);
    }
}
