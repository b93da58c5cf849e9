/*
 * Collects the username and email that the current user still lacks and, for users without a login
 * token, shows a terms label with clickable terms and policy links. configView shows only the
 * missing fields when the view is built. afterTextChanged keeps an "@" at the front of the
 * username field. onClick strips that "@", checks only the visible fields and, after the user
 * confirms in a dialog, either registers the social account or updates each missing field. A
 * tapped link opens its page in a WebView inside an alert dialog.
 */
package br.com.seldato.lynxly.fragments;

import android.content.DialogInterface;
import android.graphics.Color;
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
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.models.ApplicationModel;
import br.com.seldato.lynxly.models.UserModel;

import java.util.regex.Pattern;

public class CompleteRegistrationFragment extends Fragment implements View.OnClickListener, TextWatcher {

    private static final String TAG = "CompleteRegistration";
    private EditText _inputEmail, _inputUsername;
    private TextView _txtRegisterFeedback, _lblTerms;
    private Button _btnRegister;
    private ProgressBar _loadIcon;
    private View _view;

    /**
     * Matches 4 to 30 letters, digits, underscores or hyphens, with no leading or trailing
     * underscore or hyphen. For example "john_doe" matches, "_john" fails on the lookahead and
     * "abc" is too short. It is matched against the username after the "@" is removed.
     */
    private static final String USERNAME_PATTERN = "^(?![_-])[a-zA-Z0-9_-]{4,30}+(?<![_-])$";
    private Pattern _pattern = Pattern.compile(USERNAME_PATTERN);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _view = inflater.inflate(R.layout.fragment_complete_registration, container, false);

        _inputUsername = (EditText) _view.findViewById(R.id.input_username);
        // The watcher is attached only to the username field, so the "@" handling in
        // afterTextChanged never touches the email field.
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
        // Each getter below is compared with equals, so it must return a non-null string; an empty
        // string marks the value as missing.
        UserModel user = ApplicationModel.getInstance().getUser();

        if (user.getUsername().equals("")) {
            _inputUsername.setVisibility(View.VISIBLE);
            // The listener is already attached, so a slug longer than one character comes back
            // with an "@" in front of it.
            _inputUsername.setText(user.getSlug());
        } else {
            _inputUsername.setVisibility(View.GONE);
        }

        if (user.getEmail().equals(""))
            _inputEmail.setVisibility(View.VISIBLE);
        else
            _inputEmail.setVisibility(View.GONE);

        // The links are only set up when the label is shown, which is when the user has no login
        // token yet.
        if (user.getTokenLogin().equals("")) {
            _lblTerms.setVisibility(View.VISIBLE);
            linkifyTerms();
        } else
            _lblTerms.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Runs before the id switch, so the keyboard closes for any click this listener gets.
        Application.hideSoftKeyBoard(_view);

