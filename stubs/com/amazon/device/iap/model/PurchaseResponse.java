// Stand-in for the Amazon Appstore IAP SDK (com.amazon.device.iap), which no registry serves;
// PurchasingService holds the store side.
package com.amazon.device.iap.model;

public class PurchaseResponse {
    public enum RequestStatus {
        SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_PURCHASED, NOT_SUPPORTED
    }

    private final RequestStatus requestStatus;
    private final Receipt receipt;

    public PurchaseResponse(RequestStatus requestStatus, Receipt receipt) {
        this.requestStatus = requestStatus;
        this.receipt = receipt;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    /**
     * @return the new receipt of a successful purchase, else null
     */
    public Receipt getReceipt() {
        return receipt;
    }
}
