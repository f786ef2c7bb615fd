/*
 * Hosts the fragment screens in R.id.container, each tagged with its screen number, so
 * getDashboard can find the dashboard fragment by the tag "512". The numbers spinner and the
 * credits label are filled through updateNumbers and setCredits. Choosing another number pushes it
 * into the dashboard fragment and reloads its conversations. The activity also owns the billing
 * client, rating prompt and rule engine, which others reach through getters. New-message intents
 * and one permission result are passed on to the dashboard fragment.
 */
package com.soltalio.anonymoustexting.Activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.soltalio.anonymoustexting.Helpers.NumberFormatter;
import com.soltalio.anonymoustexting.Misc.ReferralConvertTask;
import com.soltalio.anonymoustexting.Misc.SessionPrefs;
import com.soltalio.anonymoustexting.R;
import com.soltalio.anonymoustexting.adapters.CreditListAdapter;
import com.soltalio.anonymoustexting.billing.BillingClient;
import com.soltalio.anonymoustexting.dashboard.BuyFragment;
import com.soltalio.anonymoustexting.dashboard.DashboardFragment;
import com.soltalio.anonymoustexting.models.CreditItem;
import com.soltalio.app.RatingPrompt;

import net.mediavrog.ruli.RuleEngine;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher. It shows the user's numbers and credits above the current screen: the dashboard
 * (512), the buy screen (515), or, for screen 514, the claim-a-number screen in its place.
 */
public class DashboardActivity extends AppCompatActivity {
    /**
     * One billing client for the activity's lifetime. PurchaseVerifyTask reaches it through
     * getBillingHelper to consume a verified purchase.
     */
    private final BillingClient billingHelper = new BillingClient();
    private final List<String> numbers = new ArrayList<>();
    private RatingPrompt ratingPrompt;
    private RuleEngine ruleEngine;
    private ArrayAdapter<String> numbersAdapter;
    private Spinner numbersSpinner;
    private TextView creditsText;
    /**
     * The index of the number the dashboard currently shows; -1 means none. Any selection event
     * therefore loads while it is -1.
     */
    private int selectedIdx = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        // Gives the contacts lookup its context before any screen can ask for a name.
        NumberFormatter.init(this);
        ratingPrompt = new RatingPrompt(this);
        // The condition handed to the rule engine holds until the rating prompt has been answered.
        ruleEngine = new RuleEngine(() -> !ratingPrompt.hasAnswered());

        creditsText = findViewById(R.id.lblCredits);
        numbersSpinner = findViewById(R.id.spnNumbers);
        numbersAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, numbers);
        numbersSpinner.setAdapter(numbersAdapter);
        numbersSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The number already shown is not loaded again.
                if (position != selectedIdx) {
                    selectedIdx = position;
                    getDashboard().setSelectedNumber(numbers.get(position));
                    getDashboard().loadConvos();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // This runs only on a fresh start. After a recreation the fragment manager restores the
        // current screen with its tag, and adding one here would stack a second copy.
        if (savedInstanceState == null) {
            openScreen(512, false, null, 0);
        }

        // A saved referral starts a ReferralConvertTask on every launch while the stored id is
        // non-empty. The task gets the application context, not this activity.
        String referralId = SessionPrefs.getReferralId(this);
        if (!TextUtils.isEmpty(referralId)) {
            new ReferralConvertTask(getApplicationContext()).execute(referralId, SessionPrefs.getReferralUserId(this));
        }
    }

    private DashboardFragment getDashboard() {
        return (DashboardFragment) getSupportFragmentManager().findFragmentByTag("512");
    }

    public void openScreen(int screen, boolean addToBackStack, Bundle args, int fromScreen) {
        // Screen 514 never becomes a fragment. The claim screen replaces this activity, and
        // ClaimNumberActivity starts a fresh dashboard once a number is claimed.
        if (screen == 514) {
            startActivity(new Intent(this, ClaimNumberActivity.class));
            finish();
            return;
        }
        // Any screen other than 515 becomes a DashboardFragment. The tag is the screen number,
        // which getDashboard relies on for 512.
        Fragment fragment = screen == 515 ? new BuyFragment() : new DashboardFragment();
        fragment.setArguments(args);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment, String.valueOf(screen));
        if (addToBackStack) {
            // The back-stack entry is named after the screen being left, not the one opened.
            transaction.addToBackStack(String.valueOf(fromScreen));
        }
        transaction.commit();
    }

    /**
     * Shows the numbers, with the one at idx selected (none for -1), and the credits.
     */
    public void updateNumbers(int credits, ArrayList<String> visibleNumbers, int idx) {
        setCredits(credits);
        numbers.clear();
        numbers.addAll(visibleNumbers);
        numbersAdapter.notifyDataSetChanged();
        // selectedIdx is set before setSelection, so the selection event that follows sees the
        // same index and does not reload the dashboard.
        selectedIdx = idx;
        // With -1 the spinner keeps whatever item it shows, but nothing counts as loaded, so the
        // next selection event loads that number.
        if (idx >= 0) {
            numbersSpinner.setSelection(idx);
        }
    }

    public void setCredits(int credits) {
        creditsText.setText(credits + " credits");
    }

    public boolean hasNumber(String number) {
        return numbers.contains(number);
    }

    public void showEarnCredits() {
        List<CreditItem> items = new ArrayList<>();
        items.add(new CreditItem("Rate the app", ratingPrompt.isRated(), true, "RATE",
                v -> ratingPrompt.onRate(this)));
        new AlertDialog.Builder(this).setTitle("Earn credits")
                .setAdapter(new CreditListAdapter(this, items), null)
                .setNegativeButton("Close", null)
                .show();
    }

    public BillingClient getBillingHelper() {
        return billingHelper;
    }

    public RuleEngine getRuleEngine() {
        return ruleEngine;
    }

    public RatingPrompt getRatingPrompt() {
        return ratingPrompt;
    }

    /**
     * A new-message intent (extras p, o, text) goes to the dashboard's list.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only intents carrying text are handled, and only when a fragment tagged 512 can be
        // found; otherwise the intent is dropped.
        if (intent.hasExtra("text") && getDashboard() != null) {
            getDashboard().handleIncomingMessage(intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only requestCode 1 is passed on to the dashboard fragment.
        if (requestCode == 1 && getDashboard() != null) {
            getDashboard().onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The single menu item needs no id, because any selection opens settings.
        menu.add("Settings");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        startActivity(new Intent(this, SettingsActivity.class));
        return true;
    }
}
