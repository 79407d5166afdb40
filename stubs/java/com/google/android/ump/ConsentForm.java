/* Stand-in for Google's User Messaging Platform (not served here): the consent service of an ad
 * network is not rebuilt. No consent form is ever required; every request succeeds at once. */
package com.google.android.ump;

public final class ConsentForm {
    private ConsentForm() {
    }

    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}
