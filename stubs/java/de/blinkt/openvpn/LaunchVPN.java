package de.blinkt.openvpn;

import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import de.blinkt.openvpn.utils.OVPNManager;

/**
 * Part of the stand-in for the OpenVPN library: asks for VPN consent, as VpnActivity does, then
 * starts the OpenVPN config through OVPNManager.start and finishes.
 */
public class LaunchVPN extends AppCompatActivity {
    private final ActivityResultLauncher<Intent> consent = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> onResult(result.getResultCode()));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Intent.ACTION_MAIN.equals(getIntent().getAction())) {
            Intent intent = VpnService.prepare(this);
            if (intent != null)
                consent.launch(intent);
            else
                onResult(RESULT_OK);
        }
    }

    private void onResult(int resultCode) {
        if (resultCode == RESULT_OK)
            OVPNManager.start(this);
        finish();
    }
}
