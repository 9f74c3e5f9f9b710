/*
 * Loads the sign-in page through load() and watches each navigation for one whose URL starts with
 * redirect_uri. That URL goes to returnToken, which reads the token or an error from it and
 * finishes with a result. Subclasses can replace load() and tokenName(), as
 * FBAuthenticationActivity does.
 */
package com.rallalia.mobappcreator.PluginModule;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A provider's sign-in page in a WebView ("oauth_url", sent by "method", a POST with
 * "post_body"). Reaching "redirect_uri" ends it: the token named "token_name", from the
 * redirect's query or fragment, comes back as "appToken", or else the error as "error_desc".
 */
public class OAuthenticationActivity extends AppCompatActivity {
    /**
     * Protected so that a subclass's load() can drive the same WebView.
     */
    protected WebView wv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String redirect_uri = getIntent().getStringExtra("redirect_uri");
        wv = new WebView(this);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Other URLs load in the WebView as usual, while the redirect is consumed and
                // never loaded.
                if (!url.startsWith(redirect_uri))
                    return false;
                returnToken(url);
                return true;
            }

            // Also catches the redirect when a load did not pass through shouldOverrideUrlLoading.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (url.startsWith(redirect_uri))
                    returnToken(url);
            }
        });
        setContentView(wv);
        load();
    }

    protected void load() {
        String url = getIntent().getStringExtra("oauth_url");
        if ("POST".equalsIgnoreCase(getIntent().getStringExtra("method")))
            wv.postUrl(url, getIntent().getStringExtra("post_body").getBytes());
        else
            wv.loadUrl(url);
    }

    protected String tokenName() {
        return getIntent().getStringExtra("token_name");
    }

    private void returnToken(String url) {
        // Both callbacks can fire for one redirect, so once finishing, later calls return and the
        // first result stands.
        if (isFinishing())
            return;
        Uri uri = Uri.parse(url);
        Uri fragment = Uri.parse("?" + uri.getFragment());
        // A token in the query wins over one in the fragment.
        String token = uri.getQueryParameter(tokenName());
        if (token == null)
            token = fragment.getQueryParameter(tokenName());
        if (token != null) {
            setResult(RESULT_OK, new Intent().putExtra("appToken", token));
        } else {
            // Errors are checked in this order: error_description in the query, then in the
            // fragment, then a bare error in the query, and last the fixed "Authentication
            // failed".
            String error = uri.getQueryParameter("error_description");
            if (error == null)
                error = fragment.getQueryParameter("error_description");
            if (error == null)
                error = uri.getQueryParameter("error");
            setResult(RESULT_CANCELED, new Intent().putExtra("error_desc", error == null ? "Authentication failed" : error));
        }
        finish();
    }
}
