package com.example.iptvspeedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Runs the main looper until the condition holds, for work that background threads post. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void launchWithServersDownShowsEveryViewAndTheErrors() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) { closedPort = socket.getLocalPort(); }
        String closed = "http://127.0.0.1:" + closedPort + "/";
        for (String key : new String[] {"admin.api.url", "ip.api.url", "download.url", "upload.url"}) {
            System.setProperty(key, closed);
        }
        System.setProperty("ping.host", "127.0.0.1");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        int[] views = {R.id.left_panel_container, R.id.right_panel, R.id.tvPing, R.id.tvJitter,
                R.id.tvDownload, R.id.tvUpload, R.id.tvSpeedValue, R.id.tvTestType, R.id.tvTimer,
                R.id.tvISP, R.id.tvIP, R.id.tvVpnStatus, R.id.tvDnsIptvStatus, R.id.pbSpeed,
                R.id.btnStartTest, R.id.btnFastTest, R.id.btnVpnGoogle, R.id.btnVpnCloudflare,
                R.id.btnStopVpn};
        for (int id : views) assertNotNull(activity.findViewById(id));
        assertTrue(activity.findViewById(R.id.btnStartTest).hasFocus());

        waitFor(() -> text(activity, R.id.tvDnsIptvStatus).equals("Erro ao carregar DNS"));
        assertEquals("IP: Erro", text(activity, R.id.tvIP));
        assertEquals("VPN: INATIVA ❌", text(activity, R.id.tvVpnStatus));
    }
}
