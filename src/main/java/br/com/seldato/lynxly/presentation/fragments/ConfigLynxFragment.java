/*
 * Settings screen with actions to share, contact by email, open a help dialog, change interests,
 * and pick a dark or light theme. The theme choice is a boolean stored under Application.LAST_TEMA
 * in the application's SharedPreferences, where true means dark. loadView reads it to mark the
 * selected checkbox, and ChangeTema writes it. After each write the host activity is recreated,
 * and the static changeStyle flag records that a theme change happened.
 */
package br.com.seldato.lynxly.presentation.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.models.ApplicationModel;
import br.com.seldato.lynxly.presentation.activities.InterestActivity;
import br.com.seldato.lynxly.presentation.dialogs.ChooseYoutubeDialog;

import java.util.concurrent.ExecutionException;

public class ConfigLynxFragment extends Fragment implements View.OnClickListener {


    private ImageView imgDark;
    private ImageView imgLight;
    /**
     * Set to true by ChangeTema after a theme write; this class never resets it.
     */
    public static boolean changeStyle;

    @Nullable
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View _rootView = inflater.inflate(R.layout.fragment_config_lynx, container, false);

        _rootView.findViewById(R.id.txt_share_friends).setOnClickListener(this);
        _rootView.findViewById(R.id.txt_contactus).setOnClickListener(this);
        _rootView.findViewById(R.id.txt_help).setOnClickListener(this);
        _rootView.findViewById(R.id.txt_change_interest).setOnClickListener(this);

        imgLight = (ImageView) _rootView.findViewById(R.id.img_checkbox_light);
        imgLight.setOnClickListener(this);

        imgDark = (ImageView) _rootView.findViewById(R.id.img_checkbox_dark);
        imgDark.setOnClickListener(this);

        loadView();

        return _rootView;
    }

    private void loadView() {
        // Defaults to true, so with no stored value the dark option shows as selected.
        if(Application.getInstance().sp.getBoolean(Application.LAST_TEMA, true)){
            imgDark.setImageResource(R.drawable.ic_select_on);
            imgLight.setImageResource(R.drawable.ic_select_off);
        } else {
            imgDark.setImageResource(R.drawable.ic_select_off);
            imgLight.setImageResource(R.drawable.ic_select_on);
        }
    }

    @Override
    public void onClick(View v) {
        v.startAnimation(AnimationUtils.loadAnimation(
                getActivity(),
                R.anim.click_image_button));

        switch (v.getId()) {
            case R.id.txt_share_friends:
                // Shares the two concatenated messages through the current activity tracked by
                // ApplicationModel.
                ApplicationModel.getInstance().getCurrentActivity()
                        .share(getString(R.string.enjoy_share_msg)
                                + getString(R.string.lynx_home_share_msg));
                break;
            case R.id.txt_contactus:
                // SENDTO with a mailto URI limits the chooser to email apps; the subject is fixed
                // to "Contato".
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:contact@app.example")); // only email apps should handle this
                intent.putExtra(Intent.EXTRA_EMAIL, "contact@app.example");
                intent.putExtra(Intent.EXTRA_SUBJECT, "Contato");
                startActivity(intent);
                break;
            case R.id.txt_help:
                ChooseYoutubeDialog chooseYoutubeDialog = new ChooseYoutubeDialog();
                if(!chooseYoutubeDialog.isVisible()){
                    // ChooseYoutubeDialog is shown through the activity's platform FragmentManager
                    // rather than the support one.
                    chooseYoutubeDialog.show(getActivity().getFragmentManager(),
                            "chooseYoutubeDialog");
                }
                break;
            case R.id.txt_change_interest:
                Intent intent1 = new Intent(getActivity(),
                        InterestActivity.class);
                // Opens InterestActivity with the "interest" extra set to "changeInterest".
                intent1.putExtra("interest", "changeInterest");
                startActivity(intent1);
                break;
            case R.id.img_checkbox_light:
                try {
                    // get() waits until doInBackground has written the preference, so recreate
                    // runs after the new value is stored. An interruption or failure is only
                    // logged, and recreate still runs.
                    AsyncTask<Void, Void, Void> task = new ChangeTema(false).execute();
                    task.get();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
                getActivity().recreate();
                break;
            case R.id.img_checkbox_dark:
                try {
                    AsyncTask<Void, Void, Void> task = new ChangeTema(true).execute();
                    task.get();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
                getActivity().recreate();
                break;
        }
    }

    private class ChangeTema extends AsyncTask<Void, Void, Void>{

        /**
         * True stores the dark theme, false the light one.
         */
        private boolean temaDark;

        public ChangeTema(boolean temaDark){
            this.temaDark = temaDark;
        }

        @Override
        protected Void doInBackground(Void... params) {
            SharedPreferences.Editor editor = Application.getInstance().sp.edit();
            editor.putBoolean(Application.getInstance().LAST_TEMA, temaDark);
            // apply updates the in-memory preferences at once and writes them to disk in the
            // background.
            editor.apply();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Mirrors loadView so the checkboxes match the value just written.
            if(temaDark){
                imgDark.setImageResource(R.drawable.ic_select_on);
                imgLight.setImageResource(R.drawable.ic_select_off);
            } else {
                imgDark.setImageResource(R.drawable.ic_select_off);
                imgLight.setImageResource(R.drawable.ic_select_on);
            }
            changeStyle = true;
        }
    }
}
