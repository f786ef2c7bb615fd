/*
 * Shows a single claim button. Each tap runs a ClaimTask, which posts the claim off the main
 * thread and reads the answer back on it. An "ok" status opens the dashboard. A missing answer
 * shows the no-response toast, and any other status shows the server's error text; both leave the
 * user here to try again.
 */
package com.soltalio.anonymoustexting.Activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.soltalio.anonymoustexting.Misc.AppUtils;
import com.soltalio.anonymoustexting.R;
import com.soltalio.app.HttpMethod;

import org.json.JSONObject;

/**
 * For a user with no number: claims one from the server, then opens the dashboard with it.
 */
public class ClaimNumberActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_claim);
        // Each tap starts its own ClaimTask, so repeated taps send repeated claims.
        findViewById(R.id.btnClaim).setOnClickListener(v -> new ClaimTask().execute());
    }

    private class ClaimTask extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... params) {
            return AppUtils.request(ClaimNumberActivity.this, HttpMethod.POST, "https://api.messaging.example/numbers/claim");
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            if (response == null) {
                Toast.makeText(ClaimNumberActivity.this, getString(R.string.MSG_ERR_NO_SERVER_RESPONSE), Toast.LENGTH_SHORT).show();
            } else if (response.optString("status").equals("ok")) {
                startActivity(new Intent(ClaimNumberActivity.this, DashboardActivity.class));
                // Finishing removes this screen from the stack, so going back from the new
                // dashboard does not return to it.
                finish();
            } else {
                AppUtils.showResponseError(ClaimNumberActivity.this, response);
            }
        }
    }
}
