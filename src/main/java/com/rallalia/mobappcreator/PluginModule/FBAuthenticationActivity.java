package com.rallalia.mobappcreator.PluginModule;

import android.net.Uri;

/**
 * Facebook's login dialog for "appId", "redirect_uri" and "permissions"; the access token that
 * the redirect carries comes back as "appToken", an error as "error_desc".
 */
public class FBAuthenticationActivity extends OAuthenticationActivity {
    /**
     * Builds Facebook's dialog from the extras instead of "oauth_url". With response_type=token
     * the token arrives in the redirect's fragment, which returnToken also reads.
     */
    @Override
    protected void load() {
        wv.loadUrl("https://www.facebook.com/dialog/oauth?response_type=token"
                + "&client_id=" + Uri.encode(getIntent().getStringExtra("appId"))
                + "&redirect_uri=" + Uri.encode(getIntent().getStringExtra("redirect_uri"))
                + "&scope=" + Uri.encode(getIntent().getStringExtra("permissions")));
    }

    /**
     * A fixed name; this screen ignores the "token_name" extra.
     */
    @Override
    protected String tokenName() {
        return "access_token";
    }
}
