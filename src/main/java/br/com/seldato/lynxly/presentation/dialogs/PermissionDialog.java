/*
 * Shows a permission prompt for a BroadcastActivity, built from an array of Android permission
 * names. onCreateDialog restores that array from saved state when present, then makes clickable
 * only the camera, microphone and location rows whose permission is in the array. Tapping one of
 * those rows dims it and passes that single permission to the host's requestPermissions, while
 * tapping the title closes the dialog and forwards a back press. The array is the only state saved
 * across re-creation.
 */
package br.com.seldato.lynxly.presentation.dialogs;

import android.Manifest;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.models.PermissionModel;
import br.com.seldato.lynxly.presentation.activities.BroadcastActivity;

import java.util.List;

public class PermissionDialog extends DialogFragment implements View.OnClickListener {

    private View dialogLayout;
    private LinearLayout imgCamera;
    private LinearLayout imgFone;
    private LinearLayout imgLocalizacao;
    /**
     * Permission names to offer, read by onCreateDialog, saved in onSaveInstanceState and passed
     * to the activity's status check. It must be non-null by the time the dialog is built, because
     * the loop over it does not check for null.
     */
    private String[] arrPerms;

    /**
     * Used when the system re-creates the dialog; arrPerms then comes from the saved state.
     */
    public PermissionDialog(){
        super();
    }

    public PermissionDialog(String[] arrPerms){
        super();
        this.arrPerms = arrPerms;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key that onCreateDialog reads, so a dialog re-created through the
        // no-argument constructor gets its permissions back. Row states are not saved, so a
        // rebuilt dialog inflates fresh rows.
        outState.putStringArray("arrPerms", arrPerms);
    }

    /**
     * Create dialog view
     *
     * @param savedInstanceState {@link Bundle} Instance saved information
     * @return Dialog Builded dialog
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
            arrPerms = savedInstanceState.getStringArray("arrPerms");

        dialogLayout = getActivity().getLayoutInflater().inflate(R.layout.dialog_permission, null);

        dialogLayout.findViewById(R.id.lbl_title).setOnClickListener(this);

        imgCamera = (LinearLayout) dialogLayout.findViewById(R.id.linear_btn_camera);
        imgFone = (LinearLayout) dialogLayout.findViewById(R.id.linear_btn_microfone);
        imgLocalizacao = (LinearLayout) dialogLayout.findViewById(R.id.linear_btn_localization);

        // Enable the buttons of the permissions that are requested
        for (String value: arrPerms ) {
            if(value.equals(Manifest.permission.CAMERA)){
                imgCamera.setClickable(true);
                imgCamera.setAlpha(1.0f);
                imgCamera.setOnClickListener(this);
            }

            if(value.equals(Manifest.permission.RECORD_AUDIO)){
                imgFone.setClickable(true);
                imgFone.setAlpha(1.0f);
                imgFone.setOnClickListener(this);
            }

            if(value.equals(Manifest.permission.ACCESS_COARSE_LOCATION)){
                imgLocalizacao.setClickable(true);
                imgLocalizacao.setAlpha(1.0f);
                imgLocalizacao.setOnClickListener(this);
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogLayout);

        return builder.create();
    }

    @Override
    public void onClick(View view) {
        view.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.click_image_button));

        switch (view.getId()) {

            // Closes the dialog and then forwards a back press to the host, which must be a
            // BroadcastActivity or the cast throws.
            case R.id.lbl_title:

                dismiss();
                ((BroadcastActivity)getActivity()).onBackPressed();
                break;

            case R.id.linear_btn_camera:

                // Disabling and dimming to 0.15 alpha before the request keeps this row from being
                // tapped again in this dialog instance.
                imgCamera.setEnabled(false);
                imgCamera.setAlpha(0.15f);
                ((BroadcastActivity)getActivity()).requestPermissions(Manifest.permission.CAMERA);
                break;

            case R.id.linear_btn_microfone:

                imgFone.setEnabled(false);
                imgFone.setAlpha(0.15f);
                ((BroadcastActivity)getActivity()).requestPermissions(Manifest.permission.RECORD_AUDIO);
                break;

            case R.id.linear_btn_localization:

                imgLocalizacao.setEnabled(false);
                imgLocalizacao.setAlpha(0.15f);
                ((BroadcastActivity)getActivity()).requestPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
                break;
        }
    }

    /**
     * Checks if the activity reports a status for any of the requested permissions
     **/
    private boolean verifyPermission() {

        boolean result = false;

        // Returns true when the activity gives back a non-empty list for arrPerms; a null or empty
        // list gives false.
        List<PermissionModel> permissions = ((BroadcastActivity)getActivity()).checkPermissionStatus(arrPerms);

        if (permissions != null && permissions.size() > 0) {
            result = true;
        }


        return result;
    }
}
