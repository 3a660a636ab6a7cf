/*
 * React Native native module that runs Google Play subscription billing and a few device helpers:
 * the Wi-Fi IP, the share sheet and the chat screen. The calls must come in order. initialize
 * builds the BillingClient and connects it. getPaymentInfo or getPaymentInfoUpdated then query
 * subscription details and store prices and currency. subscribe queries the basic monthly plan,
 * stores its price and launches the purchase screen. The outcome arrives in
 * purchasesUpdatedListener, which passes each purchase to handlePurchase to be acknowledged and
 * reported through the promise that subscribe stored. Promises and price fields are shared
 * instance state, so each new call overwrites what an earlier one left.
 */
package com.mivolix;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ShareCompat;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.sylarel.livechat.activity.LiveChatActivity;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import java.util.ArrayList;
import java.util.List;

class InAppPurchase extends ReactContextBaseJavaModule {

    /**
     * Null until initialize builds it. Every billing method skips its query while it is null,
     * which leaves that call's promise unresolved.
     */
    BillingClient billingClient;
    /**
     * Set to the basic monthly plan id by subscribe and by both price queries, and sent back as
     * subscriptionId once a purchase is acknowledged.
     */
    String productId = "";
    /**
     * Promise of the latest subscribe call, resolved later by purchasesUpdatedListener,
     * handlePurchase or the SKU callback. A second subscribe made before the first finishes
     * replaces it, and the first caller gets no reply.
     */
    private Promise requestPaymentPromise = null;
    /**
     * Shared by getPaymentInfo and getPaymentInfoUpdated. Their callbacks resolve whatever promise
     * is stored when the query returns, so overlapping calls answer only the most recent caller.
     */
    private Promise requestPaymentPaymentInfo = null;
    /**
     * Promise from initialize, resolved once the billing connection setup reports OK.
     */
    private Promise requestPaymentConnected = null;
    private int count = 0;
    /**
     * Price in whole currency units, as text. subscribe and getPaymentInfo write the basic monthly
     * price here, and getPaymentInfoUpdated writes the basic lite price, so handlePurchase reports
     * whichever was written last.
     */
    private String price;
    /**
     * Set only by getPaymentInfoUpdated, like goldPrice and platinumPrice, and null until that
     * runs.
     */
    private String basicPrice;
    private String basicLitePrice;
    private String goldPrice;
    private String platinumPrice;
    /**
     * Written only by the two price queries, never by subscribe, so a purchase made before either
     * of them ran reports a null currencyCode.
     */
    private String currencyCode;

    /**
     * Holds the React application context, not an Activity. It serves system services, toasts and
     * starting the chat screen, while billing and sharing use getCurrentActivity.
     */
    Context activity;
    private String TAG = InAppPurchase.class.getName();

