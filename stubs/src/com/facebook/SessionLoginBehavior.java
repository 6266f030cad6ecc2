package com.facebook;

/**
 * Stand-in for the Facebook SDK's login behaviours: the stand-in session signs in at once whatever
 * is asked.
 */
public enum SessionLoginBehavior {
    SSO_WITH_FALLBACK, SUPPRESS_SSO
}
