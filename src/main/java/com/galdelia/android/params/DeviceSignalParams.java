/*
 * Gathers device and environment signals (memory, CPU and ABI details, build strings, emulator,
 * root, container and debug indicators) into a map of device_signals[...] keys that apply() merges
 * into the caller's parameters. The constructor starts a background collection, and load() uses
 * double-checked locking on the volatile cache so that, once a result is cached, every later call
 * reuses it. An apply() that arrives before the background run finishes waits on the same lock.
 * Most collectors are wrapped in putSafely or putAlways, which swallow exceptions per key. File
 * and text access goes through the FileChecker and TextReader hooks, so tests can substitute fake
 * filesystems.
 */
package com.galdelia.android.params;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Debug;
import android.provider.Settings;

import com.galdelia.android.params.base.AParamProvider;
import com.galdelia.android.utils.GaldeliaUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides device signals. Each signal is collected independently — a
 * failed collector never prevents other signals from being sent.
 */
public class DeviceSignalParams extends AParamProvider {

    /**
     * Library paths whose presence indicates an ARM translation layer; a single hit makes
     * armBridge() report true, and each probe goes through fileChecker.
     */
    static final String[] ARM_BRIDGE_FILES = {
            "/system/lib/libhoudini.so",
            "/system/lib64/libhoudini.so",
            "/system/lib/libndk_translation.so",
            "/system/lib64/libndk_translation.so",
            "/system/lib64/libnb.so",
            "/system/lib/arm"
    };

    /**
     * Fixed su binary and root-manager paths; isRooted() also probes for an su entry in each
     * non-empty PATH directory beyond these.
     */
    static final String[] ROOT_FILES = {
            "/system/bin/su",
            "/system/xbin/su",
            "/sbin/su",
            "/su/bin/su",
            "/system/app/Superuser.apk",
            "/data/adb/magisk"
    };

    /**
     * Substrings that appear in /proc/self/cgroup when running inside a
     * container. /proc/self/mountinfo is checked as a secondary source.
     */
    static final String[] CONTAINER_CGROUP_MARKERS = {
            "docker",
            "lxc",
            "kubepods"
    };

    /** Mount-point markers appearing in /proc/self/mountinfo when containerized. */
    static final String[] CONTAINER_MOUNT_MARKERS = {
            "overlay"
    };

    /**
     * Package-manager feature name that chromeOs() queries; only its presence is reported.
     */
    private static final String CHROMEOS_FEATURE = "org.chromium.arc";

    private static final String PROC_SELF_MAPS = "/proc/self/maps";

    private static final String PROC_CPUINFO = "/proc/cpuinfo";

    private static final String PROC_SELF_CGROUP = "/proc/self/cgroup";

    private static final String PROC_SELF_MOUNTINFO = "/proc/self/mountinfo";

    /** Address-space markers of the ARM bridges (Houdini/ndk_translation). */
    private static final String[] ARM_BRIDGE_MAPS_MARKERS = {
            "houdini",
            "ndk_translation"
    };

    /**
     * Substituted by putAlways for a null or empty value, and returned directly by accelVendor()
     * when no accelerometer is found.
     */
    static final String VALUE_NONE = "none";

    /** Risk-relevant device flags sent under a single comma-joined param. */
    static final String FLAG_ROOT = "root";
    static final String FLAG_ADB = "adb";
    static final String FLAG_DEV_OPTIONS = "dev_options";
    static final String FLAG_DEBUGGER = "debugger";
    static final String FLAG_MOCK_LOCATION = "mock_location";

