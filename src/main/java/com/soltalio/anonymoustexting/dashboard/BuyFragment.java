/*
 * Shows a fixed list of nine credit packages and starts an in-app purchase when one is tapped.
 * onCreateView fills the package list, binds it to a ListView through BuyListAdapter, borrows the
 * billing client from the host DashboardActivity and builds a shared purchase listener. A tap
 * reads the stored user id and launches a purchase or subscription flow for the chosen product id
 * with that listener. On success the listener hands the SKU and token to PurchaseVerifyTask; on
 * failure it only logs to Crashlytics.
 */
package com.soltalio.anonymoustexting.dashboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.crashlytics.android.Crashlytics;
import com.soltalio.anonymoustexting.Activities.DashboardActivity;
import com.soltalio.anonymoustexting.PurchaseVerifyTask;
import com.soltalio.anonymoustexting.R;
import com.soltalio.anonymoustexting.adapters.BuyListAdapter;
import com.soltalio.anonymoustexting.adapters.Product;
import com.soltalio.anonymoustexting.billing.BillingClient;
import com.soltalio.anonymoustexting.billing.BillingResult;
import com.soltalio.anonymoustexting.billing.Purchase;
import com.soltalio.app.AnalyticsTracker;

import java.util.ArrayList;

public class BuyFragment extends Fragment {
    private View rootView = null;
    private ListView listView = null;
    private ArrayList<Product> packages = null;
    private BuyListAdapter adapter = null;

    /**
     * Owned by the host activity and only borrowed here, so purchases go through the activity's
     * billing connection rather than one made by this fragment.
     */
    private BillingClient billingHelper = null;
    private BillingClient.PurchaseListener purchaseListener = null;

    public BuyFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AnalyticsTracker.getInstance().onStart(getActivity());
        rootView = inflater.inflate(R.layout.fragment_buy, container, false);
        // Must run before setupListView, because the adapter is built from packages and would
        // otherwise receive null.
        initPackages();
        setupListView();

        // The cast requires the host to be a DashboardActivity; any other host throws
        // ClassCastException here.
        billingHelper = ((DashboardActivity)getActivity()).getBillingHelper();
        // One listener serves every tap; clicks only arrive after this method returns, so it is
        // already set when a flow launches.
        purchaseListener =  new BillingClient.PurchaseListener() {
            @Override
            public void onPurchaseFinished(BillingResult result, Purchase purchase) {
                Log.d("BuyFragment", "Purchase Finished Listener called");
                // A failed result is only logged, so nothing is verified or granted.
                if (result.isFailure()) {
                    Crashlytics.log(Log.ERROR, "BuyFragment", "Error purchases: " + result);
                } else {
                    // The task gets the activity and purchase before execute, and runs with the
                    // SKU and token as its arguments.
                    PurchaseVerifyTask verifyTask = new PurchaseVerifyTask();
                    verifyTask.setActivity(getActivity());
                    verifyTask.setPurchase(purchase);
                    verifyTask.execute(purchase.getSku(), purchase.getToken());
                }
            }
        };
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onStart() {
        super.onStart();
        AnalyticsTracker.getInstance().trackEvent("View Buy Credits");
        AnalyticsTracker.getInstance().ignoreEvent("Buy Credits");
    }

    @Override
    public void onDestroy() {
        // Pairs with the onStart call made when the view is created.
        AnalyticsTracker.getInstance().onStop(getActivity());
        super.onDestroy();
    }

    /**
     * List order sets the row positions: position 0 is the 2-credit package and position 8 is the
     * 1000-credit package.
     */
    public void initPackages() {
        packages = new ArrayList<Product>();
        packages.add(new Product("Package of 2 credits",      "2_credits_1",    "$0.99", false));
        packages.add(new Product("Package of 5 credits",      "5_credits_1",    "$1.99", false));
        packages.add(new Product("Package of 10 credits",     "10_credits_1",   "$2.99", false));
        packages.add(new Product("Package of 25 credits",     "25_credits_1",   "$6.99", false));
        packages.add(new Product("Package of 50 credits",     "50_credits_1",   "$11.99", false));
        packages.add(new Product("Package of 100 credits",    "100_credits_1",    "$19.99", false));
        packages.add(new Product("Package of 250 credits",    "250_credits_1",    "$39.99", false));
        packages.add(new Product("Package of 500 credits",    "500_credits_1",    "$69.99", false));
        packages.add(new Product("Package of 1000 credits",   "1000_credits_1",    "$99.99", false));
    }

    public void setupListView() {
        listView = rootView.findViewById(R.id.listview);

        adapter = new BuyListAdapter(getActivity(), packages);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The tapped row index maps straight into the package list, so tapping the third
                // row buys "10_credits_1".
                Product product = adapter.getItemAt(position);
                Log.d("BuyFragment", "Buying: " + product.getId());

                SharedPreferences sharedPrefs = getActivity().getSharedPreferences("PrivateTexting-Preference", Context.MODE_PRIVATE);
                // If no user id was ever stored, an empty string is passed to the billing flow
                // unchanged.
                String userId = sharedPrefs.getString("UserID", "");

                // Quantity is always 1. Any exception from launching is logged and printed, and
                // the user sees no message.
                try {
                    if (product.isSubscription()) {
                        billingHelper.launchSubscriptionFlow(getActivity(), product.getId(), 1, purchaseListener, userId);
                    } else {
                        billingHelper.launchPurchaseFlow(getActivity(), product.getId(), 1, purchaseListener, userId);
                    }
                } catch (Exception ex) {
                    Crashlytics.logException(ex);
                    ex.printStackTrace();
                }
            }
        });
    }
}
