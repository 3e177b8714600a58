package com.obtenor.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.aibanivia.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "official";
  public static final int VERSION_CODE = 100;
  public static final String VERSION_NAME = "0.6.0";
  public static final String WECHAT_APP_ID = "";
  public static final String BILLING_CHANNEL = "none";
  public static final String TEST_RUNTIME_URL = "";
  public static final boolean PAYMENTS_ENABLED = false;
  public static final boolean SUBSCRIPTION_ENTRY_ENABLED = false;
  public static final boolean PHONE_VERIFICATION_REQUIRED = true;
  public static final boolean GUEST_AI_ENABLED = false;
  public static final boolean PUBLIC_STORE_BUILD = true;
}
