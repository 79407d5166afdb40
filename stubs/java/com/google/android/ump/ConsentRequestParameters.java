/* Stand-in for Google's User Messaging Platform (not served here): the consent service of an ad
 * network is not rebuilt. No consent form is ever required; every request succeeds at once. */
package com.google.android.ump;

public final class ConsentRequestParameters {
    private final boolean underAgeOfConsent;

    private ConsentRequestParameters(boolean underAgeOfConsent) {
        this.underAgeOfConsent = underAgeOfConsent;
    }

    public static final class Builder {
        private boolean underAgeOfConsent;

        public Builder setTagForUnderAgeOfConsent(boolean tag) {
            underAgeOfConsent = tag;
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters(underAgeOfConsent);
        }
    }
}
