/*
 * Stand-in for Google Mobile Ads' AdRequest: no ad service is reachable here, so a request carries
 * nothing and is never sent.
 */
package com.google.android.gms.ads;

public class AdRequest {
    /** The error code that AdView's stand-in reports: no ad can be had. */
    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public Builder setRequestAgent(String agent) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