    public static final String DEVICE_MEMORY = "device_signals[memory]";
    public static final String DEVICE_ARM_BRIDGE = "device_signals[arm_bridge]";
    public static final String DEVICE_ABI_LIST = "device_signals[abi_list]";
    public static final String DEVICE_CHROMEOS = "device_signals[chromeos]";
    public static final String DEVICE_HARDWARE = "device_signals[hardware]";
    public static final String DEVICE_FINGERPRINT = "device_signals[fingerprint]";
    public static final String DEVICE_BOARD = "device_signals[board]";
    public static final String DEVICE_BOOTLOADER = "device_signals[bootloader]";
    public static final String DEVICE_CPU_VENDOR = "device_signals[cpu_vendor]";
    public static final String DEVICE_CPU_HARDWARE = "device_signals[cpu_hardware]";
    public static final String DEVICE_ACCEL_VENDOR = "device_signals[accel_vendor]";
    public static final String DEVICE_SECURITY_PATCH = "device_signals[security_patch]";
    public static final String DEVICE_BT_ABSENT = "device_signals[bt_absent]";
    public static final String INSTALLER_PACKAGE = "device_signals[installer_package]";
    public static final String DEVICE_FLAGS = "device_signals[flags]";
    public static final String DEVICE_CPU_COUNT = "device_signals[cpu_count]";
    public static final String DEVICE_RADIO_VERSION = "device_signals[radio_version]";
    public static final String DEVICE_CONTAINER_HINT = "device_signals[container_hint]";

    /** All parameter keys this provider may return. */
    public static final String[] PARAMS = {
            DEVICE_MEMORY,
            DEVICE_ARM_BRIDGE,
            DEVICE_ABI_LIST,
            DEVICE_CHROMEOS,
            DEVICE_HARDWARE,
            DEVICE_FINGERPRINT,
            DEVICE_BOARD,
            DEVICE_BOOTLOADER,
            DEVICE_CPU_VENDOR,
            DEVICE_CPU_HARDWARE,
            DEVICE_ACCEL_VENDOR,
            DEVICE_SECURITY_PATCH,
            DEVICE_BT_ABSENT,
            INSTALLER_PACKAGE,
            DEVICE_FLAGS,
            DEVICE_CPU_COUNT,
            DEVICE_RADIO_VERSION,
            DEVICE_CONTAINER_HINT
    };

    private final Context context;
    private final FileChecker fileChecker;
    private final TextReader textReader;
    /**
     * Written under the instance lock in load(); volatile so the unlocked fast-path read sees a
     * fully built map.
     */
    private volatile Map<String, String> cached;

    /** Abstracts file-existence checks so emulator-path detection is unit-testable. */
    public interface FileChecker {
        boolean exists(String path);
    }

    /** Reads a small text file (e.g. {@code /proc/self/maps}), or null if unreadable. */
    interface TextReader {
        String read(String path);
    }

    public DeviceSignalParams(Context context) {
        // Default wiring uses real filesystem existence checks and readFile for text, so
        // production callers only supply a Context.
        this(context, path -> new File(path).exists(), DeviceSignalParams::readFile);
    }

    DeviceSignalParams(Context context, FileChecker fileChecker) {
        this(context, fileChecker, DeviceSignalParams::readFile);
    }

    DeviceSignalParams(Context context, FileChecker fileChecker, TextReader textReader) {
        // Keeps the application context instead of the caller's. A null context stays null, and
        // the context-based collectors then throw, which their wrappers swallow.
        this.context = context == null ? null : context.getApplicationContext();
        this.fileChecker = fileChecker;
        // All three fields are assigned before runAsync below, because the background load reads
        // them.
        this.textReader = textReader;
        // Collect in the background; apply() reuses the cached result.
        GaldeliaUtils.runAsync(this::load);
    }

    @Override
    public Map<String, String> apply(Map<String, String> dataPairs) {
        // Blocks until collection finishes if the background load is still running; putAll
        // overwrites any same-named keys already present in dataPairs.
        dataPairs.putAll(load());
        return dataPairs;
    }

