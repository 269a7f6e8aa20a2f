/*
 * Starts a dnsmasq process on a free loopback port before each test, points the dnsjava resolver
 * at it, and checks the string rows that DnsUtils returns. SRV and NAPTR names give one row per
 * record. Unknown names, an empty host, and A or AAAA look-ups give null. The local interface
 * listing is checked for its loopback entry. After each test the process is stopped through the
 * pid file it wrote.
 */
package com.belrito.dns;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.ResolverConfig;

/** Look-ups go to a dnsmasq on 127.0.0.1 that serves the records of zone.conf. */
@RunWith(RobolectricTestRunner.class)
public class DnsUtilsTest {

    /**
     * Written by dnsmasq when it starts and read after the test to find the process to stop.
     */
    private File pidFile;

    @Before
    public void startDnsServer() throws Exception {
        int port;
        // Binding port 0 asks the system for a free UDP port on loopback; the socket closes at
        // once so that dnsmasq can bind that port.
        try (DatagramSocket free = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        pidFile = File.createTempFile("dnsmasq", ".pid");
        // zone.conf is read from the test resources beside this class.
        String zone = new File(getClass().getResource("zone.conf").toURI()).getPath();
        // dnsmasq forks into the background once its socket is bound, so its start has then finished.
        Process start = new ProcessBuilder("dnsmasq", "--conf-file=" + zone, "--no-resolv", "--no-hosts",
                "--listen-address=127.0.0.1", "--bind-interfaces", "--port=" + port,
                "--pid-file=" + pidFile).inheritIO().start();
        // Exit code 0 from the process that forks means the server is listening, and any other
        // code fails the setup.
        assertEquals(0, start.waitFor());
        // dnsjava reads the dns.server property, and the two refresh calls make the resolver
        // config and default look-ups pick it up instead of settings read earlier.
        System.setProperty("dns.server", "127.0.0.1:" + port);
        ResolverConfig.refresh();
        Lookup.refreshDefault();
    }

    @After
    public void stopDnsServer() throws Exception {
        // The pid file holds the background process id as text, trimmed of its line end.
        long pid = Long.parseLong(new String(Files.readAllBytes(pidFile.toPath())).trim());
        // ifPresent skips the stop when the process is already gone.
        ProcessHandle.of(pid).ifPresent(ProcessHandle::destroy);
        pidFile.delete();
        System.clearProperty("dns.server");
    }

    @Test
    public void srvAndNaptrRowsComeFromTheServer() {
        // One SRV record gives a single row, and its target keeps the trailing dot of a full name.
        assertArrayEquals(new String[][] {{"sip.example.test.", "5060", "10", "60", "300"}},
                DnsUtils.resolveDNSHost(DnsUtils.RTV_SRV, "_sip._udp.example.test"));
        assertArrayEquals(new String[][] {{"SIP+D2U", "_sip._udp.example.test."}},
                DnsUtils.resolveDNSHost(DnsUtils.RTV_NAPTR, "example.test"));
    }

    @Test
    public void unknownNameEmptyHostAndUnresolvedTypesAnswerNull() {
        // A name with no records gives null rather than an empty array.
        assertNull(DnsUtils.resolveDNSHost(DnsUtils.RTV_SRV, "_sip._tcp.example.test"));
        assertNull(DnsUtils.resolveDNSHost(DnsUtils.RTV_SRV, ""));
        // Only SRV and NAPTR are resolved: the A and AAAA records of the zone are not.
        assertNull(DnsUtils.resolveDNSHost(DnsUtils.RTV_A, "sip.example.test"));
        assertNull(DnsUtils.resolveDNSHost(DnsUtils.RTV_AAAA, "sip.example.test"));
    }

    @Test
    public void ipAddressesNameTheirInterface() throws Exception {
        // The loopback interface name differs between systems, so it is looked up; getIPAddresses
        // lists each address as "address / interface name".
        String loopback = NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress()).getName();
        assertTrue(Arrays.asList(DnsUtils.getIPAddresses()).contains("127.0.0.1 / " + loopback));
    }
}
