// Stand-in for the Play Store's side of in-app billing. It answers unpaid: billing is supported,
// and a purchase screen ends as canceled (RESPONSE_CODE 1) unless a test has set the next
// result with setNextPurchaseResult. Consuming always succeeds.
package com.android.vending.billing;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class StoreBillingStandIn extends IInAppBillingService.Stub {
    private static StoreBillingStandIn instance;
    private static Intent nextPurchaseResult;

    public static synchronized StoreBillingStandIn getInstance() {
        if (instance == null) instance = new StoreBillingStandIn();
        return instance;
    }

    /** For tests only: the data the next purchase screen returns (RESPONSE_CODE 0 = paid). */
    public static synchronized void setNextPurchaseResult(Intent data) {
        nextPurchaseResult = data;
    }

    static synchronized Intent takePurchaseResult() {
        Intent data = nextPurchaseResult;
        nextPurchaseResult = null;
        return data != null ? data : new Intent().putExtra("RESPONSE_CODE", 1);
    }

    @Override
    public int b(int apiVersion, String packageName, String type) {
        return 0;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Context context = ActivityThread.currentApplication();
        Intent screen = new Intent(context, PurchaseScreen.class).putExtra("sku", sku);
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return 0;
    }

    /**
     * The store's purchase screen: finishes at once with the purchase result, like the Play Store:
     * canceled for a user cancel (RESPONSE_CODE 1), else OK with the RESPONSE_CODE.
     */
    public static class PurchaseScreen extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Intent data = takePurchaseResult();
            setResult(data.getIntExtra("RESPONSE_CODE", 1) == 1 ? RESULT_CANCELED : RESULT_OK, data);
            finish();
        }
    }
}
