package com.w38s;

/**
 * The terms of service page of the reseller's site.
 */
public class TosActivity extends WebViewActivity {
    @Override
    protected String pagePath() {
        return "/tos";
    }
}
