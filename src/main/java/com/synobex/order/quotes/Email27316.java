package com.synobex.order.quotes;

import android.content.Context;
import android.content.res.Resources;

/**
 * Allows to send a pre-defined email.
 * By calling {@link #runIntent(android.content.Context)} you will start sending an email with all needed info in it (like to-address, subject)
 */
public class Email27316 {

    /**
     * Starts sending email with pre-defined parameters specified in string-resources.
     */
    public void runIntent(Context context) {
        // The address, subject and text are string resources read through the application context.
        // The caller's own context is what sendEmail receives.
        final Resources resources = context.getApplicationContext().getResources();
        final String emailAddress = resources.getString(R.string.Email27316_address);
        final String emailSubject = resources.getString(R.string.Email27316_subject);
        final String emailText = resources.getString(R.string.Email27316_text);
        IntentUtils.sendEmail(context, emailAddress, emailSubject, emailText);

        // Report the predefined email to analytics
        Analytics.trackEvent("Email", emailAddress, emailSubject);
        // Both analytics events run only after sendEmail returns, so an exception from it skips
        // them.
        Analytics.trackFeatureUse("Email");
    }
}
