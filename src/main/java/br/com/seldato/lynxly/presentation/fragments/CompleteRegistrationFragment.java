/*
 * Collects a username, plus an email when the logged person has none, to finish registration.
 * configView fills the form from the logged person held by Application and makes the terms label
 * clickable. afterTextChanged keeps an "@" prefix on the username field, and onClick strips it
 * before validating. After validation, a confirmation dialog starts UpdateTask, which calls the
 * service off the main thread and on success hands control to the host LoginActivity through
 * callHomeScreen. The user field set in configView is read later by UpdateTask for the person id,
 * so the view must exist before any update runs.
 */
package br.com.seldato.lynxly.presentation.fragments;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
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
import br.com.seldato.lynxly.models.Person;
import br.com.seldato.lynxly.presentation.activities.LoginActivity;
import br.com.seldato.lynxly.utils.Dispositivo;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import retrofit2.Response;

public class CompleteRegistrationFragment extends Fragment implements View.OnClickListener,
        TextWatcher {

    private static final String TAG = "CompleteRegistration";
    /**
     * Accepts 4 to 30 letters, digits, underscores or hyphens, not starting or ending with an
     * underscore or hyphen: "john_doe" matches, while "_john" and "abc" do not.
     */
    private static final String USERNAME_PATTERN = "^(?![_-])[a-zA-Z0-9_-]{4,30}+(?<![_-])$";
    private Pattern _pattern = Pattern.compile(USERNAME_PATTERN);
    private Button _btnRegister;
    private TextView _txtRegisterFeedback;
    private EditText _inputUsername, _inputEmail;
    private TextView _lblTerms;
    private View _view;
    /**
     * Logged person read in configView; UpdateTask later sends its id with the update.
     */
    private Person user;
    private ProgressBar _loadIcon;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The root view is kept so onClick can hand it to the keyboard helper.
        _view = inflater.inflate(R.layout.fragment_complete_registration, container, false);

        _inputUsername = (EditText) _view.findViewById(R.id.input_username);
        // Only the username field has this fragment as watcher, so afterTextChanged runs just for
        // its edits.
        _inputUsername.addTextChangedListener(this);

        _inputEmail = (EditText) _view.findViewById(R.id.input_email);
        _txtRegisterFeedback = (TextView) _view.findViewById(R.id.txt_register_feedback);
        _lblTerms = (TextView) _view.findViewById(R.id.lbl_terms);

        _btnRegister = (Button) _view.findViewById(R.id.btn_register);
        _btnRegister.setOnClickListener(this);

        _loadIcon = (ProgressBar) _view.findViewById(R.id.load_icon);

        configView();

        return _view;
    }

    private void configView() {

        // Runs from onCreateView, so user is set before any click can start UpdateTask.
        user = Application.getInstance().getLoggedUser().getPerson();

        // A non-empty suggestion is shown pre-filled; setText fires afterTextChanged, which turns
        // "john" into "@john".
        if (user.suggestedUsername != null && !user.suggestedUsername.equals("")) {
            _inputUsername.setVisibility(View.VISIBLE);
            _inputUsername.setText(user.suggestedUsername);
        }

        // The email field appears only when the person has no email, and its visibility later
        // decides whether the email is validated and sent.
        if (user.email != null && !user.email.equals("")) {
            _inputEmail.setVisibility(View.GONE);
        } else {
            _inputEmail.setVisibility(View.VISIBLE);
        }

        _lblTerms.setVisibility(View.VISIBLE);
        linkifyTerms();
    }

    @Override
    public void onClick(View v) {

        v.startAnimation(AnimationUtils.loadAnimation(
                getActivity(),
                R.anim.click_image_button));

        // Hides the keyboard before any toast or dialog appears.
        Dispositivo.hideSoftKeyBoard(_view);

        switch (v.getId()) {
            case R.id.btn_register:

                // Clears feedback left by a previous attempt.
                _txtRegisterFeedback.setText("");

                final String email = _inputEmail.getText().toString();
                String tempUsername = "";

                // Drop the leading "@" added while typing
                if (_inputUsername.getText().length() > 2) {
                    // Length over 2 means "@" plus at least two characters, so "@ab" gives "ab";
                    // "@a" or an empty field leave an empty username, which the checks below
                    // reject.
                    tempUsername = _inputUsername.getText().toString().substring(1);
                }

                final String username = tempUsername;

                // Checks run in order, and each failure shows one toast and stops; the dialog only
                // appears once the username, and the email when it is shown, are valid.
                if (username.equals("") && _inputUsername.getVisibility() == View.VISIBLE) {
                    Application.showToast(R.string.empty_username);
                }
                else if (!_pattern.matcher(username).matches()) {
                    Application.showToast(R.string.invalid_username);
                }
                else if (_inputEmail.getVisibility() == View.VISIBLE) {

                    if (email.equals("")) {
                        Application.showToast(R.string.empty_email);
                    }
                    else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                        Application.showToast(R.string.invalid_email);
                    }
                    else {

                        // warning_username is a format string that receives the username without
                        // its "@".
                        String msg = String.format(getString(R.string.warning_username), username);

                        AlertDialog.Builder builder =
                                new AlertDialog.Builder(getContext(),
                                        R.style.Base_Theme_AppCompat_Light_Dialog);

                        builder.setTitle(R.string.attention)
                                .setMessage(msg)
                                .setPositiveButton(R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // Two params make UpdateTask send the email as well.
                                                new UpdateTask().execute(username, email);
                                            }
                                        })
                                .setNegativeButton(R.string.cancel, null);
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                }
                else {

                    String msg = String.format(getString(R.string.warning_username), username);

                    AlertDialog.Builder builder =
                            new AlertDialog.Builder(getContext(),
                                    R.style.Base_Theme_AppCompat_Light_Dialog);

                    builder.setTitle(R.string.attention)
                            .setMessage(msg)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // One param makes UpdateTask send a null email.
                                    new UpdateTask().execute(username);
                                }
                            })
                            .setNegativeButton(R.string.cancel, null);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
        }
    }

    /**
     * Sends the new username for the current person, and the email when one is given after it. The
     * register button stays hidden while this runs, so it cannot be tapped twice.
     */
    private class UpdateTask extends AsyncTask<String, Void, Person> {

        @Override
        protected void onPreExecute() {
            // Hiding the button before the request stops a second tap from starting another task.
            _btnRegister.setVisibility(View.GONE);
            _loadIcon.setVisibility(View.VISIBLE);
        }

        @Override
        protected Person doInBackground(String... params) {

            // With no params it returns null, and onPostExecute restores the button.
            if (params == null || params.length < 1) {
                return null;
            }

            String username = params[0];
            // A second param is optional; without it the service is called with a null email.
            String email = params.length > 1 ? params[1] : null;

            try {
                Response<Person> retorno = Application
                        .getInstance().getService()
                        .updateUserName(String.valueOf(user.id), username, email)
                        .execute();

                // Only status 200 counts as success; any other code falls through to null and the
                // form is restored.
                if (retorno.code() == 200) {
                    return retorno.body();
                }

            } catch (Exception e) {
                // Any exception cancels the task, so onCancelled runs instead of onPostExecute and
                // reports the connection error.
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Person result) {
            // A null result shows the button again. Otherwise the host must be a LoginActivity,
            // since it is cast to one to open the home screen.
            if (result == null) {
                _btnRegister.setVisibility(View.VISIBLE);
                _loadIcon.setVisibility(View.GONE);
            }
            else {
                ((LoginActivity) getActivity()).callHomeScreen();
            }
        }

        @Override
        protected void onCancelled() {
            // Posts an "error" UserEvent on the bus with the connection_error text under
            // "message", then restores the button.
            final Map<String, String> data = new HashMap<>();
            data.put("message", Application.getInstance().getString(R.string.connection_error));
            BusProvider.getInstance().post(new UserEvent("error", data));
            _loadIcon.setVisibility(View.GONE);
            _btnRegister.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {
        // Keep the username prefixed with "@", and clear a lone "@"
        if (s.length() >= 1
                && !Character.toString(s.charAt(0)).equals("@")) {
            // Typing "a" into an empty field gives "@a". The insert re-enters this method, where
            // the first char is now "@" and the length is 2, so neither branch runs again.
            s.insert(0, "@");
        }
        else if (s.length() == 1
                && Character.toString(s.charAt(0)).equals("@")) {
            // Deleting back to a lone "@" empties the field. clear re-enters with length 0, which
            // matches neither branch.
            s.clear();
        }
    }

    private void linkifyTerms() {

        // Finds the terms phrase inside the label text; indexOf returns -1 when it is absent, and
        // that span is skipped below.
        final String strTerms = _lblTerms.getText().toString();
        final int startTerms = strTerms.indexOf(getString(R.string.terms));
        final int endTerms = startTerms + getString(R.string.terms).length();

        ClickableSpan clickableTerms = new ClickableSpan() {

            public void onClick(View view) {
                // The link target is the shared web_path followed by the terms path, shown in
                // callDialog.
                String url = getString(R.string.web_path)
                        + getString(R.string.web_path_terms);
                Log.i(TAG, url);
                callDialog(url);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Keeps the link look but forces an underline.
                ds.setUnderlineText(true);
            }
        };

        final String strPolicy = _lblTerms.getText().toString();
        // The policy phrase is located in the same label text, independently of the terms phrase.
        final int startPolicy = strPolicy.indexOf(getString(R.string.policy));
        final int endPolicy = startPolicy + getString(R.string.policy).length();

        ClickableSpan clickablePolicy = new ClickableSpan() {

            public void onClick(View view) {
                String url = getString(R.string.web_path)
                        + getString(R.string.web_path_policy);
                Log.i(TAG, url);
                callDialog(url);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(true);
            }
        };

        Spannable spannable = SpannableString.valueOf(strTerms);

        if (startTerms >= 0) {
            // EXCLUSIVE_EXCLUSIVE keeps text later inserted at either edge out of the clickable
            // range.
            spannable.setSpan(clickableTerms, startTerms, endTerms,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if (startPolicy >= 0) {
            spannable.setSpan(clickablePolicy, startPolicy, endPolicy,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        _lblTerms.setText(spannable);

        MovementMethod movementMethod = _lblTerms.getMovementMethod();

        // ClickableSpan only receives taps when the TextView uses LinkMovementMethod; the
        // transparent highlight hides the tap colour.
        if ((movementMethod == null)
                || !(movementMethod instanceof LinkMovementMethod)) {
            _lblTerms.setMovementMethod(LinkMovementMethod.getInstance());
            _lblTerms.setHighlightColor(Color.TRANSPARENT);
        }
    }

    private void callDialog(final String url) {

        // Builds a platform AlertDialog, not the support one used in onClick.
        android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(getActivity());
        // The WebView is built with the application context from Application.
        WebView webView = new WebView(Application.getContext());
        webView.loadUrl(url);
        // Loading every followed link in the same view and returning true keeps navigation inside
        // the dialog.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        alert.setView(webView);
        // The only button closes the dialog.
        alert.setNegativeButton("Close", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        alert.show();
    }
}
