package com.w38s;

/**
 * The transaction list of the reseller's site.
 */
public class TransactionsActivity extends WebViewActivity {
    @Override
    protected String pagePath() {
        return "/transactions";
    }
}
