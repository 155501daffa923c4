// Stand-in for the Amazon Appstore IAP SDK (com.amazon.device.iap) and the store behind it, which
// no registry serves. The catalogue and the receipts live in this process; the static methods at
// the end are the store console for the example and the tests. Every answer is posted to the main
// looper, never given inside the call that asked.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PurchasingService {
    private static final Map<String, Product> catalogue = new LinkedHashMap<>();
    private static final List<Receipt> receipts = new ArrayList<>();
    private static final Set<String> fulfilledReceiptIds = new HashSet<>();
    private static volatile boolean purchasesPaid;
    private static volatile PurchasingListener listener;
    private static int receiptCount;

    private PurchasingService() {
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    /**
     * A known sku without an active receipt is bought only if {@link #setPurchasesPaid(boolean)}
     * was called; otherwise the purchase fails.
     */
    public static void purchase(String sku) {
        PurchaseResponse response;
        synchronized (PurchasingService.class) {
            if (!catalogue.containsKey(sku)) {
                response = new PurchaseResponse(PurchaseResponse.RequestStatus.INVALID_SKU, null);
            } else if (findActiveReceipt(sku) >= 0) {
                response = new PurchaseResponse(PurchaseResponse.RequestStatus.ALREADY_PURCHASED, null);
            } else if (!purchasesPaid) {
                response = new PurchaseResponse(PurchaseResponse.RequestStatus.FAILED, null);
            } else {
                Receipt receipt = new Receipt("receipt-" + (++receiptCount), sku, new Date(), false);
                receipts.add(receipt);
                response = new PurchaseResponse(PurchaseResponse.RequestStatus.SUCCESSFUL, receipt);
            }
        }
        post(() -> listener.onPurchaseResponse(response));
    }

    /**
     * Every receipt is sent, canceled ones flagged, whatever the reset flag.
     */
    public static void getPurchaseUpdates(boolean reset) {
        List<Receipt> all;
        synchronized (PurchasingService.class) {
            all = new ArrayList<>(receipts);
        }
        post(() -> listener.onPurchaseUpdatesResponse(
                new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, all)));
    }

    /**
     * Answers with the known skus among those asked for.
     */
    public static void getProductData(Set<String> skus) {
        Map<String, Product> found = new HashMap<>();
        synchronized (PurchasingService.class) {
            for (String sku : skus) {
                if (catalogue.containsKey(sku)) {
                    found.put(sku, catalogue.get(sku));
                }
            }
        }
        post(() -> listener.onProductDataResponse(
                new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL, found)));
    }

    public static synchronized void notifyFulfillment(String receiptId, FulfillmentResult result) {
        if (result == FulfillmentResult.FULFILLED) {
            fulfilledReceiptIds.add(receiptId);
        }
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    private static int findActiveReceipt(String sku) {
        for (int i = 0; i < receipts.size(); i++) {
            if (receipts.get(i).getSku().equals(sku) && !receipts.get(i).isCanceled()) {
                return i;
            }
        }
        return -1;
    }

    // The store console.

    public static synchronized void addProduct(String sku, String title, String price) {
        catalogue.put(sku, new Product(title, price));
    }

    /**
     * Lets purchases be paid. Only a test's own call may do this: by default every purchase fails.
     */
    public static void setPurchasesPaid(boolean paid) {
        purchasesPaid = paid;
    }

    /**
     * Cancels the active receipt of a sku, as a refund or a revocation would.
     */
    public static synchronized void cancelPurchase(String sku) {
        int index = findActiveReceipt(sku);
        if (index >= 0) {
            Receipt receipt = receipts.get(index);
            receipts.set(index, new Receipt(receipt.getReceiptId(), sku, receipt.getPurchaseDate(), true));
        }
    }

    public static synchronized boolean isFulfilled(String receiptId) {
        return fulfilledReceiptIds.contains(receiptId);
    }

    public static synchronized void reset() {
        catalogue.clear();
        receipts.clear();
        fulfilledReceiptIds.clear();
        purchasesPaid = false;
        listener = null;
        receiptCount = 0;
    }
}
