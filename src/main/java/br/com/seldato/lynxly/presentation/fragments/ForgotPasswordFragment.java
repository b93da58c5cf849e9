/*
 * Lets a user ask for a password-recovery email. onClick checks the typed address and, if it
 * passes, starts RecoveryPasswordTask. The task hides the send button behind a progress bar and
 * calls the application's forgotten-password request off the main thread. It then restores the
 * button and writes feedback for three cases: no response, a successful response or a failed one.
 * The view fields are assigned in onCreateView, and onClick and the task use them afterwards.
 */
package br.com.seldato.lynxly.presentation.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.api.APIGenericResponse;
import br.com.seldato.lynxly.utils.Dispositivo;

public class ForgotPasswordFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = ForgotPasswordFragment.class.getSimpleName();

    private View _view;

    private EditText _txtEmail;
    private TextView _txtForgotFeedback;

    private Button _btnSend;

    private ProgressBar _loadIcon;

    public ForgotPasswordFragment() {
    }

    public static ForgotPasswordFragment newInstance() {
        ForgotPasswordFragment fragment = new ForgotPasswordFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        _view = inflater.inflate(R.layout.fragment_forgot_password, container, false);

        _txtEmail = (EditText) _view.findViewById(R.id.input_email);
        // Both text fields are emptied whenever the view is inflated, so a recreated view starts
        // blank.
        _txtEmail.setText("");

        _txtForgotFeedback = (TextView) _view.findViewById(R.id.txt_forgot_feedback);
        _txtForgotFeedback.setText("");

        _btnSend = (Button) _view.findViewById(R.id.btn_send);
        _btnSend.setOnClickListener(this);

        _loadIcon = (ProgressBar) _view.findViewById(R.id.load_icon);

        return _view;
    }

    @Override
    public void onClick(View v) {

        // The click animation runs on the clicked view before validation, so it plays even when
        // the input is rejected.
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.click_image_button);
        v.startAnimation(animation);

        Dispositivo.hideSoftKeyBoard(_view);

        String email = _txtEmail.getText().toString();

        // The empty check comes first so a blank field gets its own message instead of the
        // invalid-email one.
        if (email.equals("")) {
            Application.showToast(R.string.empty_email);
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            Application.showToast(R.string.invalid_email);
        } else {
            sendForgotPasswordEmail(email);
        }
    }

    private void sendForgotPasswordEmail(String email) {
        // A new task is created per click, and onPreExecute hides the button so no second request
        // can be started while one is running.
        new RecoveryPasswordTask().execute(email);
    }

    private class RecoveryPasswordTask extends AsyncTask<String, Void, APIGenericResponse> {
        @Override
        protected void onPreExecute() {
            _btnSend.setVisibility(View.GONE);
            _loadIcon.setVisibility(View.VISIBLE);
            _txtForgotFeedback.setText("");
        }

        @Override
        protected APIGenericResponse doInBackground(String... params) {

            // The result stays null when no email was passed or the request threw.
            APIGenericResponse result = null;

            if (params != null && params.length > 0) {
                String email = params[0];

                try {
                    result = Application.getInstance().requestForgottenPassword(email);
                } catch (Exception e) {
                    // After cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so
                    // a thrown request restores the button but writes no error text.
                    cancel(true);
                    e.printStackTrace();
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(APIGenericResponse response) {
            _btnSend.setVisibility(View.VISIBLE);
            _loadIcon.setVisibility(View.GONE);

            // A null response here means the request itself returned null, or no email was given.
            if (response == null) {
                _txtForgotFeedback.setText(getActivity().getText(R.string.error));
            } else {
                if (response.success) {
                    // The email is cleared only on success, so after a failure the user can resend
                    // without retyping.
                    _txtEmail.setText("");
                    _txtForgotFeedback.setText(R.string.email_sent_access_your_account_to_confirm);
                } else {
                    _txtForgotFeedback.setText(R.string.ops_error_sending_email_please_try_again_later);
                }
            }
        }

        @Override
        protected void onCancelled() {
            // The feedback text was already emptied in onPreExecute and stays empty here.
            _btnSend.setVisibility(View.VISIBLE);
            _loadIcon.setVisibility(View.GONE);
        }
    }
}
