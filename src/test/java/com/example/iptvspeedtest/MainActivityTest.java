/*
 * Robolectric tests of MainActivity's launch lookups, its ping, download and upload run, its
 * result dialog and saved report, and its advice and averaging helpers. The static helpers, also
 * used by DnsVpnTest and FastTestActivityTest, set JVM system properties for the service addresses
 * before the activity is built. These point it either at local HTTP stubs or at ports with nothing
 * listening. The activity's network work finishes on background threads and posts back to the main
 * looper, so waitFor alternates real sleeps with idling the looper until a condition holds. System
 * properties persist for the whole JVM, so tests that depend on the download and upload addresses
 * set them themselves.
 */
package com.example.iptvspeedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.example.iptvspeedtest.stubs.AdminApiStub;
import com.example.iptvspeedtest.stubs.IpApiStub;
import com.example.iptvspeedtest.stubs.SpeedTestStub;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Runs the main looper until the condition holds, for work that background threads post. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 50 ms, about ten seconds of real time. The sleep lets background
        // threads finish and post their results, and idle() runs what they posted.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more so that a condition still false after the last round fails the test
        // instead of returning quietly.
        assertTrue(condition.getAsBoolean());
    }

    static String text(Object screen, int id) {
        // Any screen that is not a Dialog must be a MainActivity, or the cast throws.
        View view = screen instanceof Dialog ? ((Dialog) screen).findViewById(id) : ((MainActivity) screen).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    /** Launches MainActivity with the admin API and ip-api at these addresses and 127.0.0.1 pinged. */
    static MainActivity launch(String adminUrl, String ipUrl) {
        return start(adminUrl, ipUrl).get();
    }

    static ActivityController<MainActivity> start(String adminUrl, String ipUrl) {
        // Set before the activity is built; as JVM-wide properties they stay in force for later
        // tests until overwritten.
        System.setProperty("admin.api.url", adminUrl);
        System.setProperty("ip.api.url", ipUrl);
        System.setProperty("ping.host", "127.0.0.1");
        // setup() takes the activity through create, start, resume and visible, so its launch work
        // has begun by the time this returns.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static String closedUrl() throws Exception {
        // Port 0 asks the system for a free port. Closing the socket on return leaves that port
        // with nothing listening, so connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
    }

    @Test
    public void launchWithServersDownShowsEveryViewAndTheErrors() throws Exception {
        String closed = closedUrl();
        System.setProperty("download.url", closed);
        System.setProperty("upload.url", closed);
        MainActivity activity = launch(closed, closed);

        int[] views = {R.id.left_panel_container, R.id.right_panel, R.id.tvPing, R.id.tvJitter,
                R.id.tvDownload, R.id.tvUpload, R.id.tvSpeedValue, R.id.tvTestType, R.id.tvTimer,
                R.id.tvISP, R.id.tvIP, R.id.tvVpnStatus, R.id.tvDnsIptvStatus, R.id.pbSpeed,
                R.id.btnStartTest, R.id.btnFastTest, R.id.btnVpnGoogle, R.id.btnVpnCloudflare,
                R.id.btnStopVpn};
        for (int id : views) assertNotNull(activity.findViewById(id));
        assertTrue(activity.findViewById(R.id.btnStartTest).hasFocus());

        // The IP and VPN lines are read right after this, so the DNS error is taken as the sign
        // that the launch lookups have finished.
        waitFor(() -> text(activity, R.id.tvDnsIptvStatus).equals("Erro ao carregar DNS"));
        assertEquals("IP: Erro", text(activity, R.id.tvIP));
        assertEquals("VPN: INATIVA ❌", text(activity, R.id.tvVpnStatus));
    }

    /** Launches with the given DNS list and returns the DNS status line once it is checked. */
    static TextView dnsStatus(String dnsList, IpApiStub ip) throws Exception {
        // The admin stub is closed on return, but the returned TextView keeps the text it already
        // shows.
        try (AdminApiStub admin = new AdminApiStub(dnsList)) {
            MainActivity activity = launch(admin.url("/api.php"), ip.url("/json/"));
            TextView status = activity.findViewById(R.id.tvDnsIptvStatus);
            // Text starting with Verificando is the in-progress state; anything else is a result.
            waitFor(() -> !status.getText().toString().startsWith("Verificando"));
            assertEquals("IP: 127.0.0.1", text(activity, R.id.tvIP));
            assertEquals("Provedor: localhost", text(activity, R.id.tvISP));
            return status;
        }
    }

    @Test
    public void launchShowsTheLookupAndChecksEachIptvDns() throws Exception {
        try (IpApiStub ip = new IpApiStub()) {
            // Fora sits on the reserved .invalid domain, which never resolves, so it must show
            // BLOQUEADO while Local is OK. One blocked entry turns the whole line red.
            TextView mixed = dnsStatus("[{\"name\":\"Local\",\"url\":\"http://localhost:8080/get.php\"},"
                    + "{\"name\":\"Fora\",\"url\":\"http://iptv.invalid/get.php\"}]", ip);
            assertEquals("Local: OK ✅\nFora: BLOQUEADO ⚠️", mixed.getText().toString());
            assertEquals(0xFFFF0055, mixed.getCurrentTextColor());

            // A bare address with no scheme or path still counts as OK, and with every entry OK
            // the line is green.
            TextView allOk = dnsStatus("[{\"name\":\"Local\",\"url\":\"127.0.0.1\"}]", ip);
            assertEquals("Local: OK ✅", allOk.getText().toString());
            assertEquals(0xFF00FF88, allOk.getCurrentTextColor());

            assertEquals("Nenhum DNS", dnsStatus("[]", ip).getText().toString());
        }
    }

    @Test
    public void fullTestMeasuresShowsTheReportAndSavesIt() throws Exception {
        // One DNS entry, so the saved dns_status below has exactly one element.
        try (AdminApiStub admin = new AdminApiStub("[{\"name\":\"Local\",\"url\":\"http://localhost:8080/\"}]");
             IpApiStub ip = new IpApiStub(); SpeedTestStub speed = new SpeedTestStub()) {
            // The download fetches 1,000,000 bytes from the speed stub; the upload posts to its
            // /__up, which reads and discards the body.
            System.setProperty("download.url", speed.url("/__down?bytes=1000000"));
            System.setProperty("upload.url", speed.url("/__up"));
            MainActivity activity = launch(admin.url("/api.php"), ip.url("/json/"));
            // Waits for the launch lookups first, because the report's provider, IP and DNS status
            // come from them.
            waitFor(() -> text(activity, R.id.tvDnsIptvStatus).startsWith("Local"));

            Button start = activity.findViewById(R.id.btnStartTest);
            start.performClick();
            // The button stays disabled for the whole run and is enabled again only at FIM.
            assertFalse(start.isEnabled());
            // DOWNLOAD appears once the ping phase is over.
            waitFor(() -> text(activity, R.id.tvTestType).equals("DOWNLOAD"));
            // The real-time sleep lets the transfer threads move data. Advancing the looper clock
            // by 16 seconds then ends the download phase and moves on to UPLOAD.
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
            assertEquals("UPLOAD", text(activity, R.id.tvTestType));
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
            assertEquals("FIM", text(activity, R.id.tvTestType));
            assertTrue(start.isEnabled());

            String download = text(activity, R.id.tvDownload), upload = text(activity, R.id.tvUpload);
            String ping = text(activity, R.id.tvPing), jitter = text(activity, R.id.tvJitter);
            // Speeds are shown with a comma as the decimal separator, so it is swapped for a dot
            // before parsing; for example, 12,34 becomes 12.34.
            assertTrue(Double.parseDouble(download.replace(',', '.')) > 0);
            assertTrue(Double.parseDouble(upload.replace(',', '.')) > 0);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(download, text(dialog, R.id.resDownload));
            assertEquals(upload, text(dialog, R.id.resUpload));
            // The dialog drops the space before ms: for a ping of "12 ms" and a jitter of "3 ms"
            // it reads "Ping: 12ms | Jitter: 3ms".
            assertEquals("Ping: " + ping.replace(" ", "") + " | Jitter: " + jitter.replace(" ", ""),
                    text(dialog, R.id.resPing));
            assertTrue(text(dialog, R.id.resAdvice).contains("📡 Provedor: localhost\n🌍 IP: 127.0.0.1"));
            dialog.findViewById(R.id.btnDialogClose).performClick();
            assertFalse(dialog.isShowing());

            // The report is posted from a background thread, so the test waits until the admin
            // stub has stored exactly one body.
            waitFor(() -> admin.savedTests.size() == 1);
            JSONObject saved = new JSONObject(admin.savedTests.get(0));
            // device_id joins the provider and the IP from the launch lookup.
            assertEquals("localhost (127.0.0.1)", saved.getString("device_id"));
            // Speeds are saved as the same strings the screen shows, while ping and jitter are
            // saved as whole numbers: a ping field of 12 matches the text "12 ms".
            assertEquals(download, saved.getString("download_speed"));
            assertEquals(upload, saved.getString("upload_speed"));
            assertEquals(ping, saved.getInt("ping") + " ms");
            assertEquals(jitter, saved.getInt("jitter") + " ms");
            // dns_status holds each entry's name and its check result, not its url.
            assertEquals("[{\"name\":\"Local\",\"status\":\"OK\"}]", saved.getString("dns_status"));
        }
    }

    @Test
    public void pingTargetThatDoesNotAnswerReportsNoPing() throws Exception {
        String closed = closedUrl();
        System.setProperty("download.url", closed);
        System.setProperty("upload.url", closed);
        MainActivity activity = launch(closed, closed);
        // The ping target is read when the run starts, so changing it after launch still takes
        // effect.
        System.setProperty("ping.host", "240.0.0.1"); // reserved: nothing answers it
        activity.findViewById(R.id.btnStartTest).performClick();
        waitFor(() -> text(activity, R.id.tvTestType).equals("DOWNLOAD"));
        // A ping with no answer shows "-- ms" and leaves currentPing at 0, while the run still
        // goes on to DOWNLOAD.
        assertEquals("-- ms", text(activity, R.id.tvPing));
        Field ping = MainActivity.class.getDeclaredField("currentPing");
        ping.setAccessible(true);
        assertEquals(0, ping.getInt(activity));
    }

    @Test
    public void closingTheScreenEndsARunningTest() throws Exception {
        String closed = closedUrl();
        System.setProperty("download.url", closed);
        System.setProperty("upload.url", closed);
        // The false round destroys the screen while the ping result is still waiting on the
        // looper; the true round destroys it while the download is running.
        for (boolean inDownload : new boolean[] {false, true}) {
            ActivityController<MainActivity> screen = start(closed, closed);
            MainActivity activity = screen.get();
            activity.findViewById(R.id.btnStartTest).performClick();
            // Either the download phase is running, or the ping thread has posted it to run after
            // the screen is gone.
            if (inDownload) waitFor(() -> text(activity, R.id.tvTestType).equals("DOWNLOAD"));
            else Thread.sleep(500);
            // Full teardown through pause, stop and destroy, as when the user leaves the screen.
            screen.pause().stop().destroy();
            // 31 seconds of looper time is more than the 16 seconds that ended a phase in the full
            // test. A run that went on would change the label, so it must stay where it was and no
            // result dialog may appear.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
            assertEquals(inDownload ? "DOWNLOAD" : "PING", text(activity, R.id.tvTestType));
            assertNull(ShadowDialog.getLatestDialog());
        }
    }

    @Test
    public void adviceFollowsTheDownloadThresholdsAndTheAverageTrimsQuarters() throws Exception {
        String closed = closedUrl();
        MainActivity activity = launch(closed, closed);
        Field download = MainActivity.class.getDeclaredField("currentDownload");
        // finishTest is called directly with only currentDownload set, so only the advice
        // thresholds are under test.
        Method finishTest = MainActivity.class.getDeclaredMethod("finishTest");
        download.setAccessible(true);
        finishTest.setAccessible(true);
        // 50 is the lowest value still called regular, and 49.9 falls below it.
        String[][] cases = {{"100", "CONEXÃO EXCELENTE"}, {"50", "CONEXÃO REGULAR"}, {"49.9", "ABAIXO DE 50MB"}};
        for (String[] c : cases) {
            download.setDouble(activity, Double.parseDouble(c[0]));
            finishTest.invoke(activity);
            // The download value is used as the assertion message, naming the failing case.
            assertTrue(c[0], text(ShadowDialog.getLatestDialog(), R.id.resAdvice).contains(c[1]));
        }

        Method avg = MainActivity.class.getDeclaredMethod("calculateAvg", List.class);
        avg.setAccessible(true);
        // Eight values sort to -50, 1, 2, 3, 4, 5, 6, 100. A quarter, two values, is cut from each
        // end, leaving 2, 3, 4, 5 with a mean of 3.5.
        assertEquals(3.5, (double) avg.invoke(activity, new ArrayList<>(List.of(100.0, 1.0, 2.0, 3.0, 4.0, 5.0, 6.0, -50.0))), 1e-9);
        // With three values a quarter rounds down to zero, so nothing is cut and the mean is
        // (6+1+2)/3 = 3.
        assertEquals(3.0, (double) avg.invoke(activity, new ArrayList<>(List.of(6.0, 1.0, 2.0))), 1e-9);
        // An empty list gives 0.0, not NaN.
        assertEquals(0.0, (double) avg.invoke(activity, new ArrayList<Double>()), 1e-9);
    }
}
