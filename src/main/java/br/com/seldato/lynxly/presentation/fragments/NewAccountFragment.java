/*
 * Signs up a new account: it validates name, email, username and password on the UI thread, then
 * registers them with a background task. afterTextChanged keeps the username field prefixed with
 * "@", and onClick strips that first character before checking the rest against USERNAME_PATTERN.
 * CreateAccountTask calls UserModel.registerLynxAccount, stores a returned user on Application and
 * posts a "login" UserEvent; an IOException cancels it, which posts an "error" event instead. The
 * terms label gets two clickable spans that open a server page in a WebView dialog.
 */
package br.com.seldato.lynxly.presentation.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.events.BusProvider;
import br.com.seldato.lynxly.events.UserEvent;
import br.com.seldato.lynxly.models.UserModel;
import br.com.seldato.lynxly.utils.Dispositivo;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link NewAccountFragment#newInstance} factory method to
 * create an instance of this fragment.
 * Componente responsavel pela janela de criar a conta do usuario
 */
public class NewAccountFragment extends Fragment implements View.OnClickListener, TextWatcher {

    private View _view;

    private Button _btnRegister;

    private EditText _inputName;
    private EditText _inputEmail;
    private EditText _inputConfirmPassword;
    private EditText _inputUsername;
    private EditText _inputPassword;

    private TextView _txtRegisterFeedback;
    private TextView _lblTerms;

    private ProgressBar _loadIcon;

    private static final String TAG = "NewAccountFragment";
    /**
     * Accepts 4 to 30 letters, digits, underscores or hyphens that neither start nor end with _ or
     * -; "ab_c" passes, while "_abc", "abc-" and "abc" fail.
     */
    private static final String USERNAME_PATTERN = "^(?![_-])[a-zA-Z0-9_-]{4,30}+(?<![_-])$";

    public NewAccountFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment NewAccountFragment.
     */

    public static NewAccountFragment newInstance() {
        NewAccountFragment fragment = new NewAccountFragment();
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
        _view = inflater.inflate(R.layout.fragment_new_account, container, false);

        _inputName = (EditText) _view.findViewById(R.id.input_name);
        _inputEmail = (EditText) _view.findViewById(R.id.input_email);
        _inputUsername = (EditText) _view.findViewById(R.id.input_username);
        // This fragment is the watcher, so every edit of the username runs afterTextChanged.
        _inputUsername.addTextChangedListener(this);
        _inputPassword = (EditText) _view.findViewById(R.id.input_password);
        _inputConfirmPassword = (EditText) _view.findViewById(R.id.input_confirm_password);
        _txtRegisterFeedback = (TextView) _view.findViewById(R.id.txt_register_feedback);
        _lblTerms = (TextView) _view.findViewById(R.id.lbl_terms);
        _btnRegister = (Button) _view.findViewById(R.id.btn_register);
        _btnRegister.setOnClickListener(this);
        _loadIcon = (ProgressBar) _view.findViewById(R.id.load_icon);

        linkifyTerms();

        return _view;
    }

