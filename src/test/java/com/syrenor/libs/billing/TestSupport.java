/*
 * Helpers shared by the billing tests. Back ends answer through the main looper and their own
 * threads, so await repeatedly idles Robolectric's main looper and polls a condition until it
 * holds or 15 seconds pass, and settle uses await to let a fixed time go by. RecordingListener
 * turns each BillingListener callback into a short line in a thread-safe list, which tests look up
 * by exact text or count.
 */
package com.syrenor.libs.billing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Waits for the main looper and the back ends' threads, and records what a listener hears.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Runs the main looper until the condition holds; fails after 15 seconds.
     */
    public static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            // Posted callbacks run only when the looper is idled, so it is idled before every
            // check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked after the condition, so a condition that turns true on the
            // last poll still passes.
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting");
            }
            try {
                // A short sleep lets background threads progress between polls instead of
                // spinning.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs the main looper for a while, so that what is still to come has come.
     */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // The condition is true only once the time has passed, so this always idles for at least
        // millis; for waits well under 15 seconds it never times out.
        await(() -> System.currentTimeMillis() > end);
    }

    /**
     * Keeps each callback as one line, such as "purchase gold SUCCESS".
     */
    public static class RecordingListener implements BillingListener {
        /**
         * A CopyOnWriteArrayList lets the test thread read while callbacks add from other threads.
         */
        public final List<String> events = new CopyOnWriteArrayList<>();

        public boolean heard(String event) {
            return events.contains(event);
        }

        /**
         * Counts exact matches, used to prove that a callback came once and not again.
         */
        public int count(String event) {
            return Collections.frequency(events, event);
        }

        @Override
        public void onProductsUpdateFinished(boolean success) {
            events.add("products " + success);
        }

        @Override
        public void onPurchasesUpdateFinished(boolean success) {
            events.add("purchases " + success);
        }

        @Override
        public void onBillingStarted(boolean wasStarted) {
            events.add("started " + wasStarted);
        }

        @Override
        public void onPurchaseFinished(PurchaseInfo purchaseInfo, PurchaseResult purchaseResult) {
            events.add("purchase " + purchaseInfo.getSku() + " " + purchaseResult);
        }

        @Override
        public void onConsumeFinished(ConsumeInfo consumeInfo, boolean consumed) {
            // String concatenation keeps values as given, so an empty product id leaves two
            // spaces, as in "consume  order_id_not_provided false".
            events.add("consume " + consumeInfo.getProductId() + " " + consumeInfo.getOrderId() + " " + consumed);
        }

        @Override
        public void onCancelProduct(String productId) {
            events.add("cancel " + productId);
        }

        @Override
        public void onRefundProduct(String productId) {
            events.add("refund " + productId);
        }

        @Override
        public void onException(Exception exception) {
            events.add("exception " + exception.getMessage());
        }

        @Override
        public void onSubscriptionExpirationUpdated(PurchaseInfo purchaseInfo) {
            events.add("expiry " + purchaseInfo.getSku());
        }
    }
}
