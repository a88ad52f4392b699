package com.w38s;

/**
 * The notifications page of the reseller's site.
 */
public class InfoActivity extends WebViewActivity {
    @Override
    protected String pagePath() {
        return "/notifications";
    }
}
