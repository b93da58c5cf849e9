/*
 * Shows the payment web page inside the shared navigation screen, with a back arrow in place of
 * the drawer icon. onCreate calls initLayout, which inflates the web page layout into the base
 * container and sets the BACK_WINDOW title so that the home button finishes the screen. The page
 * URL carries the person id from ProfileActivity and the current access token. A spinner stays
 * visible until the page reports full progress.
 */
package br.com.seldato.lynxly.presentation.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;

public class PaypalActivity extends NavigationActivity {

    private WebView mWebView;

    private ProgressBar mProgressBar;

    private MenuItem menuItemDelete;
    /**
     * Shadows the base class field of the same name, so the base onCreateOptionsMenu and this
     * class each keep their own reference.
     */
    private MenuItem action;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initLayout();
    }

    /**
     * The superclass is not called and true is returned, so the menu is always shown with the
     * delete item hidden and the action item visible.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        menuItemDelete = menu.findItem(R.id.action_delete_conversation);
        menuItemDelete.setVisible(false);

        action = menu.findItem(R.id.action);
        action.setVisible(true);

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflated before the base menu is added by super, so the menu holds both the delete item
        // and the items from menu_home.
        getMenuInflater().inflate(R.menu.menu_direct_msg_delete, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void initLayout() {
        super.initLayout();

        getLayoutInflater().inflate(R.layout.activity_commons_web_page, _containerLayout, true);
        _actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white);
        _actionBar.setTitle(BACK_WINDOW);


        mProgressBar = (ProgressBar) findViewById(R.id.icon_loading);
        mWebView = (WebView) findViewById(R.id.web_view);

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);//Habilita o javascript
        //Exibe o indicador de carregamento enquanto a pagina e baixada
        if (mProgressBar.getVisibility() == View.GONE) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
        mWebView.setWebViewClient(new WebViewClient());
        // Reads ProfileActivity's static person, so a person must already be loaded there before
        // this screen opens.
        String urlPaypal = "https://web.h.app.example/pt/payment?user_id=" + ProfileActivity._person.id + "&token=" + Application.getInstance().getAccess().accessToken;
        mWebView.loadUrl(urlPaypal);
        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int progress) {

                // The spinner is hidden only at 100; the WebView itself is made visible on every
                // progress callback.
                if (progress == 100) {
                    PaypalActivity.this.mProgressBar.setVisibility(View.GONE);
                }

                PaypalActivity.this.mWebView.setVisibility(View.VISIBLE);
            }
        });
    }
}
