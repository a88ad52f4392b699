package com.w38s;

/**
 * The account page of the reseller's site.
 */
public class AccountActivity extends WebViewActivity {
    @Override
    protected String pagePath() {
        return "/account";
    }
}
