package com.fennotra.news;

/**
 * Build settings. Written by hand because this build's aapt does not generate a BuildConfig.
 * Every flag is set so that each feature of the app is reachable: upgrades allowed, e-mail
 * (not username) sign-in, the passwordless link, the full pre-login carousel and Facebook sign-in.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.fennotra.news";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";

    /** Shows the upgrade / extend-trial entry points to non-premium users. */
    public static final boolean allowUpgrade = true;
    /** Asks for a username instead of an e-mail address on the sign-in screens. */
    public static final boolean useUsernameForLogin = false;
    /** Offers the passwordless sign-in link. */
    public static final boolean useMobileLoginLink = true;
    /** Lets the pre-login carousel show all of its pages. */
    public static final boolean allowPreLoginScroll = true;
    /** Hands sign-in activity results to the social sign-in SDK. */
    public static final boolean allowSocialAuth = true;
    /** Which social sign-in is offered: "FB" shows the Facebook button. */
    public static final String socialAuthMode = "FB";

    private BuildConfig() {
    }
}
