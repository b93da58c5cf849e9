/*
 * Email and password sign-in screen that also passes the typed values to startRegistration. Login
 * checks the fields, calls authenticateUser and then hides both buttons behind a progress bar. The
 * buttons come back only when an "error" or "fail" UserEvent arrives on the Otto bus, which the
 * fragment listens to between onResume and onPause. newInstance stores an init message in the
 * fragment's arguments.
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

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.events.BusProvider;
import br.com.seldato.lynxly.events.UserEvent;
import br.com.seldato.lynxly.models.ApplicationModel;

import com.squareup.otto.Subscribe;

public class LynxLoginFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "LynxLoginFragment";

    private View _view;
    private EditText _txtLogin, _txtPassword;
    private Button _btnLogin, _btnRegister;
    private ProgressBar _loadIcon;

    public LynxLoginFragment() {
        // Required empty public constructor
    }

    /**
     * The key under which newInstance puts the message in the arguments Bundle.
     */
    private static final String INIT_MESSAGE = "initMessage";
    
    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     * @param initMessage The message stored in the fragment arguments.
     * @return A new instance of fragment LynxLoginFragment.
     */
    public static LynxLoginFragment newInstance(String initMessage) {
        LynxLoginFragment fragment = new LynxLoginFragment();
        Bundle args = new Bundle();
        args.putString(INIT_MESSAGE, initMessage);
        // Fragment arguments are kept by the framework when the fragment is recreated.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        _view = inflater.inflate(R.layout.fragment_lynx_login, container, false);

        _txtLogin = (EditText) _view.findViewById(R.id.input_login);
        _txtPassword = (EditText) _view.findViewById(R.id.input_password);

        _btnLogin = (Button) _view.findViewById(R.id.btn_login);
        _btnLogin.setOnClickListener(this);

        _btnRegister = (Button) _view.findViewById(R.id.btn_register);
        _btnRegister.setOnClickListener(this);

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
        switch (v.getId()) {
            case R.id.btn_login: //login
                String email = _txtLogin.getText().toString();
                String password = _txtPassword.getText().toString();

                // The keyboard is hidden only on the login branch, not on register.
                Application.hideSoftKeyBoard(_view);

                //validate data
                Boolean emailOk = false;
                Boolean passwordOk = false;

                if (email.equals(""))
                    Application.showToast(R.string.empty_email);
                else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches())
                    Application.showToast(R.string.invalid_email);
                else {
                    emailOk = true;

                    if (password.equals(""))
                        Application.showToast(R.string.empty_password);
                    else {
                        passwordOk = true;
                    }
                }

                // Login is attempted only when both flags were set by the checks above.
                if(emailOk && passwordOk){
                    tryLogin(email,password);
                }

                break;
            case R.id.btn_register:

                // Registration gets the raw field contents with no checks, so either one may be
                // empty or badly formed.
                ApplicationModel.getInstance().getUser().startRegistration(_txtLogin.getText().toString(), _txtPassword.getText().toString());

                break;

            default:
                break;
        }
    }

    @Subscribe
    public void onUserEvent(UserEvent evt) {
        switch (evt.type) {
            // Both failure types restore the two buttons and hide the progress bar. Other event
            // types, including success, leave the layout as it is.
            case "error":
            case "fail":
                _btnLogin.setVisibility(View.VISIBLE);
                _btnRegister.setVisibility(View.VISIBLE);
                _loadIcon.setVisibility(View.GONE);
                break;

            default:
                break;
        }
    }

    private void tryLogin(String email, String password) {
        ApplicationModel.getInstance().getUser().authenticateUser(email,password);

        // The buttons stay hidden from here until an "error" or "fail" event restores them.
        _btnLogin.setVisibility(View.GONE);
        _btnRegister.setVisibility(View.GONE);
        _loadIcon.setVisibility(View.VISIBLE);
    }
}
