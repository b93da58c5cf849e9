/*
 * Walks the user through a donation sign-up made of several screens drawn in one layout: how it
 * works, the terms text, a PayPal account field and a donor benefits form. viewType picks the
 * screen; manageViews shows it and then rewrites viewType to the screen that back should lead to,
 * while backspace tells onBackPressed whether to leave the activity. The single button changes its
 * label on each screen, and onClick decides what to do by comparing that label to string
 * resources. Each step sends the accumulated fields through DonationAsyncTask.EditDataDonation.
 * Only the terms step passes this activity as delegate, so processFinish moves to the PayPal
 * screen once the returned Person has term set.
 */
package br.com.seldato.lynxly.presentation.activities;

import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.events.BusProvider;
import br.com.seldato.lynxly.interfaces.AsyncTaskDelegate;
import br.com.seldato.lynxly.models.AchievementModel;
import br.com.seldato.lynxly.models.ApplicationModel;
import br.com.seldato.lynxly.models.Person;
import br.com.seldato.lynxly.presentation.dialogs.ConquestDialog;
import br.com.seldato.lynxly.service.DonationAsyncTask;

/**
 * Activity to get data of donation
 */
public class TermsDonationActivity extends NavigationActivity
        implements View.OnClickListener, AsyncTaskDelegate {

    public static final String VIEW_IDENTIFY = "view";

    private TextView txtTermos,  txtTitle, txtSubTitle;
    private Button btnTermosOK;
    private EditText edtBen , edtIdPaypal;
    private RelativeLayout relativeLayout;
    private LinearLayout linearLayoutRequisitosTermos, linearBeneficiosTermos;
    private ScrollView scrollView;

    /**
     * Holds one of the VIEW_ constants. After manageViews it holds the screen that back returns
     * to, not the one showing.
     */
    private int viewType;
    /**
     * True only after the how-it-works screen is drawn; then back leaves the activity, otherwise
     * back redraws the screen stored in viewType.
     */
    private boolean backspace;
    public static final int VIEW_COMO_FUNCIONA = 1;
    public static final int VIEW_TERMOS = 2;
    public static final int VIEW_ID_PAYPAL = 3;
    public static final int VIEW_BENEFICIOS = 4;

    /**
     * Values sent with every update and kept across steps. term becomes true on accepting;
     * emailPaypal and textBen stay null until their screens are completed.
     */
    boolean term = false;
    String emailPaypal = null;
    String textBen = null;

    public static final String CONTRACT_ACCEPTED = "Contract accepted";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ApplicationModel.getInstance().setCurrentActivity(this);
        super.onCreate(savedInstanceState);
        initLayout();
        // Callers choose the first screen with the VIEW_IDENTIFY extra; without it the
        // how-it-works screen is shown.
        viewType = getIntent().getIntExtra(VIEW_IDENTIFY, VIEW_COMO_FUNCIONA);
        manageViews();
    }

    @Override
    public void onBackPressed() {
        if (backspace) {
            super.onBackPressed();
        } else
            manageViews();
    }

    private void manageViews() {
        // Each case sets only the views it lists, and views it does not touch keep whatever the
        // previous screen left. Example: from VIEW_BENEFICIOS the button reads next and viewType
        // becomes VIEW_ID_PAYPAL, so back shows the PayPal field again.
        switch (viewType) {
            case VIEW_COMO_FUNCIONA:
                scrollView.setVisibility(View.GONE);
                relativeLayout.setVisibility(View.VISIBLE);
                linearLayoutRequisitosTermos.setVisibility(View.VISIBLE);
                txtTitle.setText(getString(R.string.donations));
                txtSubTitle.setText(getString(R.string.how_it_works));
                btnTermosOK.setText(getString(R.string.accept_terms_donatios));
                txtTermos.setVisibility(View.VISIBLE);
                linearBeneficiosTermos.setVisibility(View.GONE);
                edtIdPaypal.setVisibility(View.GONE);
                backspace = true;
                break;

            case VIEW_TERMOS:
                scrollView.setVisibility(View.VISIBLE);
                relativeLayout.setVisibility(View.GONE);
                txtTitle.setText("Termos de uso");
                edtIdPaypal.setVisibility(View.GONE);
                linearBeneficiosTermos.setVisibility(View.GONE);
                // Back from the terms text returns to the how-it-works screen.
                viewType =VIEW_COMO_FUNCIONA;
                backspace = false;
                break;

            case VIEW_ID_PAYPAL:
                txtTitle.setText(getString(R.string.donations));
                linearLayoutRequisitosTermos.setVisibility(View.GONE);
                edtIdPaypal.setVisibility(View.VISIBLE);
                txtSubTitle.setText(getString(R.string.sync_your_account));
                btnTermosOK.setText(getString(R.string.synchronize));
                txtTermos.setVisibility(View.GONE);
                linearBeneficiosTermos.setVisibility(View.GONE);
                viewType =VIEW_COMO_FUNCIONA;
                backspace = false;
                break;

            case VIEW_BENEFICIOS:
                txtTitle.setText(getString(R.string.donations));
                txtSubTitle.setText(getString(R.string.donor_benefits));
                edtIdPaypal.setVisibility(View.GONE);
                btnTermosOK.setText(getString(R.string.next));
                linearBeneficiosTermos.setVisibility(View.VISIBLE);
                linearLayoutRequisitosTermos.setVisibility(View.GONE);
                txtTermos.setVisibility(View.GONE);
                viewType = VIEW_ID_PAYPAL;
                backspace = false;
                break;
        }
    }

    @Override
    public void onClick(View v) {

        Animation loadAnimation = AnimationUtils
                .loadAnimation(this, R.anim.click_image_button);
        v.startAnimation(loadAnimation);

        switch (v.getId()) {
            case R.id.txt_termos:
                viewType = VIEW_TERMOS;
                manageViews();
                break;

            case R.id.btn_termos:
                // The label set by manageViews identifies the current screen, so these comparisons
                // depend on the same string resources used there.
                if (btnTermosOK.getText().toString().equals(getString(R.string.accept_terms_donatios))) {
                    term = true;
                    // This activity is the delegate, so processFinish decides whether to move on
                    // once the reply arrives.
                    updateDataUserDonation(this);

                } else  if (btnTermosOK.getText().toString().equals(getString(R.string.synchronize))) {
                    // An empty PayPal field shows a toast and keeps the user on this screen.
                    if (!edtIdPaypal.getText().toString().equals("")){
                        // The screen advances before the request is sent, without waiting for its
                        // result.
                        viewType = VIEW_BENEFICIOS;
                        manageViews();

                        emailPaypal = edtIdPaypal.getText().toString();
                        updateDataUserDonation(null);

                    }else {
                        Application.showToast(getString(R.string.empty_email));
                    }

                } else  if (btnTermosOK.getText().toString().equals(getString(R.string.next))) {
                    textBen = edtBen.getText().toString();

                    // The achievement shown is built locally from fixed values, not from any
                    // server reply.
                    AchievementModel achievementModel = new AchievementModel();
                    achievementModel.date = "2017-02-20T14:43:36+00:00";
                    achievementModel.slug = "the_filantropic";
                    achievementModel.img = "filantropic";
                    achievementModel.title = "The Filantropic";
                    achievementModel.desc = getString(R.string.the_filantropic);

                    ConquestDialog conquestDialog = new ConquestDialog(achievementModel, true);
                    if (!conquestDialog.isVisible()) {
                        conquestDialog.show(getSupportFragmentManager(), "conquestDialog");
                    }

                    updateDataUserDonation(null);

                }
                break;
        }
    }

    private void updateDataUserDonation(AsyncTaskDelegate delegate) {

        // Sends the person id, the term flag as "true" or "false", and the current email and
        // benefit text. Example: right after accepting, the arguments are the id, "true", null,
        // null. ProfileActivity._person must already be set, since its id is read here.
        new DonationAsyncTask.EditDataDonation(delegate)
                .execute(
                String.valueOf(ProfileActivity._person.id),
                String.valueOf(term),
                emailPaypal,textBen);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Bus registration follows the activity's foreground time, from onResume to onPause.
        BusProvider.getInstance().register(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        BusProvider.getInstance().unregister(this);
        super.onPause();
    }

    @Override
    protected void initLayout() {
        super.initLayout();
        getLayoutInflater().inflate(R.layout.activity_terms_donation, _containerLayout, true);

        _actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white);
        _actionBar.setTitle(BACK_WINDOW);

        scrollView = (ScrollView) findViewById(R.id.scroll_view_termos);
        relativeLayout = (RelativeLayout) findViewById(R.id.relative_layout_main_donation);
        linearLayoutRequisitosTermos = (LinearLayout) findViewById(R.id.linear_requisitos_termos);
        linearBeneficiosTermos = (LinearLayout) findViewById(R.id.linear_beneficios_termos);

        txtTitle = (TextView) findViewById(R.id.txt_default);
        txtSubTitle = (TextView) findViewById(R.id.sub_title);
        edtBen = (EditText) findViewById(R.id.edt_beneficios);
        edtIdPaypal = (EditText) findViewById(R.id.edt_paypal);

        txtTermos = (TextView) findViewById(R.id.txt_termos);
        txtTermos.setOnClickListener(this);

        btnTermosOK = (Button) findViewById(R.id.btn_termos);
        btnTermosOK.setOnClickListener(this);

    }

    @Override
    public void processFinish(Object termsAccepted) {
        // A null result is ignored. A non-null result is cast to Person, and the screen moves to
        // the PayPal field only when its term flag is true.
        if(termsAccepted != null) {
            Person person = (Person) termsAccepted;
            if (person.term) {
                viewType = VIEW_ID_PAYPAL;
                manageViews();
            }
        }
    }
}
