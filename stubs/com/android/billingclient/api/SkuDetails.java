// Stand-in for the Play billing library and service (not served by any registry here).
package com.android.billingclient.api;

/** Only named as a type. */
public class SkuDetails {
}
