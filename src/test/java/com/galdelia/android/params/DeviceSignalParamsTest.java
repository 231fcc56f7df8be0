/*
 * Drives DeviceSignalParams under Robolectric with injected file-existence and file-text lookups.
 * Each test sets shadow system state or fake file contents, builds a fresh provider and checks
 * which keys apply adds and their encoded values. Unlisted paths read as null through Map.get,
 * which shows that some signals leave their key out while others fall back to "false" or "none".
 */
package com.galdelia.android.params;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class DeviceSignalParamsTest {

    /**
     * Reports every path as missing, so only the text lookup and the Context decide file-based
     * signals.
     */
    private static final DeviceSignalParams.FileChecker NO_FILES = path -> false;

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a new provider on each call, so collection reruns against the current shadow state
     * and the given fakes; texts::get returns null for any path not in the map.
     */
    private Map<String, String> collect(DeviceSignalParams.FileChecker files, Map<String, String> texts) {
        return new DeviceSignalParams(context, files, texts::get).apply(new HashMap<>());
    }

    private Map<String, String> collect(Map<String, String> texts) {
        return collect(NO_FILES, texts);
    }

    /**
     * Returns a mutable HashMap so a test can add more paths, as
     * containerHintFromCgroupOrMountinfo does.
     */
    private static Map<String, String> text(String path, String content) {
        Map<String, String> texts = new HashMap<>();
        texts.put(path, content);
        return texts;
    }

    @Test
    public void applyPutsEncodedSignalsIntoCallersMap() {
        ShadowBuild.setHardware("x/y:1 2");
        ShadowBuild.setFingerprint("brand/product:15");
        ShadowBuild.setBoard("board one");
        ShadowBuild.setVersionSecurityPatch("2026-01-05");
        ShadowBuild.setRadioVersion("radio 1.0");
        ShadowBuild.setSupportedAbis(new String[]{"arm64-v8a", "armeabi-v7a"});
        Map<String, String> request = new HashMap<>();
        request.put("caller", "kept");
        // Set in advance to show that apply overwrites an existing key while leaving the unrelated
        // caller entry untouched.
        request.put(DeviceSignalParams.DEVICE_HARDWARE, "old");

        Map<String, String> result = new DeviceSignalParams(context, NO_FILES, path -> null).apply(request);

        assertSame(request, result);
        assertEquals("kept", result.get("caller"));
        // Values are form-URL-encoded: "x/y:1 2" becomes "x%2Fy%3A1+2", with / as %2F, : as %3A
        // and the space as +. The security patch has only digits and hyphens, so it passes
        // unchanged.
        assertEquals("x%2Fy%3A1+2", result.get(DeviceSignalParams.DEVICE_HARDWARE));
        assertEquals("brand%2Fproduct%3A15", result.get(DeviceSignalParams.DEVICE_FINGERPRINT));
        assertEquals("board+one", result.get(DeviceSignalParams.DEVICE_BOARD));
        assertEquals("2026-01-05", result.get(DeviceSignalParams.DEVICE_SECURITY_PATCH));
        assertEquals("radio+1.0", result.get(DeviceSignalParams.DEVICE_RADIO_VERSION));
        // The ABI entries are joined with a comma that stays unencoded.
        assertEquals("arm64-v8a,armeabi-v7a", result.get(DeviceSignalParams.DEVICE_ABI_LIST));
    }

    @Test
    public void collectsOnceInTheBackground() throws Exception {
        AtomicInteger reads = new AtomicInteger();
        CountDownLatch read = new CountDownLatch(1);
        // A one-element array, because the lambda cannot assign a local; it records which thread
        // read cpuinfo.
        Thread[] reader = new Thread[1];
        DeviceSignalParams params = new DeviceSignalParams(context, NO_FILES, path -> {
            if (path.equals("/proc/cpuinfo")) {
                reader[0] = Thread.currentThread();
                reads.incrementAndGet();
                read.countDown();
            }
            return null;
        });

        // The read happens before any apply call and on a thread other than the test's, so
        // construction alone starts collection in the background.
        assertTrue(read.await(10, TimeUnit.SECONDS));
        assertNotSame(Thread.currentThread(), reader[0]);
        Map<String, String> first = params.apply(new HashMap<>());
        Map<String, String> second = params.apply(new HashMap<>());
        assertEquals(first, second);
        // Two applies give equal maps, yet cpuinfo was read only once, so later calls reuse the
        // first collection.
        assertEquals(1, reads.get());
    }

    @Test
    public void armBridgeFromFilesOrMaps() {
        String key = DeviceSignalParams.DEVICE_ARM_BRIDGE;
        // Either an existing native-bridge library file or a houdini mapping in /proc/self/maps
        // sets the flag; an ordinary mapping leaves the key out instead of writing "false".
        assertEquals("true", collect(path -> path.equals("/system/lib64/libnb.so"), new HashMap<>()).get(key));
        assertEquals("true", collect(text("/proc/self/maps", "7f00 r-xp /system/lib/libhoudini.so\n")).get(key));
        assertFalse(collect(text("/proc/self/maps", "7f00 r-xp /system/lib/libc.so\n")).containsKey(key));
    }

    @Test
    public void cpuInfoKeepsFirstOccurrence() {
        // The later vendor_id and Hardware lines are ignored, so "GenuineIntel" and "Qualcomm X"
        // (encoded as Qualcomm+X) win over the second block.
        Map<String, String> result = collect(text("/proc/cpuinfo",
                "processor\t: 0\nvendor_id\t: GenuineIntel\nHardware\t: Qualcomm X\n"
                        + "vendor_id\t: AuthenticAMD\nHardware\t: Other\n"));
        assertEquals("GenuineIntel", result.get(DeviceSignalParams.DEVICE_CPU_VENDOR));
        assertEquals("Qualcomm+X", result.get(DeviceSignalParams.DEVICE_CPU_HARDWARE));

        // With no cpuinfo text, both keys are left out rather than given a default.
        Map<String, String> unreadable = collect(new HashMap<>());
        assertFalse(unreadable.containsKey(DeviceSignalParams.DEVICE_CPU_VENDOR));
        assertFalse(unreadable.containsKey(DeviceSignalParams.DEVICE_CPU_HARDWARE));
    }

    @Test
    public void contextSignalsWhenPresent() {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 4096;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        shadowOf(context.getPackageManager()).setSystemFeature("org.chromium.arc", true);
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The vendor goes straight into the sensor's mVendor field by reflection.
        ReflectionHelpers.setField(accel, "mVendor", "Acme Sensors");
        shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).addSensor(accel);
        // Records com.store as the installing package of this app's own package.
        shadowOf(context.getPackageManager()).setInstallSourceInfo(context.getPackageName(), null, "com.store");

        Map<String, String> result = collect(new HashMap<>());

        assertEquals("4096", result.get(DeviceSignalParams.DEVICE_MEMORY));
        assertEquals("true", result.get(DeviceSignalParams.DEVICE_CHROMEOS));
        assertEquals("Acme+Sensors", result.get(DeviceSignalParams.DEVICE_ACCEL_VENDOR));
        // Bluetooth is left at Robolectric's default here, which the provider reports as present.
        assertEquals("false", result.get(DeviceSignalParams.DEVICE_BT_ABSENT));
        assertEquals("com.store", result.get(DeviceSignalParams.INSTALLER_PACKAGE));
        // The expected count is the JVM's processor count.
        assertEquals(String.valueOf(Runtime.getRuntime().availableProcessors()),
                result.get(DeviceSignalParams.DEVICE_CPU_COUNT));
    }

    @Test
    public void contextSignalsWhenMissing() {
        // Without Bluetooth support the absent flag becomes "true". The memory, ChromeOS and
        // installer keys drop out, while the accelerometer vendor and radio version fall back to
        // "none".
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);

        Map<String, String> result = collect(new HashMap<>());

        assertFalse(result.containsKey(DeviceSignalParams.DEVICE_MEMORY));
        assertFalse(result.containsKey(DeviceSignalParams.DEVICE_CHROMEOS));
        assertEquals("none", result.get(DeviceSignalParams.DEVICE_ACCEL_VENDOR));
        assertEquals("true", result.get(DeviceSignalParams.DEVICE_BT_ABSENT));
        assertFalse(result.containsKey(DeviceSignalParams.INSTALLER_PACKAGE));
        assertEquals("none", result.get(DeviceSignalParams.DEVICE_RADIO_VERSION));
    }

    @Test
    public void flagsJoinedInOrder() {
        String key = DeviceSignalParams.DEVICE_FLAGS;
        // With no indicators, the flags key is left out rather than set to an empty string.
        assertFalse(collect(new HashMap<>()).containsKey(key));
        // An su binary in the first PATH directory counts as root.
        String pathDir = System.getenv("PATH").split(":")[0];
        String su = new File(pathDir, "su").getPath();
        assertEquals("root", collect(path -> path.equals(su), new HashMap<>()).get(key));

        Settings.Global.putInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
        // Settings written here persist for the rest of the test, so the magisk case puts root in
        // front of adb and dev_options, which shows the fixed order.
        assertEquals("adb,dev_options", collect(new HashMap<>()).get(key));
        assertEquals("root,adb,dev_options", collect(path -> path.equals("/data/adb/magisk"), new HashMap<>()).get(key));
    }

    @Test
    public void flagsReportMockLocation() {
        Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, 1);
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 1);

        // Mock location follows adb in the list, and dev_options is missing because only these two
        // settings are set.
        assertEquals("adb,mock_location", collect(new HashMap<>()).get(DeviceSignalParams.DEVICE_FLAGS));
    }

    @Test
    public void containerHintFromCgroupOrMountinfo() {
        String key = DeviceSignalParams.DEVICE_CONTAINER_HINT;
        // A kubepods cgroup or an overlay root mount each give "true". A plain root cgroup with an
        // ext4 root, or no readable files at all, give "false" rather than leaving the key out.
        assertEquals("true", collect(text("/proc/self/cgroup", "0::/kubepods/pod1\n")).get(key));
        assertEquals("true", collect(text("/proc/self/mountinfo", "1 0 0:1 / / rw - overlay overlay rw\n")).get(key));
        Map<String, String> plain = text("/proc/self/cgroup", "0::/\n");
        plain.put("/proc/self/mountinfo", "1 0 8:1 / / rw - ext4 /dev/sda1 rw\n");
        assertEquals("false", collect(plain).get(key));
        assertEquals("false", collect(new HashMap<>()).get(key));
    }

    @Test
    public void nullContextDropsOnlyContextBoundKeys() {
        // A null Context is accepted: the Context-bound keys disappear, while the CPU count and
        // the container hint are still written.
        Map<String, String> result = new DeviceSignalParams(null, NO_FILES, path -> null).apply(new HashMap<>());

        assertFalse(result.containsKey(DeviceSignalParams.DEVICE_MEMORY));
        assertFalse(result.containsKey(DeviceSignalParams.DEVICE_CHROMEOS));
        assertFalse(result.containsKey(DeviceSignalParams.DEVICE_ACCEL_VENDOR));
        assertFalse(result.containsKey(DeviceSignalParams.DEVICE_BT_ABSENT));
        assertFalse(result.containsKey(DeviceSignalParams.INSTALLER_PACKAGE));
        assertTrue(result.containsKey(DeviceSignalParams.DEVICE_CPU_COUNT));
        assertEquals("false", result.get(DeviceSignalParams.DEVICE_CONTAINER_HINT));
    }
}
