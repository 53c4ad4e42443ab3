/*
 * Stand-in for the store's licence service, which these machines lack. It always refuses, so
 * MainActivityFragment.hasValidLicense() stays a licence check that no build here passes.
 */
package com.jallevo.stubs;

public class LicenceChecker {

    public static boolean isLicensed() {
        return false;
    }
}
