/*
 * Lets a user ask for a password reset email. onClick checks the typed email, and
 * sendForgotPasswordEmail then swaps the send button for a progress bar and calls
 * requestForgottenPassword on the current user. The result comes back later as a UserEvent on the
 * Otto bus, and onUserEvent restores the button and shows any message. The fragment is subscribed
 * only between onResume and onPause, so events posted while it is paused do not reach it.
 */
package br.com.seldato.lynxly.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.events.BusProvider;
import br.com.seldato.lynxly.events.UserEvent;
import br.com.seldato.lynxly.models.ApplicationModel;

import com.squareup.otto.Subscribe;

public class ForgotPasswordFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "ForgotPasswordFragment";
    private EditText _txtEmail;
    private TextView _txtForgotFeedback;
    private Button _btnSend;
    private ProgressBar _loadIcon;
    private View _view;

    public ForgotPasswordFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment ForgotPasswordFragment.
     */
    public static ForgotPasswordFragment newInstance() {
        ForgotPasswordFragment fragment = new ForgotPasswordFragment();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        _view = inflater.inflate(R.layout.fragment_forgot_password, container, false);

        _txtEmail = (EditText) _view.findViewById(R.id.input_email);
        _txtEmail.setText("");
        _txtForgotFeedback = (TextView) _view.findViewById(R.id.txt_forgot_feedback);
        _txtForgotFeedback.setText("");

        _btnSend = (Button) _view.findViewById(R.id.btn_send);
        _btnSend.setOnClickListener(this);

        _loadIcon = (ProgressBar) _view.findViewById(R.id.load_icon);

        return _view;
    }

    @Override
    public void onResume() {
        // register so that the onUserEvent() receives UserEvents
        BusProvider.getInstance().register(this);
        super.onResume();
    }

    @Override
    public void onPause() {
        // unregister so that the onUserEvent() is not called anymore
        BusProvider.getInstance().unregister(this);
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        Application.hideSoftKeyBoard(_view);

        String email = _txtEmail.getText().toString();
        // An empty email and a badly formed email each show their own toast, and no request is
        // sent for either.
        if (email.equals(""))
            Application.showToast(R.string.empty_email);
        else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches())
            Application.showToast(R.string.invalid_email);
        else
            sendForgotPasswordEmail(email);
    }

    @Subscribe
    public void onUserEvent(UserEvent evt) {
        // "fail" shows the event's message in red, "passwordReset" shows it in black and clears
        // the field, and "error" only brings back the button. Other types are ignored.
        switch (evt.type) {
            case "fail":
                _btnSend.setVisibility(View.VISIBLE);
                _loadIcon.setVisibility(View.GONE);

                _txtForgotFeedback.setTextColor(getResources().getColor(R.color.red));
                _txtForgotFeedback.setText(evt.data.get("message"));
                break;

            case "error":
                _btnSend.setVisibility(View.VISIBLE);
                _loadIcon.setVisibility(View.GONE);
                break;

            case "passwordReset":
                _btnSend.setVisibility(View.VISIBLE);
                _loadIcon.setVisibility(View.GONE);

                _txtForgotFeedback.setTextColor(getResources().getColor(R.color.black));
                _txtForgotFeedback.setText(evt.data.get("message"));
                _txtEmail.setText("");
                break;

            default:
                break;
        }
    }

    private void sendForgotPasswordEmail(String email) {
        // The button is hidden before the request goes out, so it cannot be pressed again until an
        // event restores it. Old feedback text is cleared first.
        _btnSend.setVisibility(View.GONE);
        _loadIcon.setVisibility(View.VISIBLE);
        _txtForgotFeedback.setText("");

        ApplicationModel.getInstance().getUser().requestForgottenPassword(email);
    }
}
