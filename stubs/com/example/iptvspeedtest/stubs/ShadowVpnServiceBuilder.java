/*
 * Stand-in for the device's VPN facility: a Robolectric shadow of android.net.VpnService.Builder,
 * registered for every run in robolectric.properties. It keeps what the service configures
 * (session, addresses, DNS servers), and establish() hands out an open ParcelFileDescriptor in
 * place of the device's tun interface.
 */
package com.example.iptvspeedtest.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /** Each builder whose establish() was called, oldest first. */
    public static final List<ShadowVpnServiceBuilder> established = new CopyOnWriteArrayList<>();

    @RealObject private VpnService.Builder realBuilder;
    public String session;
    public final List<String> addresses = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public ParcelFileDescriptor descriptor;

    @Implementation
    protected VpnService.Builder setSession(String session) {
        this.session = session;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        try {
            // Unlike Android, whose establish() gives null when the app is not prepared, this
            // always returns an open temp-file descriptor.
            File tun = File.createTempFile("tun", null);
            tun.deleteOnExit();
            descriptor = ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        established.add(this);
        return descriptor;
    }
}
