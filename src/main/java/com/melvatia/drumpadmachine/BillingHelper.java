/*
 * Drives in-app purchases through the store's bound billing service. bindBillingService connects
 * once and keeps the service in a static field; checkBillingSupport and buyProduct query it, and
 * consumePurchase releases a bought product. buyProduct opens the store's buy screen with a
 * payload derived from the product id. handlePurchaseResult takes the result Intent, recomputes
 * that payload to check the returned purchase, consumes it and reports it through UserManager,
 * queuing it as JSON in shared preferences when the report fails with a code of 1000 or less.
 * Service calls need billingService set, so binding comes first.
 */
package com.melvatia.drumpadmachine;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.widget.Toast;

import com.melvatia.clubdrumpadmachine.R;
import com.android.vending.billing.IInAppBillingService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingHelper {
    /**
     * Shared by every method here: set when the connection reports the service and cleared when it
     * disconnects. Callers of checkBillingSupport must bind first, as buyProduct does.
     */
    private static IInAppBillingService billingService;
    /**
     * The connection from the latest bind that found no service; unbindBillingService releases
     * this one.
     */
    private static ServiceConnection billingConnection;

    /**
     * The Handler is tied to the Looper of the calling thread, so the callback runs there and not
     * on the worker thread that makes the service call; that thread needs a Looper. The int from
     * billingService.b travels as the message's what code: 0 calls onAccepted, any other value
     * such as 3 calls onRejected(3), and a RemoteException is reported as -1.
     */
    static void checkBillingSupport(final Context context, final String type, final Callbacks.ResultCallback callback) {
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    if (callback != null) {
                        callback.onAccepted();
                    }
                } else if (callback != null) {
                    callback.onRejected(msg.what);
                }
            }
        };

        // Only the remote call runs on the new thread; its result crosses back through the
        // handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int response = billingService.b(3, context.getPackageName(), type);
                    handler.sendEmptyMessage(response);
                } catch (RemoteException e) {
                    handler.sendEmptyMessage(-1);
                }
            }
        }).start();
    }

    /**
     * Binds the store's billing service once, then runs onBound on the main thread.
     */
    static void bindBillingService(final Context context, final Runnable onBound) {
        // Already bound: onBound runs at once on the caller's thread and no new connection is
        // made.
        if (billingService != null) {
            onBound.run();
            return;
        }
        billingConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The binder is wrapped in the AIDL proxy before onBound runs, so onBound can use
                // billingService.
                billingService = IInAppBillingService.Stub.asInterface(service);
                onBound.run();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // After a disconnect, the next bind call creates a fresh connection.
                billingService = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package limits the implicit bind intent to the store app.
        intent.setPackage("com.android.vending");
        // Binding through the application context ties the connection to the process rather than
        // to the given context's lifetime.
        context.getApplicationContext().bindService(intent, billingConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Asks the store for the buy screen of a product, with the payload handlePurchaseResult
     * checks; its result comes back as request 24861.
     */
    static void buyProduct(final Activity activity, final String productId) {
        bindBillingService(activity, new Runnable() {
            @Override
            public void run() {
                checkBillingSupport(activity, "inapp", new Callbacks.ResultCallback() {
                    @Override
                    public void onAccepted() {
                        try {
                            // The payload is PresetUtils.md5 of the product id;
                            // handlePurchaseResult recomputes it from the returned product id and
                            // compares.
                            Bundle buy = billingService.getBuyIntent(3, activity.getPackageName(), productId,
                                    "inapp", PresetUtils.md5(productId));
                            PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
                            // Both a zero response code and a buy intent are needed; otherwise
                            // control falls through to onRejected(-1), which shows the error
                            // popup.
                            if (buy.getInt("RESPONSE_CODE") == 0 && buyIntent != null) {
                                activity.startIntentSenderForResult(buyIntent.getIntentSender(), 24861,
                                        new Intent(), 0, 0, 0);
                                return;
                            }
                        } catch (RemoteException | IntentSender.SendIntentException ignored) {
                        }
                        onRejected(-1);
                    }

                    @Override
                    public void onRejected(int reason) {
                        // Every rejection reason, from the support check or from the steps above,
                        // gets the same popup.
                        PresetUtils.showPopupFull(activity, R.string.error, R.string.cannot_process_purchase,
                                -1, R.string.ok, -1, false, -1);
                    }
                });
            }
        });
    }

    /**
     * Consumes a verified purchase so that the product can be bought again.
     */
    static void consumePurchase(final Application application, final String purchaseToken,
                                final Callbacks.ResultCallback callback) {
        bindBillingService(application, new Runnable() {
            @Override
            public void run() {
                // The consume call runs on a new thread. Unlike checkBillingSupport, the callback
                // is invoked on that same thread, so a callback that touches views has to post to
                // the main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            int response = billingService.consumePurchase(3, application.getPackageName(), purchaseToken);
                            if (callback != null) {
                                // Only 0 counts as consumed; any other code, or -1 for a
                                // RemoteException, goes to onRejected. A null callback is allowed.
                                if (response == 0) callback.onAccepted();
                                else callback.onRejected(response);
                            }
                        } catch (RemoteException e) {
                            if (callback != null) callback.onRejected(-1);
                        }
                    }
                }).start();
            }
        });
    }

    /**
     * Unbinds only while a service is held; unbindService throws IllegalArgumentException when the
     * connection is not registered with this context, and that is ignored.
     */
    static void unbindBillingService(final Context context) {
        if (billingService != null) {
            try {
                context.unbindService(billingConnection);
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    static void handlePurchaseResult(Intent data, Activity activity) {
        final Application application = activity.getApplication();
        // data must be non-null. A missing RESPONSE_CODE extra defaults to 0 and so takes the
        // success path.
        final int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
        if (responseCode == 0) {
            final String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            final String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            try {
                // Purchase data that is not JSON, or lacks productId or purchaseToken, throws here
                // and ends in the contact-us popup. A missing developerPayload does not throw,
                // because optString is used.
                JSONObject jsonPurchaseInfo = new JSONObject(purchaseData);
                final String productId = jsonPurchaseInfo.getString("productId");
                final String developerPayload = jsonPurchaseInfo.optString("developerPayload");
                final String purchaseToken = jsonPurchaseInfo.getString("purchaseToken");
                // The stored payload must match PresetUtils.md5 of the returned product id, the
                // value buyProduct sent. On a mismatch only the security toast is shown, and the
                // purchase is neither consumed nor reported.
                if (developerPayload.equals(PresetUtils.md5(productId))) {

                    // The token is handed on with a null callback, before UserManager is told of
                    // the purchase.
                    BaseDrumPadActivity.consumePurchase(application, purchaseToken, null);

                    // Example: if getProductIds() starts with product A, buying A gives false. Any
                    // other id gives true, which marks ads disabled, is passed to UserManager and,
                    // on failure, is stored as removeAds.
                    final boolean coinsPurchased = !productId.equals(PresetUtils.getProductIds().get(0));
                    if (coinsPurchased) {
                        MainActivity.markAdsDisabled((Context) activity);
                    }
                    UserManager.addCoinsByGoogle(activity, purchaseData, dataSignature, coinsPurchased, true, new UserManager.CompletionCallback() {
                        @Override
                        public void onSuccess() {
                            Toast.makeText(application, R.string.coins_purchased, Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onError(int code) {
                            // Only error codes of 1000 or less queue the purchase for later;
                            // higher codes show nothing here.
                            if (code <= 1000) {
                                SharedPreferences prefs = activity.getSharedPreferences("prefs", 0);
                                String jsData = null;
                                // Queue under "unsaved_purchases": a stored array with one entry
                                // gains a second object holding purchaseData, dataSignature and
                                // removeAds. Stored text that is not a JSON array is replaced by a
                                // new array, and its old entries are dropped.
                                if (prefs.contains("unsaved_purchases")) {
                                    jsData = prefs.getString("unsaved_purchases", null);
                                }
                                JSONArray unsavedData;
                                if (jsData == null) {
                                    unsavedData = new JSONArray();
                                } else {
                                    try {
                                        unsavedData = new JSONArray(jsData);
                                    } catch (JSONException e) {
                                        unsavedData = new JSONArray();
                                    }
                                }
                                JSONObject jsPurchaseInfo = new JSONObject();
                                try {
                                    jsPurchaseInfo.put("purchaseData", purchaseData);
                                    jsPurchaseInfo.put("dataSignature", dataSignature);
                                    jsPurchaseInfo.put("removeAds", coinsPurchased);
                                    unsavedData.put(jsPurchaseInfo);

                                    SharedPreferences.Editor edit = prefs.edit();
                                    edit.putString("unsaved_purchases", unsavedData.toString());
                                    // apply updates the in-memory preferences at once and writes
                                    // them to disk asynchronously.
                                    edit.apply();
                                } catch (JSONException ignored) {
                                }
                                UserManager.showCoinsAnimation(true, activity);
                                PresetUtils.showPopupFull(application, R.string.error,
                                        R.string.error_during_request_will_sync_later, -1, R.string.ok, -1,
                                        false, -1);
                            }
                        }
                    });
                } else {
                    Toast.makeText(application, R.string.security_error, Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                PresetUtils.showPopupFull(application, R.string.error,
                        R.string.cannot_process_purchase_contact_us, -1, R.string.ok,  -1,
                        false, -1);
            }
        } else {
            // Non-zero codes 2 to 7 show the generic error popup; any other code, such as 1, ends
            // silently.
            switch (responseCode) {
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    PresetUtils.showPopupFull(application, R.string.error,
                            R.string.cannot_process_purchase, -1, R.string.ok, -1, false, -1);
                    break;
            }
        }
    }
}
