// Stand-in for the Amazon Appstore IAP SDK (com.amazon.device.iap), which no registry serves;
// PurchasingService holds the store side.
package com.amazon.device.iap.model;

/**
 * The stand-in store never sends user data.
 */
public class UserDataResponse {
}
