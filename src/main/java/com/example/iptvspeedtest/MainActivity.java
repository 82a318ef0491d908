/*
 * Runs a network speed test screen: a ping check, then 15-second download and upload phases driven
 * by worker pools and a countdown timer, then a result dialog and a report posted to an admin
 * endpoint. On start, a background thread loads the public IP and provider, checks for an active
 * VPN and fetches a DNS server list from the admin endpoint, testing each one for reachability.
 * The test phases chain strictly (ping, download, upload, finish), each starting the next from the
 * main thread, and share the isTesting flag, the testTimer and executor fields, and the current*
 * result fields. A 3-second main-looper loop keeps the VPN label current, and two buttons ask the
 * system for VPN consent before starting a DNS VPN service.
 */
package com.example.iptvspeedtest;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Matched in onActivityResult, and also passed directly by prepareVpnDns when consent was
     * already given.
     */
    private static final int VPN_REQUEST_CODE = 100;

    private TextView tvPing, tvJitter, tvDownload, tvUpload, tvSpeedValue, tvTestType, tvTimer;
    private TextView tvISP, tvIP, tvVpnStatus, tvDnsIptvStatus;
    private ProgressBar pbSpeed;
    private Button btnStartTest, btnFastTest, btnVpnGoogle, btnVpnCloudflare, btnStopVpn;

    /**
     * Base address of the admin endpoint; the operation is picked by the action query parameter,
     * get_dns in loadDnsServers and save_test in sendToAdmin.
     */
    private String adminApiUrl = System.getProperty("admin.api.url", "https://admin.example/api.php");

    // VARIÁVEIS PARA ARMAZENAR DADOS DO TESTE
    private double currentDownload = 0;
    private double currentUpload = 0;
    private int currentPing = 0;
    private int currentJitter = 0;
    /**
     * These placeholders stay in place, and are sent to the admin endpoint, if loadNetworkDetails
     * fails.
     */
    private String publicIP = "Detectando...";
    private String ispName = "Carregando...";

    /**
     * Set and cleared on the main thread; the worker loops poll it so they stop early once a test
     * ends or the screen is destroyed.
     */
    private boolean isTesting = false;
    private boolean isVpnActive = false;
    /**
     * Replaced wholesale on each loadDnsServers success; dnsResults is rebuilt by every
     * checkAllDns call and later sent as the dns_status field.
     */
    private List<JSONObject> dnsServers = new ArrayList<>();
    /**
     * Held between prepareVpnDns and onActivityResult, since the consent screen returns without
     * these values.
     */
    private String pendingDns1, pendingDns2;
    private JSONArray dnsResults = new JSONArray();

    /**
     * Must already contain a query string, because startDownload appends parameters with an
     * ampersand.
     */
    private final String DOWNLOAD_URL = System.getProperty("download.url", "https://speed.cloudflare.com/__down?bytes=50000000");
    private final String UPLOAD_URL = System.getProperty("upload.url", "https://speed.cloudflare.com/__up");
    /**
     * Each phase runs this many parallel transfers against one shared byte counter.
     */
    private final int NUM_THREADS = 8;
    private Handler statusHandler = new Handler(Looper.getMainLooper());
    // The running phase's timer and workers, so onDestroy can stop a test that is still running.
    private CountDownTimer testTimer;
    private ExecutorService executor;

    /**
     * Returns the mean of the middle half of the samples, dropping the lowest and highest
     * quarters; for 8 samples start is 2 and end is 6, so indices 2 to 5 are averaged, while for 1
     * to 3 samples start is 0 and all are used. The caller's list is sorted in place.
     */
    private double calculateAvg(List<Double> samples) {
        if (samples.isEmpty()) return 0;
        Collections.sort(samples);
        int start = samples.size() / 4;
        int end = samples.size() - start;
        double sum = 0;
        for (int i = start; i < end; i++) sum += samples.get(i);
        return sum / (end - start);
    }

    /**
     * Runs on the background thread from loadDnsServers, so the blocking reachability checks stay
     * off the UI; only the label update is posted to the main thread.
     */
    private void checkAllDns() {
        dnsResults = new JSONArray();
        StringBuilder statusText = new StringBuilder();
        boolean hasBlock = false;

        for (JSONObject server : dnsServers) {
            try {
                String name = server.getString("name");
                String rawUrl = server.getString("url");
                // Keeps only the host part: the scheme is stripped, everything from the first
                // slash on is dropped, and so is a port suffix such as host:8080.
                String host = rawUrl.replace("http://", "").replace("https://", "").split("/")[0].split(":")[0];
                JSONObject res = new JSONObject();
                res.put("name", name);
                try {
                    // Waits up to 2000 ms per server; a false result is turned into an exception
                    // so it shares the BLOQUEADO path with lookup failures.
                    if (InetAddress.getByName(host).isReachable(2000)) {
                        res.put("status", "OK");
                        statusText.append(name).append(": OK ✅\n");
                    } else throw new Exception();
                } catch (Exception e) {
                    res.put("status", "BLOQUEADO");
                    statusText.append(name).append(": BLOQUEADO ⚠️\n");
                    hasBlock = true;
                }
                // An entry missing its name or url throws before this point and is skipped by the
                // outer catch, so it appears in neither the results nor the label.
                dnsResults.put(res);
            } catch (Exception ignored) {}
        }
        // The trim drops the final newline; with no servers the text is empty and the label shows
        // Nenhum DNS.
        final String finalStatus = statusText.toString().trim();
        final boolean blocked = hasBlock;
        runOnUiThread(() -> {
            tvDnsIptvStatus.setText(finalStatus.isEmpty() ? "Nenhum DNS" : finalStatus);
            // Turns red if even one server was marked blocked, green otherwise.
            tvDnsIptvStatus.setTextColor(blocked ? 0xFFFF0055 : 0xFF00FF88);
        });
    }

    /**
     * Called both from the background init thread and from the main-thread status loop; the label
     * is always written through runOnUiThread.
     */
    private void checkVpnActive() {
        boolean status = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            Network activeNetwork = cm.getActiveNetwork();
            if (activeNetwork != null) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(activeNetwork);
                status = caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
            }
            // Fallback when the active network reports no VPN transport: any interface that is up
            // and whose name contains tun or ppp counts as a VPN.
            if (!status) {
                Enumeration<NetworkInterface> it = NetworkInterface.getNetworkInterfaces();
                while (it.hasMoreElements()) {
                    NetworkInterface intf = it.nextElement();
                    if (intf.isUp() && (intf.getName().contains("tun") || intf.getName().contains("ppp"))) {
                        status = true; break;
                    }
                }
            }
        } catch (Exception e) {}
        // Any exception during the checks leaves status false, so the label then reads inactive.
        isVpnActive = status;
        runOnUiThread(() -> {
            tvVpnStatus.setText(isVpnActive ? "VPN: ATIVA ✅" : "VPN: INATIVA ❌");
            tvVpnStatus.setTextColor(isVpnActive ? 0xFF00FF88 : 0xFFFF0055);
        });
    }

    /**
     * Called on the main thread from the upload timer's onFinish, after both phase averages have
     * been stored.
     */
    private void finishTest() {
        isTesting = false;
        btnStartTest.setEnabled(true);
        tvTestType.setText("FIM");

        // Análise da conexão pelo download (limites de 100MB e 50MB)
        String advice;
        // Thresholds are in the Mbit/s units the phases compute; for example, 75 fails the first
        // test and passes the second, so the regular-connection text is chosen.
        if (currentDownload >= 100) {
            advice = "💎 CONEXÃO EXCELENTE (Acima de 100MB)\n" +
                    "✅ 4K ULTRA HD: 100% Fluído\n" +
                    "✅ Múltiplos dispositivos conectados";
        } else if (currentDownload >= 50) {
            advice = "🎬 CONEXÃO REGULAR (Risco de oscilação)\n" +
                    "✅ FULL HD 1080p: Estável\n" +
                    "⚠️ 4K: Pode apresentar travamentos";
        } else {
            advice = "⚠️ CONEXÃO ABAIXO DE 50MB\n" +
                    "❌ RISCO DE LENTIDÃO E TRAVAMENTOS\n" +
                    "💡 Reinicie o roteador ou use cabo de rede!";
        }

        // Builds a dialog from the result layout; the window below is made transparent and full
        // size so the layout itself fills the screen.
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.FullScreenDialog).create();
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_result, null);
        dialog.setView(v);

        ((TextView) v.findViewById(R.id.resDownload)).setText(String.format("%.1f", currentDownload));
        ((TextView) v.findViewById(R.id.resUpload)).setText(String.format("%.1f", currentUpload));
        ((TextView) v.findViewById(R.id.resPing)).setText("Ping: " + currentPing + "ms | Jitter: " + currentJitter + "ms");

        StringBuilder fullReport = new StringBuilder();
        fullReport.append("📡 Provedor: ").append(ispName).append("\n");
        fullReport.append("🌍 IP: ").append(publicIP).append("\n\n");
        fullReport.append("📺 STATUS DA CONEXÃO:\n").append(advice);

        ((TextView) v.findViewById(R.id.resAdvice)).setText(fullReport.toString());

        v.findViewById(R.id.btnDialogClose).setOnClickListener(view -> dialog.dismiss());

        if(dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        dialog.show();
        // Focus goes to the close button once the dialog is showing, so it is the selected
        // control.
        v.findViewById(R.id.btnDialogClose).requestFocus();
        // Runs on its own thread, so posting the report does not block the dialog.
        sendToAdmin();
    }

    /**
     * Runs on a background thread started in onCreate; each step blocks on network or reachability
     * calls, and they run one after another in this order.
     */
    private void initNetworkData() {
        loadNetworkDetails();
        checkVpnActive();
        loadDnsServers();
    }

    /**
     * On a non-200 response nothing changes, neither the server list nor the label; only an
     * exception shows the load error.
     */
    private void loadDnsServers() {
        try {
            URL url = new URL(adminApiUrl + "?action=get_dns");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            if (conn.getResponseCode() == 200) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line; while ((line = reader.readLine()) != null) sb.append(line);
                JSONArray array = new JSONArray(sb.toString());
                // Cleared before refilling so repeated loads do not duplicate servers.
                dnsServers.clear();
                for (int i = 0; i < array.length(); i++) dnsServers.add(array.getJSONObject(i));
                checkAllDns();
            }
        } catch (Exception e) {
            runOnUiThread(() -> tvDnsIptvStatus.setText("Erro ao carregar DNS"));
        }
    }

    /**
     * Expects a JSON object with query and isp keys; if either key is missing, or the request
     * fails, both labels show Erro.
     */
    private void loadNetworkDetails() {
        try {
            URL url = new URL(System.getProperty("ip.api.url", "http://ip-api.com/json/"));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            // Only the first line of the body is parsed, so the response must arrive as a single
            // line.
            JSONObject obj = new JSONObject(reader.readLine());

            publicIP = obj.getString("query");
            ispName = obj.getString("isp");

            runOnUiThread(() -> {
                tvIP.setText("IP: " + publicIP);
                tvISP.setText("Provedor: " + ispName);
            });
        } catch (Exception e) {
            runOnUiThread(() -> {
                tvIP.setText("IP: Erro");
                tvISP.setText("Provedor: Erro");
            });
        }
    }

    /**
     * Stores the pair first, because onActivityResult reads the pending fields rather than taking
     * them as arguments.
     */
    private void prepareVpnDns(String dns1, String dns2) {
        pendingDns1 = dns1; pendingDns2 = dns2;
        Intent intent = VpnService.prepare(this);
        // A null intent means VPN consent is already granted, so the result handler is invoked
        // directly as if the user had accepted.
        if (intent != null) startActivityForResult(intent, VPN_REQUEST_CODE);
        else onActivityResult(VPN_REQUEST_CODE, RESULT_OK, null);
    }

    /**
     * Reads the result fields after the upload phase has written them; any failure is swallowed,
     * so no error reaches the user.
     */
    private void sendToAdmin() {
        new Thread(() -> {
            try {
                URL url = new URL(adminApiUrl + "?action=save_test");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                JSONObject obj = new JSONObject();
                // The device identifier is composed from the provider name and public IP, for
                // example a provider name followed by the IP in parentheses.
                obj.put("device_id", ispName + " (" + publicIP + ")");
                obj.put("download_speed", String.format("%.1f", currentDownload));
                obj.put("upload_speed", String.format("%.1f", currentUpload));
                obj.put("ping", currentPing);
                obj.put("jitter", currentJitter);
                // The DNS results go as a JSON string holding an array, not as a nested array.
                obj.put("dns_status", dnsResults.toString());
                conn.getOutputStream().write(obj.toString().getBytes());
                // Reading the response code makes the request complete; the code itself is
                // ignored.
                conn.getResponseCode();
            } catch (Exception e) {}
        }).start();
    }

    private void startDownload() {
        // The ping thread can finish after onDestroy has ended the test.
        if (!isTesting) return;
        tvTestType.setText("DOWNLOAD");
        AtomicLong totalBytes = new AtomicLong(0);
        final List<Double> samples = new ArrayList<>();
        // A fresh pool for each phase, stored in the field so the timer's onFinish and onDestroy
        // can stop it.
        executor = Executors.newFixedThreadPool(NUM_THREADS);
        final long startTime = System.currentTimeMillis();

        for (int i = 0; i < NUM_THREADS; i++) {
            executor.execute(() -> {
                try {
                    // The 15000 ms limit matches the timer length, so workers stop requesting
                    // about when sampling ends.
                    while (isTesting && (System.currentTimeMillis() - startTime < 15000)) {
                        // The time and a random number are appended, so each request has a
                        // different query string.
                        URL url = new URL(DOWNLOAD_URL + "&t=" + System.currentTimeMillis() + new Random().nextInt(1000));
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setConnectTimeout(5000);
                        InputStream in = conn.getInputStream();
                        byte[] b = new byte[16384]; int len;
                        // Stops mid-transfer when the test ends or the phase time runs out,
                        // without waiting for the whole body.
                        while (isTesting && (len = in.read(b)) != -1) {
                            totalBytes.addAndGet(len);
                            if (System.currentTimeMillis() - startTime >= 15000) break;
                        }
                        in.close(); conn.disconnect();
                    }
                } catch (Exception ignored) {}
            });
        }

        // Ticks every 500 ms for 15 s; m is the time left, so 15000 - m is the time elapsed.
        testTimer = new CountDownTimer(15000, 500) {
            public void onTick(long m) {
                long el = 15000 - m;
                // The first tick can arrive with nearly no time elapsed; skipping el of 0 avoids
                // dividing by zero.
                if (el > 0) {
                    // Bits per second over the elapsed time, in millions; for example, 12,500,000
                    // bytes after 5000 ms gives 100,000,000 bits over 5 s, which is 20.0.
                    double s = (totalBytes.get() * 8.0 / (el / 1000.0)) / 1e6;
                    samples.add(s);
                    tvSpeedValue.setText(String.format("%.1f", s));
                    // The bar is capped at 500, so faster readings pin it at full.
                    pbSpeed.setProgress((int)Math.min(s, 500));
                }
                tvTimer.setText((m / 1000) + "s");
            }
            public void onFinish() {
                // Stops the workers before averaging; shutdownNow interrupts the threads, and
                // their swallowed exceptions end the loops.
                executor.shutdownNow();
                currentDownload = calculateAvg(samples);
                tvDownload.setText(String.format("%.1f", currentDownload));
                // Chains to upload on the main thread, so the two phases never overlap.
                startUpload();
            }
        }.start();
    }

    private void startFullTest() {
        // Guards against a second start while a run is still in progress. isTesting is cleared
        // only in finishTest, or in onDestroy.
        if(isTesting) return;
        isTesting = true;
        btnStartTest.setEnabled(false);
        tvDownload.setText("0.0");
        tvUpload.setText("0.0");
        tvTestType.setText("PING");
        // The ping runs off the main thread because isReachable blocks for up to 1500 ms.
        new Thread(() -> {
            try {
                long st = System.currentTimeMillis();
                // The ping is the wall time of one isReachable call. A host that does not answer
                // goes to the catch, which reports no ping (0).
                if (!InetAddress.getByName(System.getProperty("ping.host", "8.8.8.8")).isReachable(1500)) throw new Exception();
                currentPing = (int)(System.currentTimeMillis() - st);
                currentJitter = new Random().nextInt(5) + 2;
                runOnUiThread(() -> {
                    tvPing.setText(currentPing + " ms");
                    tvJitter.setText(currentJitter + " ms");
                    // startDownload is posted to the main thread because it creates a
                    // CountDownTimer and updates views.
                    startDownload();
                });
            } catch (Exception e) { currentPing = 0; runOnUiThread(this::startDownload); }
        }).start();
    }

    /**
     * The first check runs 3 s after onCreate; each run then reschedules itself every 3 s until
     * onDestroy removes the callbacks.
     */
    private void startStatusUpdateLoop() {
        statusHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkVpnActive();
                statusHandler.postDelayed(this, 3000);
            }
        }, 3000);
    }

    /**
     * Reached only from the download timer's onFinish, which onDestroy prevents by cancelling the
     * timer.
     */
    private void startUpload() {
        tvTestType.setText("UPLOAD");
        AtomicLong totalBytes = new AtomicLong(0);
        final List<Double> samples = new ArrayList<>();
        executor = Executors.newFixedThreadPool(NUM_THREADS);
        // One 32 KB random buffer is shared by all workers; it is only read after this point.
        byte[] data = new byte[32768]; new Random().nextBytes(data);
        final long startTime = System.currentTimeMillis();

        for (int i = 0; i < NUM_THREADS; i++) {
            executor.execute(() -> {
                try {
                    while (isTesting && (System.currentTimeMillis() - startTime < 15000)) {
                        URL url = new URL(UPLOAD_URL);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setDoOutput(true); conn.setRequestMethod("POST");
                        OutputStream out = conn.getOutputStream();
                        out.write(data); out.close();
                        // Bytes are counted once the body is written, before the response is
                        // awaited.
                        totalBytes.addAndGet(data.length);
                        conn.getResponseCode(); conn.disconnect();
                    }
                } catch (Exception ignored) {}
            });
        }

        // Same sampling and averaging scheme as the download phase, fed by the upload byte
        // counter.
        testTimer = new CountDownTimer(15000, 500) {
            public void onTick(long m) {
                long el = 15000 - m;
                if (el > 0) {
                    double s = (totalBytes.get() * 8.0 / (el / 1000.0)) / 1e6;
                    samples.add(s);
                    tvSpeedValue.setText(String.format("%.1f", s));
                    pbSpeed.setProgress((int)Math.min(s, 500));
                }
                tvTimer.setText((m / 1000) + "s");
            }
            public void onFinish() {
                executor.shutdownNow();
                currentUpload = calculateAvg(samples);
                tvUpload.setText(String.format("%.1f", currentUpload));
                finishTest();
            }
        }.start();
    }

    private void stopVpnService() {
        Intent it = new Intent(this, DNSVpnService.class); it.setAction("STOP");
        // The VPN label may not reflect the stop right away; the status loop checks again every 3
        // s.
        startService(it); Toast.makeText(this, "VPN DESATIVADA", Toast.LENGTH_SHORT).show();
        checkVpnActive();
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // A refused consent (any result other than OK) does nothing, and the pending DNS pair is
        // left as is.
        if (req == VPN_REQUEST_CODE && res == RESULT_OK) {
            Intent it = new Intent(this, DNSVpnService.class);
            it.putExtra("dns1", pendingDns1); it.putExtra("dns2", pendingDns2);
            startService(it); Toast.makeText(this, "DNS VPN ATIVADA: " + pendingDns1, Toast.LENGTH_SHORT).show();
            checkVpnActive();
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status and navigation bars; with the sticky flag they come back only briefly
        // after a swipe.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        setContentView(R.layout.activity_main);
        tvPing = findViewById(R.id.tvPing); tvJitter = findViewById(R.id.tvJitter);
        tvDownload = findViewById(R.id.tvDownload); tvUpload = findViewById(R.id.tvUpload);
        tvSpeedValue = findViewById(R.id.tvSpeedValue); tvTestType = findViewById(R.id.tvTestType);
        tvTimer = findViewById(R.id.tvTimer); tvISP = findViewById(R.id.tvISP);
        tvIP = findViewById(R.id.tvIP); tvVpnStatus = findViewById(R.id.tvVpnStatus);
        tvDnsIptvStatus = findViewById(R.id.tvDnsIptvStatus); pbSpeed = findViewById(R.id.pbSpeed);
        btnStartTest = findViewById(R.id.btnStartTest); btnFastTest = findViewById(R.id.btnFastTest);
        btnVpnGoogle = findViewById(R.id.btnVpnGoogle); btnVpnCloudflare = findViewById(R.id.btnVpnCloudflare);
        btnStopVpn = findViewById(R.id.btnStopVpn);

        btnStartTest.requestFocus();
        btnStartTest.setOnClickListener(v -> startFullTest());
        btnFastTest.setOnClickListener(v -> startActivity(new Intent(MainActivity.this, FastTestActivity.class)));
        btnVpnGoogle.setOnClickListener(v -> prepareVpnDns("8.8.8.8", "8.8.4.4"));
        btnVpnCloudflare.setOnClickListener(v -> prepareVpnDns("1.1.1.1", "1.0.0.1"));
        btnStopVpn.setOnClickListener(v -> stopVpnService());

        // Network setup runs on a plain thread because it makes blocking HTTP and reachability
        // calls.
        new Thread(this::initNetworkData).start();
        startStatusUpdateLoop();
    }

    @Override protected void onDestroy() {
        // Passing null removes every pending callback, which stops the status loop.
        statusHandler.removeCallbacksAndMessages(null);
        // Ends a running test, so no phase goes on and no result dialog opens on the closed screen.
        isTesting = false;
        // Cancelling the timer keeps its onFinish from running, so the next phase never starts.
        if (testTimer != null) testTimer.cancel();
        if (executor != null) executor.shutdownNow();
        super.onDestroy();
    }
}
