package com.w38s;

/**
 * The balance page of the reseller's site.
 */
public class BalanceActivity extends WebViewActivity {
    @Override
    protected String pagePath() {
        return "/balance";
    }
}
