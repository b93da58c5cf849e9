/*
 * Shows the FAQ page in a WebView inside the navigation shell, with JavaScript enabled and a
 * loading spinner that the page-progress callback hides once loading completes.
 */
package br.com.seldato.lynxly.presentation.activities;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import br.com.seldato.lynxly.R;

/**
 * Activity do FAQ usando Web View
 */
public class FAQActivity extends NavigationActivity {

    ProgressBar mProgressBar;
    WebView mWebView;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        initLayout();
	}

    @Override
    protected void initLayout() {
        super.initLayout();

        getLayoutInflater().inflate(R.layout.activity_commons_web_page, _containerLayout, true);
        mProgressBar = (ProgressBar) findViewById(R.id.icon_loading);
        mWebView = (WebView) findViewById(R.id.web_view);

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // The spinner is forced visible while the page loads, whatever state the layout left it
        // in.
        if (mProgressBar.getVisibility() == View.GONE) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.loadUrl("https://faq.example/en/Faq");

        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int progress) {
                // The spinner hides only at 100 percent, while the WebView becomes visible on the
                // first progress report, so content can appear before loading ends.
                if (progress == 100) {
                    mProgressBar.setVisibility(View.GONE);
                }
                mWebView.setVisibility(View.VISIBLE);
            }
        });
    }
}