    private Map<String, String> load() {
        // Unlocked fast path: a single volatile read returns the finished map without taking the
        // lock.
        Map<String, String> ref = cached;
        if (ref != null) {
            return ref;
        }
        synchronized (this) {
            // Rechecked under the lock because the background task and apply() can both arrive
            // here. If collect() throws, cached stays null and a later call retries.
            if (cached == null) {
                cached = collect();
            }
            return cached;
        }
    }

    private Map<String, String> collect() {
        Map<String, String> params = new HashMap<>();
        putSafely(params, DEVICE_MEMORY, this::totalMemory);
        putSafely(params, DEVICE_ARM_BRIDGE, this::armBridge);
        putSafely(params, DEVICE_ABI_LIST, this::abiList);
        putSafely(params, DEVICE_CHROMEOS, this::chromeOs);
        putSafely(params, DEVICE_HARDWARE, () -> encode(Build.HARDWARE));
        putSafely(params, DEVICE_FINGERPRINT, () -> encode(Build.FINGERPRINT));
        putSafely(params, DEVICE_BOARD, () -> encode(Build.BOARD));
        putSafely(params, DEVICE_BOOTLOADER, () -> encode(Build.BOOTLOADER));
        // Read once and shared by the two lambdas below, so /proc/cpuinfo is parsed a single time;
        // this call sits outside the putSafely wrappers.
        String[] cpu = cpuInfo();
        putSafely(params, DEVICE_CPU_VENDOR, () -> encode(cpu[0]));
        putSafely(params, DEVICE_CPU_HARDWARE, () -> encode(cpu[1]));
        // putAlways makes a missing SensorManager or sensor show up as none instead of leaving the
        // key out.
        putAlways(params, DEVICE_ACCEL_VENDOR, this::accelVendor);
        putSafely(params, DEVICE_SECURITY_PATCH, this::securityPatch);
        // Always emitted, as "true" or "false".
        putAlways(params, DEVICE_BT_ABSENT, this::btAbsent);
        putSafely(params, INSTALLER_PACKAGE, this::installerPackage);
        putSafely(params, DEVICE_FLAGS, this::flags);
        putSafely(params, DEVICE_CPU_COUNT, this::cpuCount);
        // Always emitted; a missing value is sent as VALUE_NONE.
        putAlways(params, DEVICE_RADIO_VERSION, this::radioVersion);
        putAlways(params, DEVICE_CONTAINER_HINT, this::containerHint);
        return params;
    }

    private interface Reader {
        String read() throws Exception;
    }

    /**
     * Leaves the key out when the value is null or empty or the reader throws, so an absent key
     * means no data.
     */
    private static void putSafely(Map<String, String> params, String key, Reader reader) {
        try {
            String value = reader.read();
            if (!GaldeliaUtils.isNullOrEmpty(value)) {
                params.put(key, value);
            }
        } catch (Throwable ignored) {
            // A failed collector must not break the request or other signals.
        }
    }

    /** Like putSafely, but a null/empty value is sent as {@link #VALUE_NONE}. */
    private static void putAlways(Map<String, String> params, String key, Reader reader) {
        try {
            String value = reader.read();
            // If the reader throws, nothing is put, so even these keys can end up absent.
            params.put(key, GaldeliaUtils.isNullOrEmpty(value) ? VALUE_NONE : value);
        } catch (Throwable ignored) {
            // Same isolation contract as putSafely.
        }
    }

