/*
 * Robolectric tests of the DNS VPN feature: MainActivity's VPN buttons and status line, and the
 * lifecycle of DNSVpnService. The activity side is driven by clicking buttons and feeding the
 * consent result back through its shadow, which yields the service Intent it starts. Robolectric
 * does not run started services by itself, so that Intent is then delivered to a service built
 * directly in the test. The ShadowVpnServiceBuilder stub records each established interface in a
 * static list. Whether each handed-out descriptor is still open tells whether the service closed
 * it.
 */
package com.example.iptvspeedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.widget.TextView;

import com.example.iptvspeedtest.stubs.ShadowVpnServiceBuilder;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DnsVpnTest {
    private MainActivity activity;

    @Before
    public void launch() throws Exception {
        // The list is static and outlives each test, so without clearing it get(0) and the size
        // checks would see builders from earlier tests.
        ShadowVpnServiceBuilder.established.clear();
        // The admin API and ip-api both point at ports with nothing listening, so their lookups
        // fail and leave the VPN controls as the only thing under test.
        activity = MainActivityTest.launch(MainActivityTest.closedUrl(), MainActivityTest.closedUrl());
    }

    /** Clicks a DNS button, answers the consent screen, and returns the service intent started. */
    private Intent switchOn(int button, int consent) {
        activity.findViewById(button).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The button must open the consent screen for result with request code 100 before any
        // service starts.
        assertEquals(100, request.requestCode);
        shadowOf(activity).receiveResult(request.intent, consent, null);
        // Null when the activity started no service, as with a refused consent.
        return shadowOf(activity).getNextStartedService();
    }

    private static ServiceController<DNSVpnService> run(ServiceController<DNSVpnService> service, Intent intent) {
        // Delivers the intent to onStartCommand of the same already-created service each time,
        // with flags 0 and start id 1.
        return service.withIntent(intent).startCommand(0, 1);
    }

    private static boolean open(ShadowVpnServiceBuilder builder) {
        // A descriptor that has been closed reports an invalid FileDescriptor, so this tells an
        // open interface from a closed one.
        return builder.descriptor.getFileDescriptor().valid();
    }

    @Test
    public void dnsButtonsAskConsentAndStartTheVpnWithTheirServers() {
        Intent google = switchOn(R.id.btnVpnGoogle, Activity.RESULT_OK);
        assertEquals("8.8.8.8", google.getStringExtra("dns1"));
        assertEquals("8.8.4.4", google.getStringExtra("dns2"));
        assertEquals("DNS VPN ATIVADA: 8.8.8.8", ShadowToast.getTextOfLatestToast());

        // The Intent captured from the activity is replayed on a freshly created service, which
        // must configure the builder and establish it.
        run(Robolectric.buildService(DNSVpnService.class).create(), google);
        // The stub adds a builder only when establish() is called, so index 0 is this service's
        // interface.
        ShadowVpnServiceBuilder vpn = ShadowVpnServiceBuilder.established.get(0);
        assertEquals("OX Speedtest DNS VPN", vpn.session);
        assertEquals(List.of("10.0.0.2/32"), vpn.addresses);
        assertEquals(List.of("8.8.8.8", "8.8.4.4"), vpn.dnsServers);
        assertTrue(open(vpn));

        Intent cloudflare = switchOn(R.id.btnVpnCloudflare, Activity.RESULT_OK);
        assertEquals("1.1.1.1", cloudflare.getStringExtra("dns1"));
        assertEquals("1.0.0.1", cloudflare.getStringExtra("dns2"));

        // Refusing consent must start no service at all.
        assertNull(switchOn(R.id.btnVpnGoogle, Activity.RESULT_CANCELED));
    }

    @Test
    public void stopAndRestartCloseTheInterface() {
        // Stop needs no consent: the click goes straight to a service Intent with action STOP.
        activity.findViewById(R.id.btnStopVpn).performClick();
        Intent stop = shadowOf(activity).getNextStartedService();
        assertEquals("STOP", stop.getAction());
        assertEquals("VPN DESATIVADA", ShadowToast.getTextOfLatestToast());

        Intent start = new Intent(activity, DNSVpnService.class).putExtra("dns1", "1.1.1.1");
        ServiceController<DNSVpnService> service = Robolectric.buildService(DNSVpnService.class).create();
        // An Intent without a dns1 extra must not establish an interface.
        run(service, new Intent(activity, DNSVpnService.class));
        assertTrue(ShadowVpnServiceBuilder.established.isEmpty());

        // Starting twice: the second establish must close the first interface, leaving only the
        // newest one open.
        run(service, start);
        run(service, start);
        List<ShadowVpnServiceBuilder> vpns = ShadowVpnServiceBuilder.established;
        assertFalse(open(vpns.get(0)));
        assertTrue(open(vpns.get(1)));

        // A STOP action wins over a dns1 extra: the open interface is closed, nothing new is
        // established (still two builders), and the service stops itself.
        run(service, new Intent(stop).putExtra("dns1", "8.8.8.8"));
        assertFalse(open(vpns.get(1)));
        assertEquals(2, vpns.size());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // A new start after stopping establishes a third builder, and onRevoke, the system's
        // callback when VPN permission is taken away, must close it.
        run(service, start);
        service.get().onRevoke();
        assertFalse(open(vpns.get(2)));
    }

    @Test
    public void statusLineFollowsTheVpnTransport() {
        TextView status = activity.findViewById(R.id.tvVpnStatus);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        // An active network whose capabilities include TRANSPORT_VPN is what the status line must
        // report as an active VPN.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // The line changes only after main-looper work runs, so looper time is advanced three
        // seconds before each read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("VPN: ATIVA ✅", status.getText().toString());
        assertEquals(0xFF00FF88, status.getCurrentTextColor());

        // Capabilities with no transport types stand for a network without a VPN, which turns the
        // line to INATIVA and 0xFFFF0055.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("VPN: INATIVA ❌", status.getText().toString());
        assertEquals(0xFFFF0055, status.getCurrentTextColor());
    }
}
