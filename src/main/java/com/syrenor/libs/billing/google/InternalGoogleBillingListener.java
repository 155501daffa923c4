/*
 * Decorates a BillingListener so every callback, whatever thread the billing code fires it from,
 * reaches the wrapped listener on the Android main thread. Each method logs the event immediately
 * on the calling thread, then posts a Runnable carrying the same arguments to a main-looper
 * Handler. Delivery is therefore asynchronous: the call returns before the wrapped listener runs.
 * Callbacks posted from one thread arrive in the order they were posted, because the Handler's
 * queue is first-in, first-out.
 */
package com.syrenor.libs.billing.google;

import android.os.Handler;
import android.os.Looper;

import com.syrenor.libs.billing.BillingListener;
import com.syrenor.libs.billing.ConsumeInfo;
import com.syrenor.libs.billing.PurchaseInfo;
import com.syrenor.libs.core.Logger;

/**
 * Wraps listener with a handler that is bound to the main thread
 */
class InternalGoogleBillingListener implements BillingListener {
    /**
     * The listener that finally receives every event. Its callbacks run only on the main thread.
     */
    private BillingListener wrappedListener;
    /**
     * Bound to the main looper, not the constructing thread's looper, so this wrapper can be
     * created on any thread, including ones without a Looper.
     */
    private Handler mainHandler;

    public InternalGoogleBillingListener(BillingListener listener) {
        wrappedListener = listener;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onProductsUpdateFinished(final boolean success) {
        Logger.log(this, "onProductsUpdateFinished; success=" + success);
        // The parameter is final so the anonymous Runnable can capture it. The wrapped call runs
        // later, when the main thread processes the message.
        mainHandler.post(new Runnable() {
            @Override
            public void run () {
                wrappedListener.onProductsUpdateFinished(success);
            }
        });
    }

    @Override
    public void onPurchasesUpdateFinished(final boolean success) {
        Logger.log(this, "onPurchasesUpdateFinished; success=" + success);
        mainHandler.post(new Runnable() {
            @Override
            public void run () {
                wrappedListener.onPurchasesUpdateFinished(success);
            }
        });
    }

    @Override
    public void onBillingStarted(final boolean success) {
        Logger.log(this, "onBillingStarted; success=" + success);
        mainHandler.post(new Runnable() {
            @Override
            public void run () {
                wrappedListener.onBillingStarted(success);
            }
        });
    }

    @Override
    public void onPurchaseFinished(final PurchaseInfo purchaseInfo, final PurchaseResult result) {
        Logger.log(this, "onPurchaseFinished; result=" + result);
        // purchaseInfo and result are captured by reference, so any changes made to them before
        // the main thread runs are what the wrapped listener sees.
        mainHandler.post(new Runnable() {
            @Override
            public void run () {
                wrappedListener.onPurchaseFinished(purchaseInfo, result);
            }
        });
    }

    @Override
    public void onConsumeFinished(final ConsumeInfo consumeInfo, final boolean success) {
        Logger.log(this, "onConsumeFinished; success=" + success);
        mainHandler.post(new Runnable() {
            @Override
            public void run () {
                wrappedListener.onConsumeFinished(consumeInfo, success);
            }
        });
    }

    @Override
    public void onCancelProduct(final String productId) {
        Logger.log(this, "onCancelProduct; success=" + productId);
        mainHandler.post(new Runnable() {
            @Override
            public void run () {
                wrappedListener.onCancelProduct(productId);
            }
        });

    }

    @Override
    public void onRefundProduct(final String productId) {
        Logger.log(this, "onRefundProduct;a success=" + productId);
        mainHandler.post(new Runnable() {
            @Override
            public void run () {
                wrappedListener.onRefundProduct(productId);
            }
        });
    }

    @Override
    public void onException(final Exception e) {
        // Errors are logged as warnings, with the exception attached, before being forwarded like
        // every other event.
        Logger.warn(this, "onException", e);
        mainHandler.post(new Runnable() {
            @Override
            public void run () {
                wrappedListener.onException(e);
            }
        });
    }

    /**
     * Same log-then-post pattern. The PurchaseInfo reaches the wrapped listener unchanged.
     */
    @Override
    public void onSubscriptionExpirationUpdated(final PurchaseInfo purchaseInfo) {
        Logger.log(this, "onSubscriptionExpirationUpdated");
        mainHandler.post(new Runnable() {
            @Override
            public void run () {
                wrappedListener.onSubscriptionExpirationUpdated(purchaseInfo);
            }
        });
    }
}
