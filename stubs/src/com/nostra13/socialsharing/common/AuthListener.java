/*
 * Stand-in for com.nostra13.socialsharing.common.AuthListener (Android-Simple-Social-Sharing),
 * which no registry here serves: the same callback interface for a social network sign-in.
 */
package com.nostra13.socialsharing.common;

public interface AuthListener {

    /** Called when the sign-in succeeded. */
    public void onAuthSucceed();

    /**
     * Called when the sign-in failed.
     * @param error the reason.
     */
    public void onAuthFail(String error);
}
