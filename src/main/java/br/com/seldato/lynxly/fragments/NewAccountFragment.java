/*
 * Registration form screen: it inflates the form, checks the four fields when the register button
 * is tapped, and passes valid input to the user model's registerLynxAccount. While the request
 * runs, the button is swapped for a progress spinner. Results arrive as UserEvent posts on the
 * Otto bus, which this fragment receives only between onResume and onPause. A fail or error event
 * restores the button, and a fail event also shows the returned message. It also turns the terms
 * and policy phrases in a label into links that open their web pages in a dialog.
 */
package br.com.seldato.lynxly.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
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
import br.com.seldato.lynxly.events.BusProvider;
import br.com.seldato.lynxly.events.UserEvent;
import br.com.seldato.lynxly.models.ApplicationModel;

import com.squareup.otto.Subscribe;

public class NewAccountFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "NewAccountFragment";
    /**
     * Root view kept so onClick can pass it to Application.hideSoftKeyBoard.
     */
    private View _view;
    private TextView _lblTerms;
    private TextView _txtRegisterFeedback;
    private EditText _inputName;
    private EditText _inputEmail;
    private EditText _inputPassword;
    private EditText _inputConfirmPassword;
    private Button _btnRegister;
    private ProgressBar _loadIcon;

    /**
     * Use this factory method to create a new instance.
     */
    public static NewAccountFragment newInstance() {
        NewAccountFragment fragment = new NewAccountFragment();
        return fragment;
    }

    public NewAccountFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState); }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        _view = inflater.inflate(R.layout.fragment_new_account, container, false);
        _inputName = (EditText) _view.findViewById(R.id.input_name);
        _inputEmail = (EditText) _view.findViewById(R.id.input_email);
        _inputPassword = (EditText) _view.findViewById(R.id.input_password);
        _inputConfirmPassword = (EditText) _view.findViewById(R.id.input_confirm_password);
        _txtRegisterFeedback = (TextView) _view.findViewById(R.id.txt_register_feedback);
        _lblTerms = (TextView) _view.findViewById(R.id.lbl_terms);
        _btnRegister = (Button) _view.findViewById(R.id.btn_register);
        // The fragment is the listener, so onClick must branch on the view id.
        _btnRegister.setOnClickListener(this);
        _loadIcon = (ProgressBar) _view.findViewById(R.id.load_icon);

        // Needs _lblTerms found first, because it reads the label text already set by the layout.
        linkifyTerms();

        return _view;
    }

    @Override
    public void onClick(View v) {
        Application.hideSoftKeyBoard(_view);

        switch (v.getId()) {
            case R.id.btn_register:
                // Clears feedback left over from an earlier attempt before validating again.
                _txtRegisterFeedback.setText("");
                String name = _inputName.getText().toString();
                String email = _inputEmail.getText().toString();
                String password = _inputPassword.getText().toString();
                String confirmPassword = _inputConfirmPassword.getText().toString();

                // Checks run in order and only the first failure is toasted: an empty name plus a
                // bad email shows only empty_name. The test is exact equality with "", so a name
                // of only spaces passes.
                if (name.equals("")) {
                    Application.showToast(R.string.empty_name);
                } else if (email.equals("")) {
                    Application.showToast(R.string.empty_email);
                } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    Application.showToast(R.string.invalid_email);
                } else if (password.equals("")) {
                    Application.showToast(R.string.empty_password);
                } else if (!password.equals(confirmPassword)) {
                    Application.showToast(R.string.unmatched_password);
                } else {
                    createNewAccount(name, email, password);
                }
                break;
            default: break;
        }
    }

    @Override
    public void onResume() {
        // Subscribing only while resumed means events posted while paused never reach onUserEvent,
        // so its view fields are set whenever it runs.
        BusProvider.getInstance().register(this);
        super.onResume();
    }

    @Override
    public void onPause() {
        BusProvider.getInstance().unregister(this);
        super.onPause();
    }

    @Subscribe
    public void onUserEvent(UserEvent evt) {
        // Only "fail" and "error" change the screen, and any other type is ignored. On "fail", the
        // message from evt.data is shown in red. On "error", the button is restored and the
        // feedback is cleared.
        switch(evt.type) {
            case "fail":
                _btnRegister.setVisibility(View.VISIBLE);
                _loadIcon.setVisibility(View.GONE);
                _txtRegisterFeedback.setTextColor(getResources().getColor(R.color.red));
                _txtRegisterFeedback.setText(evt.data.get("message"));
                break;
            case "error":
                _btnRegister.setVisibility(View.VISIBLE);
                _loadIcon.setVisibility(View.GONE);
                _txtRegisterFeedback.setText("");
        }
    }

    public void createNewAccount(String name, String email, String password) {
        // Hiding the button blocks a second submit. Here it comes back only through a fail or
        // error UserEvent.
        _btnRegister.setVisibility(View.GONE);
        _loadIcon.setVisibility(View.VISIBLE);
        _txtRegisterFeedback.setText("");

        ApplicationModel.getInstance().getUser().registerLynxAccount(name, email, password);
    }

    private void linkifyTerms() {
        String strTerms = _lblTerms.getText().toString();
        // The label text must contain the terms string, because indexOf returns -1 otherwise and
        // setSpan rejects a negative start.
        int startTerms = strTerms.indexOf(getString(R.string.terms));
        // The end is exclusive. For example, the phrase at index 10 with length 5 gives the span
        // 10 to 15.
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
                // The superclass sets the link colour and underline, and the underline is then
                // forced on.
                super.updateDrawState(ds);
                ds.setUnderlineText(true);
            }
        };

        // Reads the same label text again, so both offsets refer to the one string that is spanned
        // below.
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

        // Both spans go on a single SpannableString. SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted
        // at a span's edges out of that span.
        SpannableString s = SpannableString.valueOf(strTerms);
        s.setSpan(clickableTerms, startTerms, endTerms, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        s.setSpan(clickablePolicy, startPolicy, endPolicy, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        _lblTerms.setText(s);

        // ClickableSpan only gets clicks when the TextView uses LinkMovementMethod. The
        // transparent highlight means no tap highlight shows on the link.
        MovementMethod m = _lblTerms.getMovementMethod();
        if ((m == null) || !(m instanceof LinkMovementMethod)) {
            _lblTerms.setMovementMethod(LinkMovementMethod.getInstance());
            _lblTerms.setHighlightColor(Color.TRANSPARENT);
        }
    }

    private void callDialog(String url) {
        // The dialog builder needs the activity context, while the WebView is built from the
        // application context.
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        WebView wv = new WebView(Application.getContext());
        wv.loadUrl(url);
        // Loading the URL in the same view and returning true keeps link navigation inside the
        // dialog instead of handing it to another app.
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        alert.setView(wv);
        // The only button just dismisses the dialog, and the WebView goes with it.
        alert.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        alert.show();
    }
}
