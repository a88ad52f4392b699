package com.w38s;

/**
 * The FAQ page of the reseller's site.
 */
public class FaqActivity extends WebViewActivity {
    @Override
    protected String pagePath() {
        return "/faq";
    }
}
