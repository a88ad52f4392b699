package com.w38s;

/**
 * The blog of the reseller's site.
 */
public class BlogActivity extends WebViewActivity {
    @Override
    protected String pagePath() {
        return "/blog";
    }
}