    @Override
    public void onClick(View v) {
        v.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.click_image_button));
        // The keyboard is hidden on any click, before the id is checked.
        Dispositivo.hideSoftKeyBoard(_view);

        switch (v.getId()) {
            case R.id.btn_register:
                _txtRegisterFeedback.setText("");
                String name = _inputName.getText().toString();
                String email = _inputEmail.getText().toString();
                // Drops the "@" prefix that afterTextChanged keeps in front: "@ab" becomes "ab",
                // while "@a" (length 2) or an empty field gives "", which is reported as an empty
                // username.
                String username = _inputUsername.getText().length() > 2 ? _inputUsername.getText().toString().substring(1) : "";
                String password = _inputPassword.getText().toString();
                String confirmPassword = _inputConfirmPassword.getText().toString();

                // The checks follow field order, stop at the first failure and show a single
                // toast. The password has no rule beyond being non-empty and equal to its
                // confirmation, and the account is created only when every check passes.
                if (name.equals("")) {
                    Application.showToast(R.string.empty_name);
                } else if (email.equals("")) {
                    Application.showToast(R.string.empty_email);
                } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    Application.showToast(R.string.invalid_email);
                } else if (username.equals("")) {
                    Application.showToast(R.string.empty_username);
                } else if (!Pattern.compile(USERNAME_PATTERN).matcher(username).matches()) {
                    Application.showToast(R.string.invalid_username);
                } else if (password.equals("")) {
                    Application.showToast(R.string.empty_password);
                } else if (!password.equals(confirmPassword)) {
                    Application.showToast(R.string.unmatched_password);
                } else {
                    createNewAccount(name, email, username, password);
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        //Colar "@" no ínicio do username
        if (s.length() >= 1 && !Character.toString(s.charAt(0)).equals("@")) {
            s.insert(0, "@");

        } else if (s.length() == 1 && Character.toString(s.charAt(0)).equals("@"))
            s.clear();
    }

    public void createNewAccount(String name, String email, String username, String password) {
        // The parameter order name, email, username, password must match the indexes read in
        // doInBackground.
        new CreateAccountTask().execute(name, email, username, password);
    }

    private class CreateAccountTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            _btnRegister.setVisibility(View.GONE);
            _loadIcon.setVisibility(View.VISIBLE);
            _txtRegisterFeedback.setText("");
        }

        @Override
        protected Boolean doInBackground(String... params) {
            Boolean result = false;
            // With fewer than four parameters the result stays false, which onPostExecute handles
            // like a failed registration by restoring the button.
            if (params != null && params.length >= 4) {
                String name = params[0];
                String email = params[1];
                String username = params[2];
                String password = params[3];

                try {
                    UserModel user = UserModel.registerLynxAccount(name, email, username, password);
                    if (user != null) {
                        Application.getInstance().setUser(user);
                        result = true;
                    }
                } catch (IOException e) {
                    // Only an IOException cancels the task, which routes to onCancelled instead of
                    // onPostExecute. A null user instead returns false and restores the button
                    // with no message.
                    cancel(true);
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean isUserLogged) {
            if (isUserLogged) {
                BusProvider.getInstance().post(new UserEvent("login"));
            } else {
                _btnRegister.setVisibility(View.VISIBLE);
                _loadIcon.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onCancelled() {
            Map<String, String> data = new HashMap<>();
            // The string comes from the Application instance, so this path does not need the
            // fragment to still be attached.
            data.put("message", Application.getInstance().getString(R.string.connection_error));
            BusProvider.getInstance().post(new UserEvent("error", data));
            _btnRegister.setVisibility(View.VISIBLE);
            _loadIcon.setVisibility(View.GONE);
            _txtRegisterFeedback.setText("");
        }
    }


    private void linkifyTerms() {
        //Set click to terms of use
        String strTerms = _lblTerms.getText().toString();
        // The span covers the first occurrence of the terms string in the label text; both this
        // string and the policy string must appear in that text for the span ranges to be valid.
        int startTerms = strTerms.indexOf(getString(R.string.terms));
        int endTerms = startTerms + getString(R.string.terms).length();
        ClickableSpan clickableTerms = new ClickableSpan() {

            @Override
            public void onClick(View textView) {
                String url = getString(R.string.web_path) + getString(R.string.web_path_terms);
                Log.i(TAG, url);
                callDialog(url);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(true);
            }
        };

        //Set click to policy
        String strPolicy = _lblTerms.getText().toString();
        int startPolicy = strPolicy.indexOf(getString(R.string.policy));
        int endPolicy = startPolicy + getString(R.string.policy).length();

        ClickableSpan clickablePolicy = new ClickableSpan() {

            @Override
            public void onClick(View textView) {
                String url = getString(R.string.web_path) + getString(R.string.web_path_policy);
                Log.i(TAG, url);
                callDialog(url);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(true);
            }
        };

        // Both spans are set on one SpannableString built from the label text, which then replaces
        // the label's content.
        SpannableString s = SpannableString.valueOf(strTerms);
        s.setSpan(clickableTerms, startTerms, endTerms, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        s.setSpan(clickablePolicy, startPolicy, endPolicy, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        _lblTerms.setText(s);
        MovementMethod m = _lblTerms.getMovementMethod();
        // A ClickableSpan only receives taps when the TextView has a LinkMovementMethod; a
        // highlight color of 0 is fully transparent, so a tapped link shows no colored box.
        if ((m == null) || !(m instanceof LinkMovementMethod)) {
            _lblTerms.setMovementMethod(LinkMovementMethod.getInstance());
            _lblTerms.setHighlightColor(0);
        }
    }

    /**
     * Shows the given page in a WebView inside an AlertDialog, whose Close button only dismisses
     * the dialog.
     */
    private void callDialog(String url) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        WebView wv = new WebView(Application.getContext());
        wv.loadUrl(url);
        // Loading each followed URL into the same view and returning true keeps navigation inside
        // the dialog instead of handing it to another app.
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);

                return true;
            }
        });

        alert.setView(wv);
        alert.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        alert.show();
    }

}
