/*
 * Exercises the Bluetooth bridge the web app calls, fetched from the web view after each test
 * enables the adapter and starts the app. Tests call bridge methods, then feed Robolectric fake
 * scan results, bond broadcasts, GATT callbacks or location fixes, and check the javascript URL
 * the app loads in reply. They cover scanning and scan mode, pairing and unpairing, GATT connect,
 * read, write, notify and disconnect, Bluetooth and location settings, the time zone offset, and
 * sharing exported settings. Every device uses the same address, and device() renames the device
 * for that address before each use.
 */
package com.ralbetra.x1.bluetooth;

import static com.ralbetra.x1.TestApp.idle;
import static com.ralbetra.x1.TestApp.lastUrl;
import static com.ralbetra.x1.TestApp.urls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.ralbetra.x1.BrowserActivity;
import com.ralbetra.x1.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    /**
     * The one address all tests use; every reply URL is checked against it.
     */
    private static final String MAC = "00:11:22:33:44:55";
    /**
     * Prefix shared by each callback URL the app loads into the web view.
     */
    private static final String API = "javascript:window.Gira.Bluetooth.NativeApi.";
    private BrowserActivity activity;
    private GiraBluetoothManager bluetooth;
    private BluetoothAdapter adapter;

    @Before
    public void start() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth is enabled before the app starts; bluetoothAndLocationSettings expects
        // isBluetoothEnabled to be true.
        shadowOf(adapter).setEnabled(true);
        activity = TestApp.start();
        bluetooth = (GiraBluetoothManager) shadowOf(activity.webView).getJavascriptInterface("GiraBluetoothManager");
    }

    private BluetoothDevice device(String name) {
        // A null name leaves the device unnamed, the case the scan test reports as ' no name'.
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        shadowOf(device).setName(name);
        return device;
    }

    /** An advertisement with flags 5 and, where given, manufacturer data 0A0B of the company. */
    private static ScanRecord record(int company) {
        // Each advertising structure is length, type, data: flags (length 2, type 0x01, value 5)
        // and manufacturer data (length 5, type 0xFF, company id low byte first, then 0A 0B). For
        // 1412 = 0x0584 the id bytes are 0x84, 0x05.
        byte[] flags = {2, 0x01, 5};
        byte[] data = {5, (byte) 0xFF, (byte) company, (byte) (company >> 8), 0x0A, 0x0B};
        // Company 0 keeps only the 3 flag bytes and copies nothing after them; any other company
        // gives 3 + 6 = 9 bytes.
        byte[] both = Arrays.copyOf(flags, company == 0 ? 3 : 9);
        System.arraycopy(data, 0, both, 3, company == 0 ? 0 : 6);
        return ScanRecord.parseFromBytes(both);
    }

    private void bondChanged(BluetoothDevice device, int previous, int state) {
        // Imitates the system's bond-state broadcast, carrying the device with its old and new
        // states.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
    }

    @Test
    public void scannedDevicesReported() {
        bluetooth.startScanning();
        // The bridge registers one scan callback; the test calls it directly.
        ScanCallback callback = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device("Switch 'A'"), record(1412), -50, 0));
        // Single quotes are stripped from the name ("Switch 'A'" becomes 'Switch A') and the
        // manufacturer data after the company id is reported as hex, 0A0B.
        assertEquals(API + "addScannedDevice('Switch A', '" + MAC + "', '0A0B','true')", lastUrl(activity));
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device(null), record(1222), -50, 0));
        // An unnamed device is reported as ' no name'; company 1222 also gets its data reported.
        assertEquals(API + "addScannedDevice(' no name', '" + MAC + "', '0A0B','true')", lastUrl(activity));
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device("Dimmer"), record(0), -50, 0));
        // Without manufacturer data the data field is empty.
        assertEquals(API + "addScannedDevice('Dimmer', '" + MAC + "', '','true')", lastUrl(activity));
        // a name that would break the JSON the web app builds is not reported
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device("Bad\"Name"), record(0), -50, 0));
        // The last URL still names the previous device, so nothing was loaded for the name with a
        // double quote.
        assertTrue(lastUrl(activity).contains("'Dimmer'"));

        bluetooth.stopScanning();
        // Stopping removes the callback, so a fresh start can be checked below.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        bluetooth.setScanMode(true);
        // After setScanMode(true) the next scan runs in low-latency mode.
        bluetooth.startScanning();
        assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY,
                shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().get(0).scanSettings().getScanMode());
    }

    @Test
    public void pairAndUnpairFromBondStates() {
        BluetoothDevice device = device("Switch");
        // Makes createBond succeed, so pairing waits for the bond broadcast below.
        shadowOf(device).setCreatedBond(true);
        bluetooth.pair(MAC);
        bondChanged(device, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED);
        // Pairing is reported with the device name once the bond goes from bonding to bonded.
        assertEquals(API + "onPairingComplete('true', 'Switch', '" + MAC + "')", lastUrl(activity));

        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        bluetooth.unPair(MAC);
        // Unpairing a bonded device is reported once its bond goes to none.
        bondChanged(device, BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_NONE);
        assertEquals(API + "onUnPairComplete(true, '" + MAC + "')", lastUrl(activity));

        shadowOf(adapter).setBondedDevices(Collections.emptySet());
        // An address that is not bonded is reported as unpaired at once, with no broadcast.
        bluetooth.unPair("00:11:22:33:44:66");
        assertEquals(API + "onUnPairComplete(true, '00:11:22:33:44:66')", lastUrl(activity));
    }

    @Test
    public void gattConnectReadWriteNotifyDisconnect() {
        BluetoothDevice device = device("Switch");
        // Builds the service the bridge looks for: a readable, notifying characteristic with its
        // client configuration descriptor, and a writable one.
        BluetoothGattService service = new BluetoothGattService(GiraBluetoothManager.ServiceUUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic read = new BluetoothGattCharacteristic(GiraBluetoothManager.ReadUUID,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        read.addDescriptor(new BluetoothGattDescriptor(GiraBluetoothManager.ClientCharacteristicConfigUUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(GiraBluetoothManager.WriteUUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(read);
        service.addCharacteristic(write);

        bluetooth.connect(MAC);
        // Runs 300 ms of main-looper time, which the test needs before the device has a GATT.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // The service is offered to discovery, which the bridge runs once connected.
        shadowOf(gatt).addDiscoverableService(service);
        BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_CONNECTED);
        // Connection is reported only after the connected state change.
        assertEquals(API + "onConnected(\"" + MAC + "\")", lastUrl(activity));

        read.setValue(new byte[]{0x12, 0x34});
        bluetooth.readValue(MAC);
        // urls() lists each URL in order: the value read as hex, then the read's completion.
        assertEquals(Arrays.asList(API + "onValueRead(\"" + MAC + "\", \"1234\", true)", API + "onValueReadSent(\"" + MAC + "\", true)"), urls(activity));
        bluetooth.writeValue(MAC, "0A0B");
        // A write echoes its hex value with status 0, then its completion.
        assertEquals(Arrays.asList(API + "onValueWrite(\"" + MAC + "\", \"0A0B\", true, 0)", API + "onValueWriteSent(\"" + MAC + "\", \"0A0B\", true)"), urls(activity));
        read.setValue(new byte[]{0x56});
        callback.onCharacteristicChanged(gatt, read);
        // A notification is reported the same way as a read.
        assertEquals(API + "onValueRead(\"" + MAC + "\", \"56\", true)", lastUrl(activity));

        bluetooth.disconnect(MAC);
        // The disconnect is reported 3000 ms after the call: nothing at 2900 ms, the report after
        // 100 ms more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertFalse(lastUrl(activity).contains("onDisconnected"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(API + "onDisconnected(\"" + MAC + "\", \"app initiated disconnect\")", lastUrl(activity));

        // a failed discovery disconnects with its status
        callback.onServicesDiscovered(gatt, 133);
        assertEquals(API + "onDisconnected(\"" + MAC + "\", \"app initiated disconnect. Reason is invalid GATT state: 133\")", lastUrl(activity));
    }

    @Test
    public void bluetoothAndLocationSettings() {
        assertTrue(bluetooth.isBluetoothEnabled());
        bluetooth.askUserForEnableBt();
        // Asking to enable Bluetooth opens the system's enable request.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());

        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // With the permission granted and both providers off, location service counts as off and
        // the location is reported as 0, 0.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        bluetooth.isLocationServiceOn();
        assertEquals(API + "onLocationServiceOn(false)", lastUrl(activity));
        bluetooth.getLocation();
        assertEquals(API + "onLocationChanged({\"latitude\": \"0\", \"longitude\": \"0\"})", lastUrl(activity));

        // With the network provider on, the service counts as on and the simulated fix is reported
        // as latitude and longitude strings.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        bluetooth.isLocationServiceOn();
        assertEquals(API + "onLocationServiceOn(true)", lastUrl(activity));
        bluetooth.getLocation();
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(50.5);
        location.setLongitude(7.25);
        shadowOf(locations).simulateLocation(location);
        assertEquals(API + "onLocationChanged({\"latitude\": \"50.5\", \"longitude\": \"7.25\"})", lastUrl(activity));
        bluetooth.showLocationSetting();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        TimeZone zone = TimeZone.getDefault();
        // GMT+02:00 gives 2 × 3600000 = 7200000 ms; the default zone is put back afterwards so
        // other tests keep theirs.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        assertEquals(7200000, bluetooth.getTimeZoneUTCOffset());
        TimeZone.setDefault(zone);
    }

    @Test
    public void settingsSharedFromExportFolderOnly() throws Exception {
        // The JSON is written to export/setup.json under the app's external files and offered
        // through a chooser.
        bluetooth.shareBtSettings("{\"a\":1}", "setup.json");
        File export = new File(activity.getExternalFilesDir(null), "export");
        assertEquals("{\"a\":1}", new String(Files.readAllBytes(new File(export, "setup.json").toPath())));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        List<Uri> shared = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The shared file goes out as a content URI of the app's file provider, and reading it
        // returns the written JSON.
        assertEquals("gira.system3000.fileprovider", shared.get(0).getAuthority());
        try (InputStream in = activity.getContentResolver().openInputStream(shared.get(0))) {
            assertEquals("{\"a\":1}", new String(in.readAllBytes()));
        }

        // A name that climbs out of the export folder writes no file there and opens no chooser.
        bluetooth.shareBtSettings("{}", "../outside.json");
        assertFalse(new File(activity.getExternalFilesDir(null), "outside.json").exists());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
