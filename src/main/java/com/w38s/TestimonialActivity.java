package com.w38s;

/**
 * The testimonial page of the reseller's site.
 */
public class TestimonialActivity extends WebViewActivity {
    @Override
    protected String pagePath() {
        return "/testimonial";
    }
}
