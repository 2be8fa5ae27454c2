// Stand-in for the Amazon Appstore in-app purchasing SDK (see PurchasingService).
package com.amazon.device.iap.model;

import java.util.Map;

public class ProductDataResponse {
    /**
     * Only SUCCESSFUL; the SDK's enum also has FAILED and NOT_SUPPORTED.
     */
    public enum RequestStatus { SUCCESSFUL }

    private final RequestStatus requestStatus;
    private final Map<String, Product> productData;

    public ProductDataResponse(RequestStatus requestStatus, Map<String, Product> productData) {
        this.requestStatus = requestStatus;
        this.productData = productData;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public Map<String, Product> getProductData() {
        return productData;
    }
}
