/*
 * Asks the user for VPN consent and, once granted, starts the VPN service, then closes itself; it
 * prompts only when launched with ACTION_MAIN and not recreated.
 */
package com.service;

import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

public class VpnActivity extends AppCompatActivity {

    /**
     * Registered as a field initializer because registerForActivityResult must run before the
     * activity is started; each result goes to onResult.
     */
    ActivityResultLauncher<Intent> vpnActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> onResult(result.getResultCode()));
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A screen recreated while the consent dialog shows gets the pending result; it asks no
        // second time.
        if (savedInstanceState == null)
            startVpnFromIntent();
    }

    private void startVpnFromIntent() {
        // Only ask for the VPN permission when launched with ACTION_MAIN
        if (Intent.ACTION_MAIN.equals(getIntent().getAction())){
            startVpnPermission();
        }
    }

    private void onResult(int resultCode) {
        if (resultCode == RESULT_OK) {
            VpnManager.start(VpnActivity.this);
        }
        // Any result, granted or not, releases the launcher and ends the screen.
        vpnActivityResultLauncher.unregister();
        finish();
    }

    private void startVpnPermission() {
        // prepare returns null when consent is already held, so the service starts without a
        // dialog.
        Intent intent = VpnService.prepare(VpnActivity.this);
        if (intent != null) {
            vpnActivityResultLauncher.launch(intent);
        }else{
            onResult(RESULT_OK);
        }
    }

}