    // Initializing the listener
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
            if (billingResult != null) {
                if ((billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) && (list != null)) {
                    for (Purchase p : list) {
                        handlePurchase(p);
                    }
                } else {
                    // Handle any other error codes.
                    billingResult.getResponseCode();
                    WritableMap map = Arguments.createMap();
                    map.putString("status", "0");
                    // give the close event in else case also.
                    requestPaymentPromise.resolve(map);
                }
            }
        }
    };

    /**
     * Only a purchase in PURCHASED state that is not yet acknowledged gets acknowledged and
     * reported. Pending or already acknowledged purchases leave the subscribe promise unresolved.
     * Acknowledgment is needed because Play Billing refunds purchases that stay unacknowledged.
     */
    private void handlePurchase(Purchase purchase) {
        Log.d(TAG, "handlePurchase_jdoe: " + purchase.getOrderId() + "  " + purchase.getPurchaseToken() + " ");

        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();

                if (billingClient != null) {
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                            // Only a successful acknowledgment resolves the promise. The map joins
                            // the purchase ids with productId, the last stored price, and the
                            // currencyCode from an earlier price query.
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                WritableMap map = Arguments.createMap();
                                map.putString("orderId", purchase.getOrderId());
                                map.putString("purchaseToken", purchase.getPurchaseToken());
                                map.putString("subscriptionId", productId);
                                map.putString("price", price);
                                map.putString("status", "1");
                                map.putString("currencyCode", currencyCode);
                                requestPaymentPromise.resolve(map);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Keeps the application context for system services and for starting activities. No billing
     * client exists until initialize runs.
     */
    public InAppPurchase(ReactApplicationContext reactContext) {
        super(reactContext);
        this.activity = reactContext;
    }

    /**
     * JavaScript reaches this module as NativeModules.InAppPurchase.
     */
    @Override
    public String getName() {
        return "InAppPurchase";
    }

    @ReactMethod
    public void getIp(Promise promise) {
        WifiManager wm = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        String ip = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
        if (ip != null && ip != "") {
            WritableMap map = Arguments.createMap();
            map.putString("ip", ip);
            promise.resolve(map);
        }

    }

    /**
     * Must run, and its connection must succeed, before any billing call. It builds the client on
     * the current Activity with pending purchases enabled, which the library requires before
     * build, then starts the connection. Only an OK setup resolves the promise, with status "6". A
     * failed setup or a disconnect leaves the promise pending, and an exception while building or
     * connecting resolves it with status "7".
     */
    @ReactMethod
    public void initialize(Promise requestPaymentConnected) {

        this.requestPaymentConnected = requestPaymentConnected;

        try {
            billingClient = BillingClient.newBuilder(getCurrentActivity())
                    .setListener(purchasesUpdatedListener)
                    .enablePendingPurchases()
                    .build();

            // starting the connection
            if (billingClient != null) {
                billingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // Set up the connection success.
                            WritableMap map = Arguments.createMap();
                            map.putString("status", "6");
                            map.putString("success_connected", "0");
                            InAppPurchase.this.requestPaymentConnected.resolve(map);
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        // If billing service was disconnected.
                    }
                });
            }
        } catch (Exception e) {
            if (requestPaymentConnected != null) {
                WritableMap map = Arguments.createMap();
                map.putString("status", "7");
                requestPaymentConnected.resolve(map);
            }
        }

    }

    /**
     * panCard, dob and amount are only logged, and the product is always the basic monthly plan.
     * The method queries that plan's subscription details, stores the price and launches the
     * purchase screen. The stored promise is then resolved by purchasesUpdatedListener or
     * handlePurchase, or here with status "0" and empty fields when the query returns no list.
     */
    @ReactMethod
    public void subscribe(String panCard, String dob, String amount, Promise requestPaymentPromise) {

        try {
            this.requestPaymentPromise = requestPaymentPromise;
            productId = SkuConstants.basicMonthlyPlan;
            Log.d("TAG", "show: jdoe_checked");
            Log.d("TAG", "show: jdoe_checked       " + panCard + "      " + dob);
            Log.d("TAG", "show: jdoe_checked productId      " + productId);


            // True only when SkuConstants.basicMonthlyPlan is empty; then a toast shows and the
            // promise is never resolved.
            if (productId.isEmpty()) {
                Toast.makeText(activity, "Product Id Empty", Toast.LENGTH_LONG).show();
            } else {
                List<String> skuList = new ArrayList<>();
                skuList.add(productId);

                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                // "subs" is the Play Billing type string for subscriptions.
                params.setSkusList(skuList).setType("subs");

                if (billingClient != null) {
                    billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                            if (skuDetailsList != null) {
                                if (skuDetailsList.get(0) != null) {
                                    // The library gives prices in micro-units, millionths of the
                                    // currency unit: 4990000 divided by 1000000.0 is 4.99, stored
                                    // as "4.99".
                                    double priceAmount = skuDetailsList.get(0).getPriceAmountMicros() / 1000000.0d;

                                    price = String.valueOf(priceAmount);


                                    Log.d(TAG, "onSkuDetailsResponse: " + billingResult.getResponseCode() + billingResult.getDebugMessage());
                                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                            .setSkuDetails(skuDetailsList.get(0))
                                            .build();
                                    // The returned code is dropped; the purchase outcome reaches
                                    // JavaScript through purchasesUpdatedListener.
                                    billingClient.launchBillingFlow(getCurrentActivity(), billingFlowParams).getResponseCode();
                                }
                            } else {
                                WritableMap map = Arguments.createMap();
                                map.putString("orderId", "");
                                map.putString("purchaseToken", "");
                                map.putString("subscriptionId", "");
                                map.putString("price", "");
                                map.putString("status", "0");
                                // give the close event in else case also.
                                InAppPurchase.this.requestPaymentPromise.resolve(map);
                            }

                        }
                    });
                }
            }
            Log.d(TAG, "subscribe: ProductId........" + productId);

        } catch (Exception e) {
            if (this.requestPaymentPromise != null) {
                WritableMap map = Arguments.createMap();
                map.putString("orderId", "");
                map.putString("purchaseToken", "");
                map.putString("subscriptionId", "");
                map.putString("price", "");
                map.putString("status", "0");
                this.requestPaymentPromise.resolve(map);
            }
        }


    }

    /**
     * The arguments are unused. Queries the basic monthly plan and resolves its price and currency
     * with status "5", or empty values with status "0" when no list comes back. It also stores
     * price and currencyCode, which handlePurchase reports later.
     */
    @ReactMethod
    public void getPaymentInfo(String panCard, String dob, String amount, Promise requestPaymentPaymentInfo) {

        try {
            this.requestPaymentPaymentInfo = requestPaymentPaymentInfo;
            productId = SkuConstants.basicMonthlyPlan;

            if (productId.isEmpty()) {
                Toast.makeText(activity, "Product Id Empty", Toast.LENGTH_LONG).show();
            } else {

                List<String> skuList = new ArrayList<>();


                skuList.add(SkuConstants.basicMonthlyPlan);

                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType("subs");

                if (billingClient != null) {
                    billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {

                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                            if (skuDetailsList != null) {
                                // Takes the first entry, since only one plan was requested.
                                double priceAmount = skuDetailsList.get(0).getPriceAmountMicros() / 1000000.0d;
                                currencyCode = skuDetailsList.get(0).getPriceCurrencyCode();
                                price = String.valueOf(priceAmount);

                                WritableMap map = Arguments.createMap();
                                map.putString("price", price);
                                map.putString("status", "5");
                                map.putString("currencyCode", currencyCode);
                                InAppPurchase.this.requestPaymentPaymentInfo.resolve(map);


                            } else {
                                WritableMap map = Arguments.createMap();
                                map.putString("price", "");
                                map.putString("status", "0");
                                map.putString("currencyCode", "");
                                // give the close event in else case also.
                                InAppPurchase.this.requestPaymentPaymentInfo.resolve(map);
                            }

                        }
                    });
                }
            }

        } catch (Exception e) {
            if (this.requestPaymentPaymentInfo != null) {
                WritableMap map = Arguments.createMap();
                map.putString("price", "");
                map.putString("status", "0");
                map.putString("currencyCode", "");
                this.requestPaymentPaymentInfo.resolve(map);
            }
        }

    }

    /**
     * The arguments are unused. Requests four subscription plans in one query and matches each
     * returned entry by its id, since the list need not follow the request order. The basic lite
     * price goes into price and the others into their own fields. A plan missing from the reply
     * keeps the value from an earlier call (null at first), and currencyCode ends up as that of
     * the last matched entry.
     */
    @ReactMethod
    public void getPaymentInfoUpdated(String panCard, String dob, String amount, Promise requestPaymentPaymentInfo) {

        try {
            this.requestPaymentPaymentInfo = requestPaymentPaymentInfo;
            productId = SkuConstants.basicMonthlyPlan;

            if (productId.isEmpty()) {
                Toast.makeText(activity, "Product Id Empty", Toast.LENGTH_LONG).show();
            } else {

                List<String> skuList = new ArrayList<>();
                skuList.add(SkuConstants.basicMonthlyPlan);
                skuList.add(SkuConstants.goldMonthlyPlan);
                skuList.add(SkuConstants.platinumMonthlyPlan);
                skuList.add(SkuConstants.basicLitePlan);

                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType("subs");

                if (billingClient != null) {
                    billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {

                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                            if (skuDetailsList != null) {
                                // If the reply holds gold_monthly at 9990000 and basic_lite at
                                // 1990000 micros, goldPrice becomes "9.99" and price becomes
                                // "1.99", while basicPrice and platinumPrice keep their earlier
                                // values.
                                for (int i = 0; i < skuDetailsList.size(); i++) {
                                    if (skuDetailsList.get(i).getSku().equals(SkuConstants.basicMonthlyPlan)) {
                                        double priceAmount = skuDetailsList.get(i).getPriceAmountMicros() / 1000000.0d;
                                        currencyCode = skuDetailsList.get(i).getPriceCurrencyCode();
                                        basicPrice = String.valueOf(priceAmount);
                                    } else if (skuDetailsList.get(i).getSku().equals(SkuConstants.goldMonthlyPlan)) {
                                        double priceAmount = skuDetailsList.get(i).getPriceAmountMicros() / 1000000.0d;
                                        currencyCode = skuDetailsList.get(i).getPriceCurrencyCode();
                                        goldPrice = String.valueOf(priceAmount);
                                    } else if (skuDetailsList.get(i).getSku().equals(SkuConstants.platinumMonthlyPlan)) {
                                        double priceAmount = skuDetailsList.get(i).getPriceAmountMicros() / 1000000.0d;
                                        currencyCode = skuDetailsList.get(i).getPriceCurrencyCode();
                                        platinumPrice = String.valueOf(priceAmount);
                                    } else if (skuDetailsList.get(i).getSku().equals(SkuConstants.basicLitePlan)) {
                                        double priceAmount = skuDetailsList.get(i).getPriceAmountMicros() / 1000000.0d;
                                        currencyCode = skuDetailsList.get(i).getPriceCurrencyCode();
                                        price = String.valueOf(priceAmount);
                                    }
                                }
                                // Sent with status "5" even for an empty list, in which case every
                                // price comes from earlier calls.
                                WritableMap map = Arguments.createMap();
                                map.putString("price", price);
                                map.putString("goldPrice", goldPrice);
                                map.putString("platinumPrice", platinumPrice);
                                map.putString("basicPrice", basicPrice);
                                map.putString("status", "5");
                                map.putString("currencyCode", currencyCode);
                                InAppPurchase.this.requestPaymentPaymentInfo.resolve(map);


                            } else {
                                WritableMap map = Arguments.createMap();
                                map.putString("price", "");
                                map.putString("status", "0");
                                map.putString("currencyCode", "");
                                // give the close event in else case also.
                                InAppPurchase.this.requestPaymentPaymentInfo.resolve(map);
                            }

                        }
                    });
                }
            }

        } catch (Exception e) {
            if (this.requestPaymentPaymentInfo != null) {
                WritableMap map = Arguments.createMap();
                map.putString("price", "");
                map.putString("status", "0");
                map.putString("currencyCode", "");
                this.requestPaymentPaymentInfo.resolve(map);
            }
        }

    }


    /**
     * Opens the system share chooser on the current Activity, with the link as plain text.
     */
    @ReactMethod
    void shareApp(String shareLink) {
        Log.d(TAG, "shareApp: " + shareLink);
        ShareCompat.IntentBuilder.from(getCurrentActivity())
                .setType("text/plain")
                .setChooserTitle("Distribute App")
                .setText(shareLink)
                .startChooser();
    }

    @ReactMethod
    void navigateToActivity() {

        Context applicationContext = getReactApplicationContext();

    }

    /**
     * Name, emailId and profileId are only logged in test mode and are never passed to the chat
     * screen. FLAG_ACTIVITY_NEW_TASK is needed because activity holds the application context, and
     * starting an activity from a non-Activity context without that flag throws.
     */
    @ReactMethod
    void startZopiumChat(String Name, String emailId, String profileId) {

        if (SkuConstants.chatTestMode) {
            Log.d(TAG, "startZopiumChat: " + Name + "    " + emailId);
        } else {
            Intent intent = new Intent(activity, LiveChatActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        }


    }
}
