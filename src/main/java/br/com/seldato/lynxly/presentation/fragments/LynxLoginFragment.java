/*
 * Collects an email and password, checks them on the UI thread and signs in with a background
 * task. On the login button the email must be non-empty and match Patterns.EMAIL_ADDRESS, and the
 * password must be non-empty; only then does tryLogin start LoginTask and swap the buttons for a
 * progress bar. LoginTask calls UserModel.authenticateUser off the main thread, stores a returned
 * user on Application and posts a "login" UserEvent on the bus. A null user restores the buttons,
 * while an exception cancels the task, which posts an "error" event carrying the connection-error
 * text.
 */
package br.com.seldato.lynxly.presentation.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.events.BusProvider;
import br.com.seldato.lynxly.events.UserEvent;
import br.com.seldato.lynxly.models.ApplicationModel;
import br.com.seldato.lynxly.models.UserModel;
import br.com.seldato.lynxly.utils.Dispositivo;

import java.util.HashMap;
import java.util.Map;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link LynxLoginFragment#newInstance} factory method to
 * create an instance of this fragment.
 * Componente responsavel pela janela de login e de cadastro
 */
public class LynxLoginFragment extends Fragment implements View.OnClickListener {

    private View _view;

    private Button _btnLogin;
    private Button _btnRegister;
    private EditText _txtLogin;
    private EditText _txtPassword;
    private ProgressBar _loadIcon;

    private static final String TAG = "LynxLoginFragment";

    // the fragment initialization parameters
    private static final String INIT_MESSAGE = "initMessage";

    public LynxLoginFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment LynxLoginFragment.
     */

    public static LynxLoginFragment newInstance(String initMessage) {
        // Stores initMessage in the arguments bundle under INIT_MESSAGE, so it survives the
        // framework recreating the fragment through the empty constructor.
        LynxLoginFragment fragment = new LynxLoginFragment();
        Bundle args = new Bundle();
        args.putString(INIT_MESSAGE, initMessage);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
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
    public void onClick(View v) {
        // The click animation plays for every registered button before the id is examined.
        v.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.click_image_button));
        switch (v.getId()) {
            case R.id.btn_login:
                String email = _txtLogin.getText().toString();
                String password = _txtPassword.getText().toString();

                Dispositivo.hideSoftKeyBoard(_view);

                Boolean emailOk = false;
                Boolean passwordOk = false;
                // The checks run in order and stop at the first failure, showing one toast: empty
                // email, then malformed email, then empty password.
                if (email.equals("")) {
                    Application.showToast(R.string.empty_email);
                } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    Application.showToast(R.string.invalid_email);
                } else {
                    emailOk = true;
                    if (password.equals("")) {
                        Application.showToast(R.string.empty_password);
                    } else
                        passwordOk = true;
                }

                // passwordOk can only become true inside the branch that set emailOk, so in effect
                // this tests whether the password check was reached and passed.
                if (emailOk && passwordOk)
                    tryLogin(email, password);
                break;
            case R.id.btn_register:
                ApplicationModel.getInstance().getUser();
                // Registration receives the raw text of both fields, with none of the checks the
                // login path applies.
                UserModel.startRegistration(_txtLogin.getText().toString(), _txtPassword.getText().toString());
                break;
        }
    }

    private void tryLogin(String email, String password) {
        // User has valid login data, then set the app behavior
        // showing the animated loading icon
        new LoginTask().execute(email, password);
        _btnLogin.setVisibility(View.GONE);
        _btnRegister.setVisibility(View.GONE);
        _loadIcon.setVisibility(View.VISIBLE);
    }

    /**
     * A result of true means a user was authenticated and stored; false covers both missing
     * parameters and a null user.
     */
    private class LoginTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            _btnLogin.setVisibility(View.GONE);
            _btnRegister.setVisibility(View.GONE);
            _loadIcon.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            Boolean result = false;

            // Needs at least two parameters, email then password; with fewer, the result stays
            // false.
            if (params != null && params.length > 1) {
                String email = params[0];
                String password = params[1];

                try {
                    UserModel user = UserModel.authenticateUser(email, password);
                    if (user != null) {
                        Application.getInstance().setUser(user);
                        result = true;
                    }
                } catch (Exception e) {
                    // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, which
                    // is how a failed request is told apart from rejected credentials.
                    cancel(true);
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean isUserLogged) {
            // On success only the event is posted; the buttons stay hidden and the progress bar
            // stays visible.
            if (isUserLogged) {
                BusProvider.getInstance().post(new UserEvent("login"));
            } else {
                _btnLogin.setVisibility(View.VISIBLE);
                _btnRegister.setVisibility(View.VISIBLE);
                _loadIcon.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onCancelled() {
            Map<String, String> data = new HashMap<>();
            // getActivity() supplies the string, so the fragment must still be attached when the
            // cancellation arrives.
            data.put("message", getActivity().getString(R.string.connection_error));
            BusProvider.getInstance().post(new UserEvent("error", data));
            _btnLogin.setVisibility(View.VISIBLE);
            _btnRegister.setVisibility(View.VISIBLE);
            _loadIcon.setVisibility(View.GONE);
        }
    }
}
