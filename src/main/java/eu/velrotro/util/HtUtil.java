/*
 * Collects static Android helpers for a streaming and discovery app. They hold a Wi-Fi multicast
 * lock and a screen wake lock, keep auto-start flags and a debug-only emulator bridge address in
 * shared preferences, and store a password encrypted with an AES-GCM key kept in the Android
 * keystore. They also describe the local IPv4 network and build hashed device identifiers and
 * license description strings. The two locks live in static fields, so acquire and release calls
 * from anywhere in the process act on the same lock. Many methods catch failures and return a
 * neutral value such as false, "", "UNKNOWN" or "UNAVAILABLE", and every synchronized method
 * shares the one class-wide lock.
 */
package eu.velrotro.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.RouteInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class HtUtil
{
    /**
     * Preference file shared by the auto-start flags and the emulator bridge address; credentials
     * and the support seed use separate files.
     */
    private static final String APP_PREFS = "velrotro_android_settings";
    private static final String AUTO_START_KEY = "auto_start_enabled";
    private static final String AUTO_START_PENDING_KEY = "auto_start_pending";
    private static final String EMULATOR_BRIDGE_IP_KEY = "emulator_bridge_ip";

    /**
     * The username is stored as plain text beside the password, which is stored as Base64 IV, a
     * colon, then Base64 ciphertext. Saving and loading must use the same alias and AAD, or GCM
     * decryption fails and loadCredentialPassword returns "".
     */
    private static final String CREDENTIAL_PREFS = "velrotro_credentials";
    private static final String CREDENTIAL_USER_KEY = "username_v1";
    private static final String CREDENTIAL_PASSWORD_KEY = "password_v1";
    private static final String CREDENTIAL_KEY_ALIAS = "eu.velrotro.android.onvif.credentials.v1";
    private static final String CREDENTIAL_CIPHER = "AES/GCM/NoPadding";
    private static final String CREDENTIAL_AAD = "VelroTro.Android.ONVIF.Credentials.v1";

    private static final String SUPPORT_PREFS = "velrotro_device_identity";
    private static final String SUPPORT_FALLBACK_KEY = "fallback_seed_v1";
    private static final String SUPPORT_NUMBER_DOMAIN = "VelroTro.Android.SupportNumber.v1";
    private static final String LEGACY_BROKEN_ANDROID_ID = "9774d56d682e549c";
    /**
     * Hex characters in a support number, which is the first 20 of the 32 SHA-256 bytes.
     */
    private static final int SUPPORT_NUMBER_LENGTH = 40;

    /**
     * Process-wide locks; null until acquired through these helpers.
     */
    private static WifiManager.MulticastLock m_multicastLock = null;
    private static PowerManager.WakeLock m_wakeLock = null;

    /**
     * Returns early while the existing lock is held, so repeated calls do not stack acquisitions.
     * If the old lock was released elsewhere, a new one replaces it and is acquired once. Does
     * nothing when the Wi-Fi service is unavailable.
     */
    public static void enableMulticast(Context ctx)
    {
        if (m_multicastLock != null && m_multicastLock.isHeld())
            return;

        WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        if (wm == null)
            return;

        m_multicastLock = wm.createMulticastLock("VelroTroOnvifDiscovery");
        if (m_multicastLock != null)
        {
            // With reference counting each acquire needs one release; each lock object is acquired
            // once here, so the single release in disableMulticast balances it.
            m_multicastLock.setReferenceCounted(true);
            m_multicastLock.acquire();
        }
    }

    /**
     * Releases only a held lock but always clears the field, so the next enableMulticast builds a
     * fresh lock; calling it twice or before enabling does nothing.
     */
    public static void disableMulticast()
    {
        if (m_multicastLock != null)
        {
            if (m_multicastLock.isHeld())
                m_multicastLock.release();

            m_multicastLock = null;
        }
    }

    public static void disableLockScreen(Context ctx)
    {
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        if (pm == null)
            return;

        // A lock is created only when none exists or the previous one is no longer held, so
        // repeated calls keep one active lock.
        if (m_wakeLock == null || !m_wakeLock.isHeld())
        {
            // A screen-bright wake lock keeps the screen on, so the device does not lock.
            m_wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "VelroTro:ScreenStreaming");
            if (m_wakeLock != null)
            {
                // Without reference counting, one release frees the lock however many times
                // acquire ran. The acquire has no timeout, so the screen stays on until
                // enableLockScreen runs.
                m_wakeLock.setReferenceCounted(false);
                m_wakeLock.acquire();
            }
        }
    }

    /**
     * The field is cleared only after releasing a held lock; an unheld lock stays in the field and
     * is replaced by the next disableLockScreen call.
     */
    public static void enableLockScreen()
    {
        if (m_wakeLock != null && m_wakeLock.isHeld())
        {
            m_wakeLock.release();
            m_wakeLock = null;
        }
    }

    /**
     * Turning auto-start off also removes any pending request, so an earlier request is not
     * consumed after the feature is disabled. apply writes in the background, but reads in this
     * process see the new value at once.
     */
    public static void setAutoStartEnabled(Context ctx, boolean enabled)
    {
        if (ctx == null)
            return;

        try
        {
            Context appContext = ctx.getApplicationContext();
            SharedPreferences.Editor editor = appContext.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE).edit();
            editor.putBoolean(AUTO_START_KEY, enabled);
            if (!enabled)
                editor.remove(AUTO_START_PENDING_KEY);
            editor.apply();
        }
        catch (RuntimeException ignored)
        {
        }
    }

    /**
     * False when nothing is stored, ctx is null or preference access throws.
     */
    public static boolean isAutoStartEnabled(Context ctx)
    {
        if (ctx == null)
            return false;

        try
        {
            Context appContext = ctx.getApplicationContext();
            return appContext.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE).getBoolean(AUTO_START_KEY, false);
        }
        catch (RuntimeException ignored)
        {
            return false;
        }
    }

    /**
     * Sets the pending flag without checking isAutoStartEnabled; consumeAutoStartRequest is what
     * clears it.
     */
    public static void requestAutoStart(Context ctx)
    {
        if (ctx == null)
            return;

        try
        {
            Context appContext = ctx.getApplicationContext();
            appContext.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(AUTO_START_PENDING_KEY, true)
                .apply();
        }
        catch (RuntimeException ignored)
        {
        }
    }

    /**
     * Reads and clears the pending flag so a request is acted on once: after requestAutoStart the
     * first call returns true, a second returns false. commit writes synchronously and its result
     * is returned, so a failed write gives false and leaves the flag set for a later call.
     */
    public static boolean consumeAutoStartRequest(Context ctx)
    {
        if (ctx == null)
            return false;

        try
        {
            Context appContext = ctx.getApplicationContext();
            SharedPreferences prefs = appContext.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
            boolean pending = prefs.getBoolean(AUTO_START_PENDING_KEY, false);
            if (!pending)
                return false;

            return prefs.edit().putBoolean(AUTO_START_PENDING_KEY, false).commit();
        }
        catch (RuntimeException ignored)
        {
            return false;
        }
    }

    public static void setEmulatorBridgeIp(Context ctx, String ipAddress)
    {
        if (ctx == null || !isDebuggableApp(ctx) || !isAndroidEmulator())
            return;
        if (!isUsableIpv4Address(ipAddress))
            return;

        try
        {
            Context appContext = ctx.getApplicationContext();
            appContext.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(EMULATOR_BRIDGE_IP_KEY, ipAddress.trim())
                .apply();
        }
        catch (RuntimeException ignored)
        {
        }
    }

    /**
     * Repeats the debuggable-and-emulator guard on read, so a stored value has no effect
     * elsewhere; a stored value that fails validation yields "".
     */
    private static String getEmulatorBridgeIp(Context ctx)
    {
        if (ctx == null || !isDebuggableApp(ctx) || !isAndroidEmulator())
            return "";

        try
        {
            Context appContext = ctx.getApplicationContext();
            String candidate = appContext.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE).getString(EMULATOR_BRIDGE_IP_KEY, "");
            return isUsableIpv4Address(candidate) ? candidate.trim() : "";
        }
        catch (RuntimeException ignored)
        {
            return "";
        }
    }

    public static boolean isEmulatorLanBridgeActive(Context ctx)
    {
        return !getEmulatorBridgeIp(ctx).isEmpty();
    }

    /**
     * Writes username and encrypted password in one commit and returns its result. Null arguments
     * give false, and any keystore, cipher or storage exception also gives false; an exception
     * before the commit leaves the earlier stored values unchanged. An empty password is still
     * encrypted and stored.
     */
    public static synchronized boolean saveCredentials(Context ctx, String username, String password)
    {
        if (ctx == null || username == null || password == null)
            return false;

        try
        {
            SecretKey key = getOrCreateCredentialKey();
            Cipher cipher = Cipher.getInstance(CREDENTIAL_CIPHER);
            // No IV is passed: because the key requires randomized encryption, the keystore picks
            // a fresh IV per encryption, read back with getIV and stored before the ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // The AAD is authenticated but not stored; decryption must supply the same bytes.
            cipher.updateAAD(CREDENTIAL_AAD.getBytes(StandardCharsets.UTF_8));

            byte[] passwordBytes = password.getBytes(StandardCharsets.UTF_8);
            byte[] encrypted;
            try
            {
                encrypted = cipher.doFinal(passwordBytes);
            }
            finally
            {
                // Clears the plaintext byte copy even if doFinal throws; the password String
                // itself cannot be cleared.
                Arrays.fill(passwordBytes, (byte) 0);
            }

            // Standard Base64 never contains ':', so the first colon cleanly separates IV from
            // ciphertext on load; NO_WRAP keeps line breaks out of both parts.
            String encoded = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
                + ":"
                + Base64.encodeToString(encrypted, Base64.NO_WRAP);

            // Falls back to ctx when getApplicationContext returns null.
            Context appContext = ctx.getApplicationContext();
            if (appContext == null)
                appContext = ctx;

            return appContext.getSharedPreferences(CREDENTIAL_PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(CREDENTIAL_USER_KEY, username)
                .putString(CREDENTIAL_PASSWORD_KEY, encoded)
                .commit();
        }
        catch (Exception ignored)
        {
            return false;
        }
    }

    /**
     * Gives "" instead of null when nothing is stored, ctx is null or preferences throw.
     */
    public static synchronized String loadCredentialUsername(Context ctx)
    {
        if (ctx == null)
            return "";

        try
        {
            Context appContext = ctx.getApplicationContext();
            if (appContext == null)
                appContext = ctx;

            String username = appContext.getSharedPreferences(CREDENTIAL_PREFS, Context.MODE_PRIVATE)
                .getString(CREDENTIAL_USER_KEY, "");
            return username == null ? "" : username;
        }
        catch (RuntimeException ignored)
        {
            return "";
        }
    }

    /**
     * Reverses saveCredentials: splits at the first colon, decodes IV and ciphertext, and decrypts
     * with the existing keystore key and the same AAD. Nothing stored, a malformed value, a
     * missing key, bad Base64 or a failed GCM tag check all return "".
     */
    public static synchronized String loadCredentialPassword(Context ctx)
    {
        if (ctx == null)
            return "";

        try
        {
            Context appContext = ctx.getApplicationContext();
            if (appContext == null)
                appContext = ctx;

            String encoded = appContext.getSharedPreferences(CREDENTIAL_PREFS, Context.MODE_PRIVATE)
                .getString(CREDENTIAL_PASSWORD_KEY, "");
            if (encoded == null || encoded.isEmpty())
                return "";

            int separatorIndex = encoded.indexOf(':');
            // Requires text on both sides of the colon: ":abc" (index 0) and "abc:" (colon as last
            // character) are rejected.
            if (separatorIndex <= 0 || separatorIndex >= encoded.length() - 1)
                return "";

            byte[] iv = Base64.decode(encoded.substring(0, separatorIndex), Base64.NO_WRAP);
            byte[] encrypted = Base64.decode(encoded.substring(separatorIndex + 1), Base64.NO_WRAP);

            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            store.load(null);
            SecretKey key = (SecretKey) store.getKey(CREDENTIAL_KEY_ALIAS, null);
            // Loading never creates the key; without it the stored ciphertext cannot be decrypted,
            // so "" is returned.
            if (key == null)
                return "";

            Cipher cipher = Cipher.getInstance(CREDENTIAL_CIPHER);
            // 128 is the GCM tag length in bits and must match the tag produced at encryption.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
            cipher.updateAAD(CREDENTIAL_AAD.getBytes(StandardCharsets.UTF_8));
            byte[] decrypted = cipher.doFinal(encrypted);
            try
            {
                return new String(decrypted, StandardCharsets.UTF_8);
            }
            finally
            {
                // The String is built before the finally runs, so clearing the decrypted bytes
                // does not affect the returned value.
                Arrays.fill(decrypted, (byte) 0);
            }
        }
        catch (Exception ignored)
        {
            return "";
        }
    }

    /**
     * Looks up the AES key by alias and, on first use, generates it inside the Android keystore,
     * limited to GCM without padding for encrypt and decrypt. Later saves and loads reuse it;
     * errors propagate to saveCredentials, which returns false.
     */
    private static SecretKey getOrCreateCredentialKey() throws Exception
    {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        SecretKey existing = (SecretKey) store.getKey(CREDENTIAL_KEY_ALIAS, null);
        if (existing != null)
            return existing;

        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
            CREDENTIAL_KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build();
        generator.init(spec);
        return generator.generateKey();
    }

    /**
     * "" when no suitable interface is found; any emulator bridge setting is ignored here.
     */
    public static String getLocalIpv4Address()
    {
        LocalNetworkDetails details = findLocalNetworkDetails();
        return details == null ? "" : details.address;
    }

    public static String getLocalNetworkInfo(Context ctx)
    {
        LocalNetworkDetails details = findLocalNetworkDetails();
        if (details == null)
            return "";

        // A stored bridge address replaces only the address; prefix, interface, gateway and DNS
        // still come from the detected interface.
        String address = getEmulatorBridgeIp(ctx);
        if (address.isEmpty())
            address = details.address;

        ConnectivityManager cm = null;
        Network activeNetwork = null;
        LinkProperties linkProperties = null;
        String gateway = "";
        String dns = "";

        try
        {
            cm = ctx == null ? null : (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null)
            {
                // Prefers the link whose interface name matches the one findLocalNetworkDetails
                // chose, so gateway and DNS describe the same interface as the address.
                for (Network network : cm.getAllNetworks())
                {
                    LinkProperties candidate = cm.getLinkProperties(network);
                    if (candidate != null && details.interfaceName.equals(candidate.getInterfaceName()))
                    {
                        linkProperties = candidate;
                        break;
                    }
                }

                // Falls back to the active network when no link carries that interface name.
                if (linkProperties == null)
                {
                    activeNetwork = cm.getActiveNetwork();
                    if (activeNetwork != null)
                        linkProperties = cm.getLinkProperties(activeNetwork);
                }
            }

            if (linkProperties != null)
            {
                for (RouteInfo route : linkProperties.getRoutes())
                {
                    InetAddress routeGateway = route.getGateway();
                    // Only a default route with an IPv4 gateway counts, and the first one found
                    // wins.
                    if (route.isDefaultRoute() && routeGateway instanceof Inet4Address)
                    {
                        gateway = routeGateway.getHostAddress();
                        break;
                    }
                }

                for (InetAddress dnsAddress : linkProperties.getDnsServers())
                {
                    if (dnsAddress instanceof Inet4Address)
                    {
                        dns = dnsAddress.getHostAddress();
                        break;
                    }
                }
            }
        }
        catch (RuntimeException ignored)
        {
        }

        return address
            + "|"
            + details.prefixLength
            + "|"
            + details.interfaceName
            + "|"
            + details.hardwareAddress
            + "|"
            + gateway
            + "|"
            + dns;
    }

    /**
     * Snapshot of one interface address; null name and hardware address are replaced with fixed
     * defaults so the joined output never contains "null".
     */
    private static final class LocalNetworkDetails
    {
        final String address;
        final int prefixLength;
        final String interfaceName;
        final String hardwareAddress;

        LocalNetworkDetails(String address, int prefixLength, String interfaceName, String hardwareAddress)
        {
            this.address = address == null ? "" : address;
            this.prefixLength = prefixLength;
            this.interfaceName = interfaceName == null ? "wlan0" : interfaceName;
            this.hardwareAddress = hardwareAddress == null ? "02:00:00:00:00:01" : hardwareAddress;
        }
    }

    private static LocalNetworkDetails findLocalNetworkDetails()
    {
        LocalNetworkDetails fallbackEthernetAddress = null;
        LocalNetworkDetails fallbackUsbAddress = null;
        try
        {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            for (NetworkInterface networkInterface : Collections.list(interfaces))
            {
                if (networkInterface == null || !networkInterface.isUp() || networkInterface.isLoopback())
                    continue;

                for (InetAddress address : Collections.list(networkInterface.getInetAddresses()))
                {
                    // Link-local is excluded so self-assigned 169.254.x.x addresses are not
                    // reported.
                    if (!(address instanceof Inet4Address) || address.isLoopbackAddress() || address.isLinkLocalAddress())
                        continue;

                    String hostAddress = address.getHostAddress();
                    if (hostAddress == null || hostAddress.isEmpty())
                        continue;

                    String lowerName = networkInterface.getName() == null
                        ? ""
                        : networkInterface.getName().toLowerCase(Locale.ROOT);

                    // 24 applies when no InterfaceAddress matches this address; a matching prefix
                    // is clamped to 0..32.
                    int prefixLength = 24;
                    for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses())
                    {
                        if (address.equals(interfaceAddress.getAddress()))
                        {
                            prefixLength = Math.max(0, Math.min(32, interfaceAddress.getNetworkPrefixLength()));
                            break;
                        }
                    }

                    LocalNetworkDetails details = new LocalNetworkDetails(
                        hostAddress,
                        prefixLength,
                        networkInterface.getName(),
                        formatHardwareAddress(networkInterface.getHardwareAddress()));

                    if (lowerName.startsWith("wlan") || lowerName.startsWith("wifi"))
                        return details;

                    // The null checks keep the first match of each kind. The "en" prefix also
                    // covers names starting with "eth".
                    if (fallbackEthernetAddress == null && (lowerName.startsWith("eth") || lowerName.startsWith("en")))
                        fallbackEthernetAddress = details;

                    if (fallbackUsbAddress == null && (lowerName.startsWith("rndis") || lowerName.startsWith("usb")))
                        fallbackUsbAddress = details;
                }
            }
        }
        catch (SocketException | SecurityException ignored)
        {
        }

        return fallbackEthernetAddress == null ? fallbackUsbAddress : fallbackEthernetAddress;
    }

    /**
     * Formats bytes as uppercase hex pairs joined by colons, e.g. {0x0A, 0xFF} gives "0A:FF"; six
     * bytes give 17 characters, matching the capacity bytes*3-1. Null or empty input returns the
     * fixed default address.
     */
    private static String formatHardwareAddress(byte[] bytes)
    {
        if (bytes == null || bytes.length == 0)
            return "02:00:00:00:00:01";

        final char[] hexDigits = "0123456789ABCDEF".toCharArray();
        StringBuilder builder = new StringBuilder(bytes.length * 3 - 1);
        for (int i = 0; i < bytes.length; i++)
        {
            if (i != 0)
                builder.append(':');

            int value = bytes[i] & 0xFF;
            builder.append(hexDigits[(value >>> 4) & 0x0F]);
            builder.append(hexDigits[value & 0x0F]);
        }
        return builder.toString();
    }

    /**
     * Derives a 40-character uppercase hex string from SHA-256 of the domain constant, '|' and a
     * device seed. The seed is ANDROID_ID when usable, otherwise a random UUID kept in
     * preferences, so repeated calls on one install give the same result while that seed is
     * unchanged. Returns "UNAVAILABLE" for a null context, an unobtainable seed or a missing
     * SHA-256 provider.
     */
    public static synchronized String getSupportNumber(Context ctx)
    {
        if (ctx == null)
            return "UNAVAILABLE";

        String deviceSeed = null;
        Context appContext = ctx.getApplicationContext();
        if (appContext != null)
            ctx = appContext;

        try
        {
            deviceSeed = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        catch (RuntimeException ignored)
        {
            deviceSeed = null;
        }

        // Missing or known-broken ANDROID_ID values fall back to a stored random seed
        if (deviceSeed == null || deviceSeed.trim().isEmpty() || LEGACY_BROKEN_ANDROID_ID.equalsIgnoreCase(deviceSeed.trim()))
            deviceSeed = getOrCreateFallbackSeed(ctx);

        // Reached when the fallback seed could not be read or saved.
        if (deviceSeed == null || deviceSeed.isEmpty())
            return "UNAVAILABLE";

        try
        {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The domain prefix keeps this hash distinct from a plain hash of the seed and from
            // the license hashes, which use other prefixes.
            byte[] hash = digest.digest((SUPPORT_NUMBER_DOMAIN + "|" + deviceSeed).getBytes(StandardCharsets.UTF_8));
            StringBuilder support = new StringBuilder(SUPPORT_NUMBER_LENGTH);

            // SHA-256 gives 32 bytes, which is 64 hex characters. Each byte adds two characters,
            // so the loop stops after 20 bytes at SUPPORT_NUMBER_LENGTH characters.
            for (int i = 0; i < hash.length && support.length() < SUPPORT_NUMBER_LENGTH; i++)
                appendUpperHex(support, hash[i]);

            if (support.length() > SUPPORT_NUMBER_LENGTH)
                support.setLength(SUPPORT_NUMBER_LENGTH);

            return support.length() == SUPPORT_NUMBER_LENGTH ? support.toString() : "UNAVAILABLE";
        }
        catch (NoSuchAlgorithmException ignored)
        {
            return "UNAVAILABLE";
        }
    }

    /**
     * Returns the stored seed if present; otherwise a new random UUID is returned only after
     * commit succeeds, so an unsaved seed is never used and the support number cannot change on
     * the next call. Returns null on failure.
     */
    private static String getOrCreateFallbackSeed(Context ctx)
    {
        try
        {
            SharedPreferences prefs = ctx.getSharedPreferences(SUPPORT_PREFS, Context.MODE_PRIVATE);
            String existing = prefs.getString(SUPPORT_FALLBACK_KEY, null);
            if (existing != null && !existing.isEmpty())
                return existing;

            String generated = UUID.randomUUID().toString();
            if (!prefs.edit().putString(SUPPORT_FALLBACK_KEY, generated).commit())
                return null;
            return generated;
        }
        catch (RuntimeException ignored)
        {
            return null;
        }
    }

    /**
     * Masking with 0xFF treats the byte as unsigned, so (byte) -1 appends "FF" instead of indexing
     * with a negative value.
     */
    private static void appendUpperHex(StringBuilder builder, byte value)
    {
        final char[] hexDigits = "0123456789ABCDEF".toCharArray();
        int unsigned = value & 0xFF;
        builder.append(hexDigits[(unsigned >>> 4) & 0x0F]);
        builder.append(hexDigits[unsigned & 0x0F]);
    }

    /**
     * Builds a "Key: value; " string of OS version, build fields, ABIs, package, a SHA-256 of the
     * client id under a fixed prefix, the signing certificate hash and an emulator flag. Returns
     * "" for a null context or a null or empty client id. Free-text fields pass through
     * safeDeviceValue so they cannot break the ';'-separated layout.
     */
    public static String getLicenseClientPcIdInfo(Context ctx, String clientPcId)
    {
        if (ctx == null || clientPcId == null || clientPcId.isEmpty())
            return "";

        Context appContext = ctx.getApplicationContext();
        if (appContext != null)
            ctx = appContext;

        String supportHash = sha256Hex("VelroTro.Android.License.Support|" + clientPcId);
        String signingCertHash = signingCertificateSha256(ctx);
        String abis = Build.SUPPORTED_ABIS == null ? "UNKNOWN" : String.join(",", Build.SUPPORTED_ABIS);
        boolean emulator = isAndroidEmulator();

        return "OS: Android "
            + safeDeviceValue(Build.VERSION.RELEASE)
            + "; API: "
            + Build.VERSION.SDK_INT
            + "; Manufacturer: "
            + safeDeviceValue(Build.MANUFACTURER)
            + "; Brand: "
            + safeDeviceValue(Build.BRAND)
            + "; Model: "
            + safeDeviceValue(Build.MODEL)
            + "; Product: "
            + safeDeviceValue(Build.PRODUCT)
            + "; Device: "
            + safeDeviceValue(Build.DEVICE)
            + "; Hardware: "
            + safeDeviceValue(Build.HARDWARE)
            + "; ABI: "
            + safeDeviceValue(abis)
            + "; Package: "
            + safeDeviceValue(ctx.getPackageName())
            + "; SupportHash: "
            + supportHash
            + "; SigningCertSHA256: "
            + signingCertHash
            + "; VIRT: "
            + (emulator ? "VM" : "PHYSICAL_OR_UNKNOWN")
            + "; VIRT_DETAIL: "
            + (emulator ? "ANDROID_EMULATOR" : "ANDROID_DEVICE")
            + ";";
    }

    /**
     * Shorter license string holding only a hash of the client id under a prefix different from
     * SupportHash, plus the signing certificate hash, e.g. "AndroidDevice: <64 hex>; AppSigning:
     * <64 hex>;". The same empty-input rule applies.
     */
    public static String getLicensePcInfoHash(Context ctx, String clientPcId)
    {
        if (ctx == null || clientPcId == null || clientPcId.isEmpty())
            return "";

        Context appContext = ctx.getApplicationContext();
        if (appContext != null)
            ctx = appContext;

        String deviceHash = sha256Hex("VelroTro.Android.License.Device|" + clientPcId);
        String signingCertHash = signingCertificateSha256(ctx);

        return "AndroidDevice: " + deviceHash + "; AppSigning: " + signingCertHash + ";";
    }

    /**
     * Hashes the first APK content signer certificate to 64 uppercase hex characters, or returns
     * "UNKNOWN" when signing info is absent, no signer is listed or the lookup fails.
     */
    private static String signingCertificateSha256(Context ctx)
    {
        try
        {
            PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(
                ctx.getPackageName(),
                PackageManager.GET_SIGNING_CERTIFICATES);

            if (packageInfo.signingInfo == null)
                return "UNKNOWN";

            Signature[] signatures = packageInfo.signingInfo.getApkContentsSigners();
            if (signatures == null || signatures.length == 0)
                return "UNKNOWN";

            byte[] certificateBytes = signatures[0].toByteArray();
            try
            {
                return sha256Hex(certificateBytes);
            }
            finally
            {
                Arrays.fill(certificateBytes, (byte) 0);
            }
        }
        catch (PackageManager.NameNotFoundException | RuntimeException ignored)
        {
            return "UNKNOWN";
        }
    }

    /**
     * Encodes as UTF-8, delegates to the byte form and clears the temporary bytes. An empty string
     * also yields "UNKNOWN", because the byte form rejects empty input; callers here always add a
     * non-empty prefix.
     */
    private static String sha256Hex(String value)
    {
        if (value == null)
            return "UNKNOWN";

        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        try
        {
            return sha256Hex(bytes);
        }
        finally
        {
            Arrays.fill(bytes, (byte) 0);
        }
    }

    private static String sha256Hex(byte[] bytes)
    {
        if (bytes == null || bytes.length == 0)
            return "UNKNOWN";

        try
        {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(bytes);
            try
            {
                StringBuilder result = new StringBuilder(hash.length * 2);
                for (byte value : hash)
                    appendUpperHex(result, value);
                return result.toString();
            }
            finally
            {
                Arrays.fill(hash, (byte) 0);
            }
        }
        catch (NoSuchAlgorithmException ignored)
        {
            return "UNKNOWN";
        }
    }

    /**
     * Null or blank input becomes "UNKNOWN". ';' and '|' become '_' because they separate fields
     * in the strings built here, line breaks become spaces, and the trimmed result is cut to 96
     * characters.
     */
    private static String safeDeviceValue(String value)
    {
        if (value == null || value.trim().isEmpty())
            return "UNKNOWN";

        String clean = value.replace(';', '_').replace('|', '_').replace('\r', ' ').replace('\n', ' ').trim();
        return clean.length() > 96 ? clean.substring(0, 96) : clean;
    }

    /**
     * Any exception counts as not debuggable, which also disables the emulator bridge helpers.
     */
    private static boolean isDebuggableApp(Context ctx)
    {
        try
        {
            return (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        }
        catch (RuntimeException ignored)
        {
            return false;
        }
    }

    private static boolean isUsableIpv4Address(String value)
    {
        if (value == null)
            return false;

        String trimmed = value.trim();
        // The -1 limit keeps trailing empty parts, so "10.0.2." yields four parts and is then
        // rejected for its empty last one.
        String[] parts = trimmed.split("\\.", -1);
        if (parts.length != 4)
            return false;

        try
        {
            // An empty or non-numeric first part throws here and is caught as
            // NumberFormatException, returning false.
            int first = Integer.parseInt(parts[0]);
            for (String part : parts)
            {
                if (part.isEmpty() || part.length() > 3)
                    return false;

                int number = Integer.parseInt(part);
                if (number < 0 || number > 255)
                    return false;
            }

            return first > 0 && first < 224 && first != 127;
        }
        catch (NumberFormatException ignored)
        {
            return false;
        }
    }

    /**
     * Lower-cases fingerprint, model, product and hardware and reports an emulator when any
     * contains one of the listed emulator markers; null fields count as empty and never match.
     */
    private static boolean isAndroidEmulator()
    {
        String fingerprint = Build.FINGERPRINT == null ? "" : Build.FINGERPRINT.toLowerCase(Locale.ROOT);
        String model = Build.MODEL == null ? "" : Build.MODEL.toLowerCase(Locale.ROOT);
        String product = Build.PRODUCT == null ? "" : Build.PRODUCT.toLowerCase(Locale.ROOT);
        String hardware = Build.HARDWARE == null ? "" : Build.HARDWARE.toLowerCase(Locale.ROOT);

        return fingerprint.startsWith("generic")
            || fingerprint.contains("emulator")
            || model.contains("emulator")
            || model.contains("android sdk built for")
            || product.contains("sdk_gphone")
            || product.contains("emulator")
            || hardware.contains("goldfish")
            || hardware.contains("ranchu");
    }
}
