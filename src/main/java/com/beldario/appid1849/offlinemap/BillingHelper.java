/*
 * Handles the one-time purchase of offline map access through the Play in-app billing service. The
 * constructor binds that service, and the connection callback fills the service field that the
 * query and purchase calls use. queryPurchases reads the stored price and the owned products and
 * records the premium flag in Prefs. startPurchase runs launchBuyFlow on a background task that
 * launches the Play purchase screen with request code 1001. handlePurchaseResult then checks the
 * returned Intent and either grants premium and resets the listener's tracking state or shows an
 * error dialog.
 */
package com.beldario.appid1849.offlinemap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.beldario.appid1849.R;
import com.beldario.appid1849.helper.FlurryUtil;
import com.beldario.appid1849.helper.LogUtils;
import com.beldario.appid1849.helper.Prefs;
import com.beldario.appid1849.helper.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingHelper
{
    /**
     * Null until the bind completes and again after a disconnect; queryPurchases and fetchPrice do
     * nothing while it is null.
     */
    private IInAppBillingService service;
    /**
     * Owning either this product or the sale product counts as premium.
     */
    private String fullSku = "offline_map_access1849";
    private String saleSku = "offline_map_access_sale";
    private Context context;
    private com.beldario.appid1849.callbacks.TrackingCallback listener;
    /**
     * When true, the OK button of the already-premium and error dialogs finishes the hosting
     * activity, so context must then be an Activity.
     */
    private boolean finishOnClose = false;

    public BillingHelper(Context context, boolean finishOnClose)
    {
        this.context = context;
        this.finishOnClose = finishOnClose;

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // Binding is asynchronous, so service is still null right after construction. The
        // serviceConnection field is already set at this point, because Java runs field
        // initializers before the constructor body.
        context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            service = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            BillingHelper.this.service = IInAppBillingService.Stub.asInterface(service);
        }
    };

    public void setListener(com.beldario.appid1849.callbacks.TrackingCallback listener)
    {
        this.listener = listener;
    }

    public void disconnect()
    {
        // Ends the binding made in the constructor; service is not cleared here.
        context.unbindService(serviceConnection);
    }

    public void startPurchase(boolean sale, int requestCode)
    {
        // The premium flag comes from Prefs, so it only reflects the last queryPurchases or
        // handlePurchaseResult that wrote it.
        boolean canPurchase = Prefs.isPremium() == false;

        if (canPurchase) {
            launchBuyFlow(sale, requestCode);
        }
        else {
            showAlreadyPremiumDialog();
        }
    }

    private void showAlreadyPremiumDialog()
    {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

        alertDialog.setMessage(context.getString(R.string.you_already_premium));
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                if (finishOnClose) {
                    ((Activity) context).finish();
                }
            }
        });
        alertDialog.show();
    }

    public void queryPurchases(AlertDialog alertDialog)
    {
        try {
            if (service != null) {
                fetchPrice();

                // Runs a synchronous binder call on the calling thread and asks for owned products
                // of type "inapp".
                Bundle itemInfo = service.getPurchases(3, context.getPackageName(), "inapp", null);
                int response = itemInfo.getInt("RESPONSE_CODE");

                // Only a zero response code updates the flag; any other code leaves the stored
                // premium state unchanged.
                if (response == 0) {
                    ArrayList<String> skus = itemInfo.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    ArrayList<String> purchaseDatas = itemInfo.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

                    if (purchaseDatas == null) {
                        Toast.makeText(context, "purchaseDataList is null", Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (skus == null) {
                        Toast.makeText(context, "ownedSkus is null", Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Looks for a match in the owned product list by scanning indexes of the
                    // purchase data list; product entries that are null are skipped.
                    for (int i = 0; i < purchaseDatas.size(); i++) {
                        String sku = skus.get(i);

                        if (sku == null) {
                            continue;
                        }

                        // The first matching product sets premium, tells the listener to clear the
                        // route and hide the summary, closes the given dialog if it is open, and
                        // returns.
                        if (sku.equals(fullSku) || sku.equals(saleSku)) {
                            Prefs.setPremium(1);

                            Log.d("BillingHelper", "User is premium");

                            if (listener != null) {
                                listener.clearRoute();
                                listener.hideSummary();
                            }

                            if (alertDialog != null && alertDialog.isShowing()) {
                                alertDialog.dismiss();
                            }

                            return;
                        }
                    }

                    // Reached only when the query succeeded and no owned product matched, so
                    // premium is revoked. A failed query never reaches this line.
                    Prefs.setPremium(0);
                }
            }
        }
        catch (RemoteException e) {
            Toast.makeText(context, "Billing RemoteException", Toast.LENGTH_LONG).show();
        }
    }

    private void fetchPrice()
    {
        if (service == null) {
            return;
        }

        // Only the full product's price is requested and stored; the sale product's price is never
        // fetched.
        ArrayList<String> skuList = new ArrayList<>();
        skuList.add(fullSku);

        Bundle params = new Bundle();
        params.putStringArrayList("ITEM_ID_LIST", skuList);

        try {
            Bundle bundle = service.getSkuDetails(3, context.getPackageName(), "inapp", params);

            LogUtils.debug("BillingHelper", "bundle: " + bundle);

            int response = bundle.getInt("RESPONSE_CODE");

            // A non-zero response or a missing details list returns early and keeps whatever price
            // was saved before.
            if (response != 0) {
                return;
            }

            ArrayList<String> detailsList = bundle.getStringArrayList("DETAILS_LIST");

            if (detailsList == null) {
                return;
            }

            for (String responseItem : detailsList) {
                try {
                    JSONObject jsonObject = new JSONObject(responseItem);
                    String productId = jsonObject.getString("productId");
                    String price = jsonObject.getString("price");

                    if (productId.equals(fullSku)) {
                        Prefs.savePrice(price);
                    }
                }
                catch (Exception e) {
                    LogUtils.debug("BillingHelper", "Exception: " + e.getMessage());

                    // A detail entry that fails to parse, or that lacks productId or price,
                    // overwrites the saved price with an empty string, as a RemoteException does
                    // below.
                    Prefs.savePrice("");
                }
            }
        }
        catch (RemoteException e) {
            Prefs.savePrice("");
        }
    }

    public void queryPurchasesDelayed()
    {
        // The Handler binds to the calling thread's Looper, so this must be called from a thread
        // that has one, such as the main thread.
        final Handler handler = new Handler();

        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // Runs one second later with no dialog to dismiss; if the service is still unbound
                // by then, the query does nothing.
                queryPurchases((AlertDialog) null);
            }
        }, 1000);
    }

    private boolean isValidPurchase(int resultCode,  Intent data)
    {
        // A cancelled flow (result code not OK) or a missing Intent counts as invalid.
        if (data != null && resultCode == Activity.RESULT_OK) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");

            if (purchaseData == null) {
                return false;
            }

            LogUtils.debug("BillingHelper", "purchaseData: " + purchaseData);

            try {
                JSONObject jsonObject = new JSONObject(purchaseData);
                String productId = jsonObject.getString("productId");

                if (productId != null) {
                    // Accepts only the full or sale product. A purchase JSON without productId
                    // makes getString throw JSONException, which also returns false.
                    return (productId.equals(fullSku) || productId.equals(saleSku));
                }
            }
            catch (JSONException e) {
                LogUtils.debug("BillingHelper", "JSONException: " + e.getLocalizedMessage());

                return false;
            }
        }

        return false;
    }

    public void handlePurchaseResult(int resultCode, Intent data)
    {
        // Every invalid result, including a user cancelling the purchase screen, ends in the
        // billing error dialog.
        if (isValidPurchase(resultCode, data)) {
            Prefs.setPremium(1);

            if (listener != null) {
                // The listener calls run in this order (show summary, clear route, hide summary,
                // stop tracking, reset), so tracking is stopped and reset after premium is
                // granted.
                listener.showSummary();
                listener.clearRoute();
                listener.hideSummary();
                listener.stopTracking();
                listener.reset();
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            builder.setMessage(context.getString(R.string.full_version_thanks));
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which) {}
            });
            // The thanks dialog cannot be dismissed by back or outside touch, and its OK button
            // does nothing else, so the activity is never finished here.
            builder.setCancelable(false);
            builder.show();
        }
        else {
            showError("data is not valid");
        }
    }

    private void showError(String error)
    {
        Map<String, String> params = new HashMap<>();
        Settings settings = new Settings();

        // The error text is used as the analytics parameter key, and the app id is its value.
        params.put(error, settings.getAppId(context));
        FlurryUtil.logEvent("billing error", params);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage("Billing error: " + error);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                if (finishOnClose) {
                    ((Activity) context).finish();
                }
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    private void launchBuyFlow(final boolean sale, final int requestCode)
    {
        new AsyncTask<Void, Void, Integer>()
        {
            // Result codes handed from doInBackground to onPostExecute; the Integer result is
            // unboxed when compared with them.
            private int failed = 0;
            private int success = 1;
            private int alreadyOwned = 2;

            protected Integer doPurchaseInBackground(Void ...voids)
            {
                try {
                    Bundle buyIntentBundle;
                    String sku;

                    if (sale) {
                        sku = saleSku;
                    }
                    else {
                        sku = fullSku;
                    }

                    // The product to buy is chosen by the sale argument, and the last argument is
                    // passed to the service as the developer payload string.
                    buyIntentBundle = service.getBuyIntent(3, context.getPackageName(), sku, "inapp", "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");

                    int response = buyIntentBundle.getInt("RESPONSE_CODE");

                    if (response == 0) {
                        // Assumes context is an Activity. The purchase outcome comes back to that
                        // activity's onActivityResult under request code 1001.
                        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                        ((Activity) context).startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
                        return success;
                    }
                    else if (response == 7) {
                        return alreadyOwned;
                    }
                    else {
                        return failed;
                    }
                }
                catch (RemoteException e) {
                    Log.d("BillingHelper", "RemoteException");

                    return failed;
                }
                catch (IntentSender.SendIntentException e) {
                    Log.d("BillingHelper", "SendIntentException");

                    return failed;
                }
                catch (Exception e) {
                    return failed;
                }
            }

            protected Integer doInBackground(Void ...voids)
            {
                return doPurchaseInBackground(voids);
            }

            protected void onPostExecute(Integer result)
            {
                // onPostExecute runs on the main thread, so the dialogs in onPurchaseResult are
                // shown from there.
                onPurchaseResult(result);
            }

            protected void onPurchaseResult(Integer result)
            {
                if (result == success) {
                    // Success only means the purchase screen was launched; premium is granted
                    // later in handlePurchaseResult.
                    Log.d("BillingHelper", "Billing is success");
                }
                else if (result == failed) {
                    showError("Invalid buy");
                }
                else {
                    showAlreadyPremiumDialog();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null});
    }
}
