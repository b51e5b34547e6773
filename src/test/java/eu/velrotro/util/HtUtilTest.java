/*
 * Runs HtUtil's static helpers under Robolectric and checks what they return or leave behind: the
 * multicast and screen wake locks, the auto-start preferences, the emulator LAN bridge gate,
 * encrypted credential storage, the local network description, the support number and the licence
 * info strings. setUp registers a provider named AndroidKeyStore before each test so the
 * credential calls can obtain a KeyStore and AES KeyGenerator by that name. tearDown releases both
 * locks and removes the provider. m_multicastLock is a static field of HtUtil, so a lock left held
 * would otherwise carry into the next test. The network expectations are computed from the host's
 * own interfaces rather than fixed.
 */
package eu.velrotro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.RouteInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.provider.Settings;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Security;
import java.util.Base64;
import java.util.Collections;
import java.util.HexFormat;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HtUtilTest
{
    /**
     * Taken from a range reserved for documentation, so it is not expected to match an address on
     * the host.
     */
    private static final String BRIDGE_IP = "198.51.100.7";

    private Context ctx;

    @Before
    public void setUp()
    {
        ctx = RuntimeEnvironment.getApplication();
        // Adding a provider whose name is already registered is refused, which is why tearDown
        // removes it by name after each test.
        Security.addProvider(new AndroidKeyStoreStub());
    }

    @After
    public void tearDown()
    {
        // Both releases run whether or not the test passed, so the next test starts with no lock
        // held.
        HtUtil.disableMulticast();
        HtUtil.enableLockScreen();
        Security.removeProvider("AndroidKeyStore");
    }

    // Job 1

    @Test
    public void multicastLockIsHeldAfterEnableAndFreeAfterOneDisable()
    {
        HtUtil.enableMulticast(ctx);
        // Read by reflection so the check is on HtUtil's own lock object, which keeps its identity
        // after HtUtil releases it.
        WifiManager.MulticastLock lock = ReflectionHelpers.getStaticField(HtUtil.class, "m_multicastLock");
        assertTrue(lock.isHeld());

        // A second acquire, or a second lock, would leave this lock held after one disable.
        HtUtil.enableMulticast(ctx);
        HtUtil.disableMulticast();
        assertFalse(lock.isHeld());
    }

    // Job 2

    @Test
    public void disableLockScreenHoldsAScreenWakeLockThatOneEnableFrees()
    {
        HtUtil.disableLockScreen(ctx);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        int flags = ReflectionHelpers.getField(lock, "mFlags");
        // Masking with WAKE_LOCK_LEVEL_MASK drops extra flag bits such as ACQUIRE_CAUSES_WAKEUP,
        // so only the lock level is compared.
        assertEquals(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, flags & PowerManager.WAKE_LOCK_LEVEL_MASK);

        HtUtil.disableLockScreen(ctx);
        // The latest wake lock is still the same object, so a second disable reuses the held lock
        // instead of creating another one that would stay held after one enable.
        assertSame(lock, ShadowPowerManager.getLatestWakeLock());
        HtUtil.enableLockScreen();
        assertFalse(lock.isHeld());
    }

    // Job 3

    @Test
    public void autoStartSettingIsStoredAndFalseByDefault()
    {
        // Fresh preferences give false, and a null context gives false instead of throwing.
        assertFalse(HtUtil.isAutoStartEnabled(ctx));
        HtUtil.setAutoStartEnabled(ctx, true);
        assertTrue(HtUtil.isAutoStartEnabled(ctx));
        assertFalse(HtUtil.isAutoStartEnabled(null));
        HtUtil.setAutoStartEnabled(ctx, false);
        assertFalse(HtUtil.isAutoStartEnabled(ctx));
    }

    // Job 4

    @Test
    public void autoStartRequestIsConsumedOnce()
    {
        HtUtil.requestAutoStart(ctx);
        // The request is reported once and then cleared, so the second consume sees nothing.
        assertTrue(HtUtil.consumeAutoStartRequest(ctx));
        assertFalse(HtUtil.consumeAutoStartRequest(ctx));
    }

    @Test
    public void disablingAutoStartDropsAPendingRequest()
    {
        HtUtil.setAutoStartEnabled(ctx, true);
        HtUtil.requestAutoStart(ctx);
        // Switching auto-start off also clears the request made just before, so a later consume
        // returns false.
        HtUtil.setAutoStartEnabled(ctx, false);
        assertFalse(HtUtil.consumeAutoStartRequest(ctx));
    }

    // Job 5

    private void setDebuggable(boolean debuggable)
    {
        ApplicationInfo info = ctx.getApplicationInfo();
        // Sets or clears only FLAG_DEBUGGABLE on the context's ApplicationInfo and keeps the other
        // flag bits as they are.
        info.flags = debuggable ? info.flags | ApplicationInfo.FLAG_DEBUGGABLE : info.flags & ~ApplicationInfo.FLAG_DEBUGGABLE;
    }

    private void runAsDebuggableEmulator()
    {
        // An emulator system-image fingerprint; together with the debuggable flag it forms the two
        // conditions the bridge tests switch on and off.
        ShadowBuild.setFingerprint("generic/sdk_gphone64_x86_64/emu64x:15/test-keys");
        setDebuggable(true);
    }

    @Test
    public void emulatorBridgeIpIsStoredAndReplacesTheAddress()
    {
        runAsDebuggableEmulator();
        // The surrounding spaces show the value is trimmed before it is checked.
        HtUtil.setEmulatorBridgeIp(ctx, " " + BRIDGE_IP + " ");
        assertTrue(HtUtil.isEmulatorLanBridgeActive(ctx));

        // The limit of -1 keeps empty trailing fields. When the host has no usable IPv4 address,
        // the first field is empty, so the expectation follows getLocalIpv4Address.
        String[] fields = HtUtil.getLocalNetworkInfo(ctx).split("\\|", -1);
        assertEquals(HtUtil.getLocalIpv4Address().isEmpty() ? "" : BRIDGE_IP, fields[0]);
    }

    @Test
    public void unusableBridgeIpsAreRejected()
    {
        runAsDebuggableEmulator();
        // In order: only three parts, a trailing dot, a non-digit, an octet above 255, a first
        // octet of zero, loopback, multicast and empty. Passing ip as the message names the input
        // that failed.
        for (String ip : new String[] {"10.0.2", "10.0.2.", "10.0.2.x", "10.0.256.1", "0.1.2.3", "127.0.0.1", "224.0.0.1", ""})
        {
            HtUtil.setEmulatorBridgeIp(ctx, ip);
            assertFalse(ip, HtUtil.isEmulatorLanBridgeActive(ctx));
        }
    }

    @Test
    public void bridgeIpIsIgnoredOffADebuggableEmulator()
    {
        // The fingerprint is still Robolectric's default here, so the value is refused, and making
        // the device an emulator afterwards does not bring it back.
        setDebuggable(true);
        HtUtil.setEmulatorBridgeIp(ctx, BRIDGE_IP);
        runAsDebuggableEmulator();
        assertFalse(HtUtil.isEmulatorLanBridgeActive(ctx));

        setDebuggable(false);
        // Stored while the app is not debuggable, so the value is dropped even after the flag is
        // set again.
        HtUtil.setEmulatorBridgeIp(ctx, BRIDGE_IP);
        setDebuggable(true);
        assertFalse(HtUtil.isEmulatorLanBridgeActive(ctx));

        // A value stored on an emulator is not used once the gates no longer hold.
        HtUtil.setEmulatorBridgeIp(ctx, BRIDGE_IP);
        assertTrue(HtUtil.isEmulatorLanBridgeActive(ctx));
        // Changing only the fingerprint turns the bridge off, so both conditions are checked on
        // each read and not only when the value is stored.
        ShadowBuild.setFingerprint("robolectric");
        assertFalse(HtUtil.isEmulatorLanBridgeActive(ctx));
    }

    // Job 6

    private SharedPreferences credentialPrefs()
    {
        return ctx.getSharedPreferences("velrotro_credentials", Context.MODE_PRIVATE);
    }

    @Test
    public void credentialsAreStoredEncryptedAndLoadBack()
    {
        assertTrue(HtUtil.saveCredentials(ctx, "admin", "first"));
        assertTrue(HtUtil.saveCredentials(ctx, "operator", "p:ässwörd€"));
        assertEquals("operator", HtUtil.loadCredentialUsername(ctx));
        assertEquals("p:ässwörd€", HtUtil.loadCredentialPassword(ctx));

        String stored = credentialPrefs().getString("password_v1", "");
        assertTrue(stored, stored.matches("[A-Za-z0-9+/]+=*:[A-Za-z0-9+/]+=*"));
        assertFalse(stored.contains("ässw"));
    }

    @Test
    public void nullCredentialsSaveNothingAndDamagedValuesLoadAsEmpty()
    {
        assertFalse(HtUtil.saveCredentials(ctx, null, "secret"));
        assertFalse(HtUtil.saveCredentials(ctx, "admin", null));
        assertEquals("", HtUtil.loadCredentialUsername(ctx));
        assertEquals("", HtUtil.loadCredentialPassword(ctx));

        assertTrue(HtUtil.saveCredentials(ctx, "admin", "secret"));
        String stored = credentialPrefs().getString("password_v1", "");
        int separator = stored.indexOf(':');
        byte[] encrypted = Base64.getDecoder().decode(stored.substring(separator + 1));
        encrypted[0] ^= 1;
        String damaged = stored.substring(0, separator + 1) + Base64.getEncoder().encodeToString(encrypted);

        credentialPrefs().edit().putString("password_v1", damaged).commit();
        assertEquals("", HtUtil.loadCredentialPassword(ctx));
        credentialPrefs().edit().putString("password_v1", stored.replace(":", "")).commit();
        assertEquals("", HtUtil.loadCredentialPassword(ctx));
    }

    // Jobs 7 and 8 read this machine's interfaces, so their expectations are derived from them.

    private static int interfaceRank(String name)
    {
        // Gives the expected order: wlan or wifi 0, eth or en 1, rndis or usb 2, anything else 3.
        // The prefix "en" also matches names such as enp0s3.
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.startsWith("wlan") || lower.startsWith("wifi"))
            return 0;
        if (lower.startsWith("eth") || lower.startsWith("en"))
            return 1;
        return lower.startsWith("rndis") || lower.startsWith("usb") ? 2 : 3;
    }

    @Test
    public void localIpv4AddressIsTheFirstOfTheBestRankedInterface() throws Exception
    {
        String expected = "";
        int bestRank = 3;
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
        {
            if (!networkInterface.isUp() || networkInterface.isLoopback())
                continue;

            for (InetAddress address : Collections.list(networkInterface.getInetAddresses()))
            {
                int rank = interfaceRank(networkInterface.getName());
                // Link-local addresses (169.254.x.x) are skipped even on the best-ranked
                // interface.
                if (rank < bestRank && address instanceof Inet4Address && !address.isLinkLocalAddress())
                {
                    bestRank = rank;
                    expected = address.getHostAddress();
                }
            }
        }

        assertEquals(expected, HtUtil.getLocalIpv4Address());
    }

    private static LinkProperties link(String interfaceName, String gateway, String dns) throws Exception
    {
        LinkProperties properties = new LinkProperties();
        properties.setInterfaceName(interfaceName);
        // IPv6 entries come first: only the first IPv4 gateway and DNS server are reported.
        properties.addRoute(new RouteInfo(InetAddress.getByName("2001:db8::1")));
        // A RouteInfo built from a bare address is a default route through that gateway.
        properties.addRoute(new RouteInfo(InetAddress.getByName(gateway)));
        properties.addDnsServer(InetAddress.getByName("2001:db8::53"));
        properties.addDnsServer(InetAddress.getByName(dns));
        return properties;
    }

    @Test
    public void localNetworkInfoTakesGatewayAndDnsFromItsInterfaceElseTheActiveNetwork() throws Exception
    {
        String address = HtUtil.getLocalIpv4Address();
        String info = HtUtil.getLocalNetworkInfo(ctx);
        // With no local address the whole description is empty rather than six empty fields.
        if (address.isEmpty())
        {
            assertEquals("", info);
            return;
        }

        String[] fields = info.split("\\|", -1);
        // Fields: address, prefix length, interface name, MAC, gateway and DNS server.
        assertEquals(6, fields.length);
        assertEquals(address, fields[0]);
        NetworkInterface networkInterface = NetworkInterface.getByName(fields[2]);
        for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses())
        {
            if (interfaceAddress.getAddress().getHostAddress().equals(address))
                assertEquals(String.valueOf(interfaceAddress.getNetworkPrefixLength()), fields[1]);
        }
        // The MAC is written as uppercase hex pairs joined by colons.
        assertTrue(fields[3], fields[3].matches("([0-9A-F]{2}:)*[0-9A-F]{2}"));

        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager shadowCm = shadowOf(cm);
        // The active network's link names a different interface, yet its gateway and DNS are used
        // because no network matches the local interface yet.
        shadowCm.setLinkProperties(cm.getActiveNetwork(), link("other0", "198.51.100.1", "198.51.100.53"));
        assertTrue(HtUtil.getLocalNetworkInfo(ctx).endsWith("|198.51.100.1|198.51.100.53"));

        Network own = ShadowNetwork.newInstance(4242);
        shadowCm.addNetwork(own, ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_ETHERNET, 0, true, true));
        // A network whose LinkProperties name the local interface takes precedence over the active
        // network, so its 203.0.113.x values replace the fallback.
        shadowCm.setLinkProperties(own, link(fields[2], "203.0.113.1", "203.0.113.53"));
        assertEquals(String.join("|", fields[0], fields[1], fields[2], fields[3], "203.0.113.1", "203.0.113.53"),
            HtUtil.getLocalNetworkInfo(ctx));
    }

    // Job 9

    private static String sha256Hex(byte[] bytes) throws Exception
    {
        // Produces 64 uppercase hex characters, the form the expected values are compared in.
        return HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    private static String sha256Hex(String value) throws Exception
    {
        return sha256Hex(value.getBytes(StandardCharsets.UTF_8));
    }

    private void setAndroidId(String androidId)
    {
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
    }

    @Test
    public void supportNumberHashesTheDomainAndAndroidId() throws Exception
    {
        setAndroidId("0123456789abcdef");
        // The support number is the first 40 hex characters of the SHA-256 of the domain string
        // and the Android ID joined by "|".
        assertEquals(sha256Hex("VelroTro.Android.SupportNumber.v1|0123456789abcdef").substring(0, 40),
            HtUtil.getSupportNumber(ctx));
    }

    @Test
    public void brokenOrMissingAndroidIdFallsBackToAStoredSeed() throws Exception
    {
        setAndroidId("9774D56D682E549C");
        String number = HtUtil.getSupportNumber(ctx);
        assertTrue(number, number.matches("[0-9A-F]{40}"));
        // This ID is not hashed directly; the result is still 40 hex characters, so it comes from
        // a seed instead.
        assertNotEquals(sha256Hex("VelroTro.Android.SupportNumber.v1|9774D56D682E549C").substring(0, 40), number);

        setAndroidId(null);
        // A missing ID gives the same number as before, so the seed is stored and reused rather
        // than made again on each call. A null context gives UNAVAILABLE.
        assertEquals(number, HtUtil.getSupportNumber(ctx));
        assertEquals("UNAVAILABLE", HtUtil.getSupportNumber(null));
    }

    // Jobs 10 and 11

    private void setSigningCertificate(byte[] certificate)
    {
        // Replaces the signing info on the package info held by the shadow package manager, so
        // later signature lookups see only this certificate.
        PackageInfo info = shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName());
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(new Signature[] {new Signature(certificate)});
    }

    @Test
    public void licenceClientInfoDescribesTheDeviceWithCleanValuesAndNoRawId() throws Exception
    {
        byte[] certificate = {1, 2, 3, 4};
        setSigningCertificate(certificate);
        // Trimmed, then ';', '|' and the line break are replaced, so " Pixel;8|a\n" becomes
        // Pixel_8_a. The 97-character manufacturer is cut to 96.
        ShadowBuild.setModel(" Pixel;8|a\n");
        ShadowBuild.setManufacturer("M".repeat(97));

        String info = HtUtil.getLicenseClientPcIdInfo(ctx, "client-42");
        assertTrue(info, info.startsWith("OS: Android ") && info.endsWith(";"));
        assertTrue(info, info.contains("; Model: Pixel_8_a;"));
        assertTrue(info, info.contains("; Manufacturer: " + "M".repeat(96) + ";"));
        assertTrue(info, info.contains("; SupportHash: " + sha256Hex("VelroTro.Android.License.Support|client-42") + ";"));
        assertTrue(info, info.contains("; SigningCertSHA256: " + sha256Hex(certificate) + ";"));
        // The client id appears only inside the SupportHash, never in raw form.
        assertFalse(info, info.contains("client-42"));

        assertEquals("", HtUtil.getLicenseClientPcIdInfo(ctx, ""));
        assertEquals("", HtUtil.getLicenseClientPcIdInfo(ctx, null));
    }

    @Test
    public void licencePcInfoHashNamesTheDeviceAndSigningHashes() throws Exception
    {
        byte[] certificate = {5, 6, 7};
        setSigningCertificate(certificate);
        // The device hash uses a different domain string from the support hash, so the same client
        // id yields different hashes in the two strings.
        assertEquals("AndroidDevice: " + sha256Hex("VelroTro.Android.License.Device|client-42")
            + "; AppSigning: " + sha256Hex(certificate) + ";",
            HtUtil.getLicensePcInfoHash(ctx, "client-42"));
        // An empty client id gives an empty string, as it does for the client info.
        assertEquals("", HtUtil.getLicensePcInfoHash(ctx, ""));
    }
}
