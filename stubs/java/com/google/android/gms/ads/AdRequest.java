/*
 * Stand-in for the Google Mobile Ads request. There is no ad service to send it to.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