        switch (v.getId()) {
            case R.id.btn_register:
                _txtRegisterFeedback.setText("");

                final String email = _inputEmail.getText().toString();

                // drop the leading "@" added by afterTextChanged
                String auxUsername = "";
                // Text of two characters or fewer, such as "@" or "@a", leaves the username empty.
                // "@john" becomes "john".
                if (_inputUsername.getText().length() > 2) {
                    auxUsername = _inputUsername.getText().toString().substring(1);
                }

                // A final copy is needed because the dialog's anonymous listener captures it.
                final String username = auxUsername;
                // The username checks apply only while the field is visible.
                if (username.equals("") && _inputUsername.getVisibility() == View.VISIBLE) {
                    Application.showToast(R.string.empty_username);
                } else if (_inputUsername.getVisibility() == View.VISIBLE && !_pattern.matcher(username).matches()) {
                    Application.showToast(R.string.invalid_username);
                } else if (_inputEmail.getVisibility() == View.VISIBLE && email.equals("")) {
                    Application.showToast(R.string.empty_email);
                } else if (_inputEmail.getVisibility() == View.VISIBLE && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    Application.showToast(R.string.invalid_email);
                } else {
                    // The username (without "@") fills the format argument of the warning_username
                    // string.
                    String message = String.format(getString(R.string.warning_username), username);

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.Base_Theme_AppCompat_Light_Dialog);
                    builder.setTitle(R.string.attention);
                    builder.setMessage(message);

                    builder.setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {
                                    // The user is read again when OK is pressed, not when the
                                    // fields were validated.
                                    UserModel user = ApplicationModel.getInstance().getUser();
                                    // Only the fields shown are taken. Unregistered accounts
                                    // register with them; registered ones update the username
                                    // under the "login" key and the email under "email".
                                    if (user.getTokenLogin().equals("")) {
                                        if (_inputUsername.getVisibility() == View.VISIBLE) user.setUsername(username);
                                        if (_inputEmail.getVisibility() == View.VISIBLE) user.setEmail(email);
                                        user.registerSocialAccount();
                                    } else {
                                        //user already registered, just update the fields it lacked
                                        if (_inputUsername.getVisibility() == View.VISIBLE) user.updateData(UserModel.TAG_USERNAME,username);
                                        if (_inputEmail.getVisibility() == View.VISIBLE) user.updateData(UserModel.TAG_EMAIL,email);
                                    }

                                }
                            });
                    // A null listener still closes the dialog, and nothing is saved.
                    builder.setNegativeButton(R.string.cancel, null);
                    builder.create().show();
                }
                break;

            default:
                break;
        }
    }

    /**
     * These two callbacks are empty because only afterTextChanged does any work for the
     * TextWatcher interface.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Pasting "john" into an empty field gives length 4 with 'j' first, so it becomes "@john".
        // Changing the Editable here fires the watcher again, but that pass finds "@" first and
        // stops. Clearing the field gives length 0, and a lone "@" is put back. Text of exactly
        // one character that is not "@" is left alone.
        if (s.length() > 1 && !Character.toString(s.charAt(0)).equals("@")) {
            s.insert(0, "@");
        } else if (s.length() == 0) {
            s.append("@");
        }
    }

    private void linkifyTerms() {
        String strTerms = this._lblTerms.getText().toString();
        // indexOf returns -1 when the terms string is not in the label. The end offset is computed
        // anyway but is only used when the start is 0 or more.
        int startTerms = strTerms.indexOf(getString(R.string.terms));
        int endTerms = startTerms + getString(R.string.terms).length();

        ClickableSpan clickableTerms = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                // The link URL is the shared web_path with the terms suffix appended.
                String url = getString(R.string.web_path) + getString(R.string.web_path_terms);
                Log.i(TAG, url);
                callDialog(url);
            }

            @Override
            public void updateDrawState(TextPaint ds) {// override updateDrawState
                super.updateDrawState(ds);
                ds.setUnderlineText(true); // set to false to remove underline
            }
        };

        // This reads the same label text as strTerms, so both offsets refer to the single
        // SpannableString built below.
        String strPolicy = this._lblTerms.getText().toString();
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
            public void updateDrawState(TextPaint ds) {// override updateDrawState
                super.updateDrawState(ds);
                ds.setUnderlineText(true); // set to false to remove underline
            }
        };

        // SPAN_EXCLUSIVE_EXCLUSIVE keeps the click range from growing over text typed at either
        // edge. A span is only set when its phrase was found.
        SpannableString s = SpannableString.valueOf(strTerms);
        if (startTerms >= 0)
            s.setSpan(clickableTerms, startTerms, endTerms, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (startPolicy >= 0)
            s.setSpan(clickablePolicy, startPolicy, endPolicy, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        this._lblTerms.setText(s);

        // ClickableSpans get taps only when the TextView uses a LinkMovementMethod. It is set only
        // if one is not already there. The transparent highlight stops the tapped link from
        // flashing a selection color.
        MovementMethod m = this._lblTerms.getMovementMethod();
        if ((m == null) || !(m instanceof LinkMovementMethod)) {
            this._lblTerms.setMovementMethod(LinkMovementMethod.getInstance());
            this._lblTerms.setHighlightColor(Color.TRANSPARENT);
        }
    }

    private void callDialog(String url) {
        // The framework AlertDialog is used here, with the activity as its context, while the
        // WebView uses the application context.
        android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(getActivity());

        WebView wv = new WebView(Application.getContext());

        wv.loadUrl(url);
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        alert.setView(wv);

        // The dialog has only this button, which closes it.
        alert.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        alert.show();
    }
}
