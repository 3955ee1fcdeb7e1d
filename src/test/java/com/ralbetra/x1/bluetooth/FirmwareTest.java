/*
 * Tests the firmware bridge: it lists firmware files kept on the device and hands uploads to
 * DfuService, whose progress and errors the test imitates with local broadcasts. An upload sends
 * the bootloader first and the application after it, and the test checks each stage's callback URL
 * and which file each started upload points at. dfu() plays one broadcast and runs the looper;
 * startedUpload() takes the next started service, checks its class and address, and returns its
 * file path. Setup clears services started during app start, so only uploads are seen.
 */
package com.ralbetra.x1.bluetooth;

import static com.ralbetra.x1.TestApp.lastUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralbetra.x1.BrowserActivity;
import com.ralbetra.x1.TestApp;
import com.ralbetra.x1.bluetooth.dfu.DfuService;

import no.nordicsemi.android.dfu.DfuBaseService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {
    private static final String MAC = "00:11:22:33:44:55";
    private static final String API = "javascript:window.Gira.Bluetooth.NativeApi.";
    private BrowserActivity activity;
    private GiraFirmwareUpdateManager firmware;
    private File files;

    @Before
    public void start() {
        activity = TestApp.start();
        firmware = (GiraFirmwareUpdateManager) shadowOf(activity.webView).getJavascriptInterface("GiraFirmwareUpdateManager");
        files = activity.getExternalFilesDir(null);
        // Without this, services started during app start would be returned by startedUpload()
        // first.
        shadowOf(activity.getApplication()).clearStartedServices();
    }

    /** What DfuBaseService broadcasts about the transfer. */
    private void dfu(String action, int data) {
        // Carries the device address and data extras that the app reads from the service's
        // broadcasts; idling lets its receivers run.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(action)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, MAC).putExtra(DfuBaseService.EXTRA_DATA, data));
        TestApp.idle();
    }

    private String startedUpload() {
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(DfuService.class.getName(), started.getComponent().getClassName());
        assertEquals(MAC, started.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        // Returns the path so a test can read the file the upload would send.
        return started.getStringExtra(DfuBaseService.EXTRA_FILE_PATH);
    }

    @Test
    public void downloadedFirmwaresListedAndFound() throws Exception {
        // With no firmware folder yet the listing is an empty JSON object.
        assertEquals("{}", firmware.getDownloadedFirmwares());
        File boot = new File(files, "GiraFirmwares/typeA/boot.zip");
        boot.getParentFile().mkdirs();
        Files.write(boot.toPath(), new byte[]{1});
        // A file under GiraFirmwares/<type> is listed under that type and found by name.
        assertEquals("boot.zip", new JSONObject(firmware.getDownloadedFirmwares()).getJSONArray("typeA").getString(0));
        assertTrue(firmware.checkIfFileExists("boot.zip", "typeA"));
        firmware.isFirmwareAvailable("boot.zip", "app.zip", "typeA");
        // The bootloader is found and the application is not, both for typeA.
        assertEquals(API + "onIsFirmwareAvailable(true, false, 'typeA')", lastUrl(activity));
    }

    @Test
    public void bootloaderThenApplicationUploaded() throws Exception {
        File kept = new File(files, "firmware/typeA/app.zip");
        kept.getParentFile().mkdirs();
        // A file already in firmware/typeA is used as it is: the application upload later reads
        // "kept".
        Files.write(kept.toPath(), "kept".getBytes());
        firmware.uploadFirmware("boot.zip", "app.zip", MAC, "typeA");
        assertEquals("bootloader image", new String(Files.readAllBytes(new File(startedUpload()).toPath())));

        dfu(DfuBaseService.BROADCAST_PROGRESS, 42);
        assertEquals(API + "onDfuProgressChange('progress', 42, 'Bootloader')", lastUrl(activity));
        dfu(DfuBaseService.BROADCAST_PROGRESS, DfuBaseService.PROGRESS_COMPLETED);
        // Completing the bootloader starts the application upload after a delay; 15 s of looper
        // time covers it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals("kept", new String(Files.readAllBytes(new File(startedUpload()).toPath())));
        dfu(DfuBaseService.BROADCAST_PROGRESS, DfuBaseService.PROGRESS_COMPLETED);
        // Completing the application reports the whole update as complete.
        assertEquals(API + "onDfuProgressChange('complete', true)", lastUrl(activity));
    }

    @Test
    public void uploadErrorRules() {
        firmware.uploadFirmware("boot.zip", "app.zip", MAC, "typeA");
        startedUpload();
        // 8203 from the bootloader counts as done: the application follows
        dfu(DfuBaseService.BROADCAST_ERROR, 8203);
        assertEquals(API + "onDfuProgressChange('progress', 100, 'Bootloader')", lastUrl(activity));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(startedUpload().endsWith("/firmware/typeA/app.zip"));
        // The same code during the application stage is an error.
        dfu(DfuBaseService.BROADCAST_ERROR, 8203);
        assertEquals(API + "onDfuProgressChange('error', 0, 'Application')", lastUrl(activity));

        // A file name that climbs out of the firmware folder creates no file there.
        firmware.uploadFirmware("../../boot.zip", "app.zip", MAC, "typeA");
        assertFalse(new File(files, "boot.zip").exists());

        // a firmware missing from the assets leaves no empty file to be uploaded later
        firmware.uploadFirmware("boot.zip", "missing.zip", MAC, "typeA");
        assertFalse(new File(files, "firmware/typeA/missing.zip").exists());
    }

    @Test
    public void stmUploadAfterServiceCheck() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        // The first pass offers the expected service and the second an unknown one; the GATT is
        // closed after either check.
        for (UUID offered : new UUID[]{GiraBluetoothManager.ServiceUUID, UUID.randomUUID()}) {
            firmware.uploadStmFirmware("app.zip", MAC, "typeA");
            BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(shadowOf(device).getBluetoothGatts().size() - 1);
            shadowOf(gatt).addDiscoverableService(new BluetoothGattService(offered, BluetoothGattService.SERVICE_TYPE_PRIMARY));
            shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_CONNECTED);
            assertTrue(shadowOf(gatt).isClosed());
        }
        // Only the pass with the expected service starts an upload, and the unknown service
        // reports an error.
        assertTrue(startedUpload().endsWith("/firmware/typeA/app.zip"));
        assertEquals(API + "onDfuProgressChange('error', true)", lastUrl(activity));
    }
}