    private String totalMemory() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        // A zero or negative total is treated as unknown and dropped; e.g. 3887149056 bytes is
        // sent as "3887149056".
        return info.totalMem > 0 ? String.valueOf(info.totalMem) : null;
    }

    private String armBridge() {
        // The || short-circuits, so /proc/self/maps is read only when none of the bridge files
        // exist. A negative result returns null, so the key is omitted rather than sent as false.
        if (anyExists(ARM_BRIDGE_FILES) || containsAny(textReader.read(PROC_SELF_MAPS), ARM_BRIDGE_MAPS_MARKERS)) {
            return "true";
        }
        return null;
    }

    private String abiList() {
        String[] abis = Build.SUPPORTED_ABIS;
        if (abis == null || abis.length == 0) {
            return null;
        }
        // E.g. {arm64-v8a, armeabi-v7a} is sent comma-joined via GaldeliaUtils.join; unlike the
        // Build strings, this value is not URL-encoded.
        return GaldeliaUtils.join(abis, ",");
    }

    private String chromeOs() {
        if (context.getPackageManager().hasSystemFeature(CHROMEOS_FEATURE)) {
            return "true";
        }
        return null;
    }

    /** Returns {vendor_id, hardware} parsed from /proc/cpuinfo; entries are null when not found. */
    private String[] cpuInfo() {
        String content = textReader.read(PROC_CPUINFO);
        String vendor = null;
        String hardware = null;
        if (content != null) {
            // Only the first vendor_id and the first Hardware line are kept, and later repeats are
            // skipped by the null checks. Because of the else-if, a line that matches vendor_id is
            // never tested for Hardware.
            for (String line : content.split("\n")) {
                if (vendor == null && line.startsWith("vendor_id")) {
                    vendor = valueAfterColon(line);
                } else if (hardware == null && line.startsWith("Hardware")) {
                    hardware = valueAfterColon(line);
                }
            }
        }
        return new String[]{vendor, hardware};
    }

    private static String valueAfterColon(String line) {
        int i = line.indexOf(':');
        // E.g. "vendor_id\t: GenuineIntel" yields "GenuineIntel". A line without a colon yields
        // null, and the later put drops it.
        return i < 0 ? null : line.substring(i + 1).trim();
    }

    private String securityPatch() throws Exception {
        // URL-encoded like the other Build strings; a null or empty patch level leaves the key
        // out.
        return encode(Build.VERSION.SECURITY_PATCH);
    }

    /** Default accelerometer vendor; a missing sensor is reported as {@link #VALUE_NONE}. */
    private String accelVendor() throws Exception {
        SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor accel = sm == null ? null : sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // The vendor string is URL-encoded, so a vendor of "ab cd" is sent as "ab+cd".
        return accel == null ? VALUE_NONE : encode(accel.getVendor());
    }

    /**
     * Whether the device has no Bluetooth adapter. "true" means absent.
     */
    private String btAbsent() {
        BluetoothManager bm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bm == null ? null : bm.getAdapter();
        // A manager that exists but returns no adapter also counts as absent.
        return adapter == null ? "true" : "false";
    }

    /**
     * Baseband (radio) firmware version; null on Wi-Fi-only devices,
     * reported as {@link #VALUE_NONE}.
     */
    private String radioVersion() throws Exception {
        // Build.getRadioVersion() can return null or an empty string; putAlways then substitutes
        // none.
        return encode(Build.getRadioVersion());
    }

    /** True when any marker appears in the text content. */
    private static boolean containsAny(String content, String[] markers) {
        // Null content from an unreadable file counts as no match, so a read failure becomes a
        // negative result.
        if (content == null) {
            return false;
        }
        for (String marker : markers) {
            if (content.contains(marker)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the process appears to run inside a container
     * (Docker/LXC/kubepods). "false" is a real observation, not missing data.
     */
    private String containerHint() {
        // Uses plain substring matching: any cgroup text containing docker, lxc or kubepods, or
        // any mountinfo text containing overlay, yields true. mountinfo is read only when cgroup
        // gave no match.
        return containsAny(textReader.read(PROC_SELF_CGROUP), CONTAINER_CGROUP_MARKERS)
                || containsAny(textReader.read(PROC_SELF_MOUNTINFO), CONTAINER_MOUNT_MARKERS)
                ? "true" : "false";
    }

    @SuppressWarnings("deprecation")
    private String installerPackage() throws Exception {
        PackageManager pm = context.getPackageManager();
        String pkg = context.getPackageName();
        String installer;
        // On Android R and later, InstallSourceInfo replaces the deprecated
        // getInstallerPackageName. Either call throws for an unknown package, which putSafely
        // absorbs. A null installer leaves the key out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            installer = pm.getInstallSourceInfo(pkg).getInstallingPackageName();
        } else {
            installer = pm.getInstallerPackageName(pkg);
        }
        return encode(installer);
    }

    private static String encode(String value) throws Exception {
        // Uses UTF-8 form encoding: spaces become '+', and '/' and ':' become %2F and %3A, so
        // "a/b:1" is sent as "a%2Fb%3A1".
        return value == null ? null : URLEncoder.encode(value, "UTF-8");
    }

    /**
     * Comma-joined risk flags (see {@code FLAG_*}); null when nothing is set.
     */
    private String flags() {
        List<String> flags = new ArrayList<>();
        // Flags are appended in a fixed order, so root together with ADB yields "root,adb".
        if (isRooted()) {
            flags.add(FLAG_ROOT);
        }
        if (globalSetting(Settings.Global.ADB_ENABLED)) {
            flags.add(FLAG_ADB);
        }
        if (globalSetting(Settings.Global.DEVELOPMENT_SETTINGS_ENABLED)) {
            flags.add(FLAG_DEV_OPTIONS);
        }
        if (Debug.isDebuggerConnected()) {
            flags.add(FLAG_DEBUGGER);
        }
        if (secureSetting(Settings.Secure.ALLOW_MOCK_LOCATION)) {
            flags.add(FLAG_MOCK_LOCATION);
        }
        // Returning null rather than an empty string lets putSafely omit the key when no flag is
        // set.
        return flags.isEmpty() ? null : GaldeliaUtils.join(flags.toArray(new String[0]), ",");
    }

    private boolean isRooted() {
        if (anyExists(ROOT_FILES)) {
            return true;
        }
        // E.g. PATH "/sbin::/vendor/bin" probes /sbin/su and /vendor/bin/su and skips the empty
        // entry. An exception from fileChecker in this loop propagates out of flags(), which drops
        // the whole flags key.
        String path = System.getenv("PATH");
        if (path == null) {
            return false;
        }
        for (String dir : path.split(":")) {
            if (!dir.isEmpty() && fileChecker.exists(new File(dir, "su").getPath())) {
                return true;
            }
        }
        return false;
    }

    private boolean globalSetting(String key) {
        try {
            // Only the exact value 1 counts as enabled; a missing setting reads as the default 0,
            // and any exception is reported as false.
            return Settings.Global.getInt(context.getContentResolver(), key, 0) == 1;
        } catch (Throwable ignored) {
            return false;
        }
    }

    @SuppressWarnings("deprecation")
    private boolean secureSetting(String key) {
        try {
            // ALLOW_MOCK_LOCATION is deprecated, hence the suppression; the same equals-1 rule
            // applies.
            return Settings.Secure.getInt(context.getContentResolver(), key, 0) == 1;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private String cpuCount() {
        // Reports the processors available to the runtime at collection time, as a decimal string.
        return String.valueOf(Runtime.getRuntime().availableProcessors());
    }

    private boolean anyExists(String[] paths) {
        for (String path : paths) {
            try {
                // Exceptions are caught per path, so one failing probe does not stop the remaining
                // ones.
                if (fileChecker.exists(path)) {
                    return true;
                }
            } catch (Throwable ignored) {
                // continue checking remaining paths
            }
        }
        return false;
    }

    /** Reads a small text file as a single newline-joined string; null on any error. */
    private static String readFile(String path) {
        StringBuilder builder = new StringBuilder();
        // try-with-resources closes the reader even when readLine fails. Each line gets a trailing
        // newline, so an empty file yields an empty string rather than null.
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line).append('\n');
            }
        } catch (Throwable ignored) {
            return null;
        }
        return builder.toString();
    }

}
