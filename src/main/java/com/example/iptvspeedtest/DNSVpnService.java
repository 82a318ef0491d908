/*
 * Runs a VPN whose interface only sets DNS servers: an intent carrying dns1, and optionally dns2,
 * builds and establishes it, while a "STOP" action, destruction or revocation closes it. The one
 * interface descriptor is the shared state, and starting again closes the earlier one first.
 */
package com.example.iptvspeedtest;

import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;

public class DNSVpnService extends VpnService {
    /**
     * Null means no tunnel is open; stopVpn resets it to null.
     */
    private ParcelFileDescriptor vpnInterface = null;

    private void startVpn(String dns1, String dns2) {
        try {
            // Closing first keeps a restart with new servers from leaving the earlier descriptor
            // open.
            if (vpnInterface != null) {
                vpnInterface.close();
            }

            Builder builder = new Builder();
            builder.setSession("OX Speedtest DNS VPN");
            
            // Configura o endereço local da VPN
            builder.addAddress("10.0.0.2", 32);
            
            // Define os servidores DNS da VPN (o segundo é opcional)
            builder.addDnsServer(dns1);
            if (dns2 != null && !dns2.isEmpty()) {
                builder.addDnsServer(dns2);
            }

            // establish returns null when VPN permission has not been granted, leaving the field
            // null.
            vpnInterface = builder.establish();
            Log.d("DNSVpnService", "VPN estabelecida como Proxy DNS: " + dns1);
        } catch (Exception e) {
            Log.e("DNSVpnService", "Erro ao iniciar VPN", e);
        }
    }

    private void stopVpn() {
        try {
            if (vpnInterface != null) {
                vpnInterface.close();
                vpnInterface = null;
            }
            // Runs even with no open interface, so a STOP with nothing active still ends the
            // service.
            stopSelf();
            Log.d("DNSVpnService", "VPN parada com sucesso");
        } catch (IOException e) {
            Log.e("DNSVpnService", "Erro ao parar VPN", e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("STOP".equals(action)) {
                stopVpn();
                return START_NOT_STICKY;
            }
            
            String dns1 = intent.getStringExtra("dns1");
            String dns2 = intent.getStringExtra("dns2");
            
            if (dns1 != null) {
                startVpn(dns1, dns2);
            }
        }
        // A sticky restart delivers a null intent, so the VPN stays down until a new intent
        // carries dns1.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Fecha a interface da VPN, para que ela não fique ativa sem o serviço.
        Log.d("DNSVpnService", "Serviço onDestroy chamado, fechando a VPN se a interface existir");
        stopVpn();
        super.onDestroy();
    }

    @Override
    public void onRevoke() {
        stopVpn();
        super.onRevoke();
    }
}
