// Stand-in for the Amazon Appstore in-app purchasing SDK (see PurchasingService).
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED
}
