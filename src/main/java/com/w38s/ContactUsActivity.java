package com.w38s;

/**
 * The contact page of the reseller's site.
 */
public class ContactUsActivity extends WebViewActivity {
    @Override
    protected String pagePath() {
        return "/contact-us";
    }
}
