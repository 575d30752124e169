package faqwebapp;

import atws.shared.web.WebViewFlag;

/**
 * Display rules of the FAQ web app.
 */
public final class FaqWebAppFlags {
    /**
     * The screen offers the contact-us button.
     */
    public static final WebViewFlag CONTACT_US_FLAG = new WebViewFlag("contact_us");

    private FaqWebAppFlags() {
    }
}
