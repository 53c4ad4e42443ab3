/*
 * Stand-in for the store's licence service, which these machines lack: it always refuses.
 */
package com.jallevo.stubs;

public class LicenceChecker {

    public static boolean isLicensed() {
        return false;
    }
}
