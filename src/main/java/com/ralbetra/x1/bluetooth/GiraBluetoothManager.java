/*
 * Bridges the WebView page to Android's Bluetooth LE scanning, bonding and location services. The
 * page calls the @JavascriptInterface methods, and results come back later as javascript: URLs
 * that call functions on the page's NativeApi object, queued through mainActivity.postToApp. Scan
 * hits arrive through scanCallback, and bond changes arrive through a receiver registered in the
 * constructor. Write, read, connect and disconnect calls go to per-device objects kept in a map
 * keyed by address. destroy must be called to unregister the receiver, stop scanning and location
 * updates, and close those devices.
 */
package com.ralbetra.x1.bluetooth;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.ralbetra.x1.BrowserActivity;
import com.ralbetra.x1.BytesUtil;
import com.ralbetra.x1.MainWebView;
import com.ralbetra.x1.network.LocationSingleUpdate;
import com.ralbetra.x1.network.NetworkUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class GiraBluetoothManager {

    public final static UUID ReadUUID = UUID.fromString("9769C769-F77A-43AE-8C35-09F0C5245308");
    public final static UUID WriteUUID = UUID.fromString("97696341-F77A-43AE-8C35-09F0C5245308");
    public final static UUID ServiceUUID = UUID.fromString("9769F147-F77A-43AE-8C35-09F0C5245308");
    /**
     * Standard Bluetooth descriptor UUID for client characteristic configuration.
     */
    public final static UUID ClientCharacteristicConfigUUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private final String LOG_TAG = "GiraBluetoothManager";
    private final BrowserActivity mainActivity;
    /**
     * Keyed by the address string the page passes in. Entries are created lazily by getDevice and
     * removed when the receiver sees a bond dropped. A concurrent map is used because bridge calls
     * run on a WebView background thread while the receiver runs on the main thread.
     */
    private final ConcurrentHashMap<String, GiraBluetoothDevice> devices;
    private final MainWebView webView;
    private final GiraBluetoothFileManager fileManager;
    /**
     * Set only when startScanning obtains a scanner, and cleared by stopScanning. connect and
     * disconnect read it to stop a running scan first.
     */
    private Boolean scanningStarted = false;

    /**
     * Created on the first getLocation call and reused after that. It is kept so the timeout and
     * destroy can remove its updates.
     */
    private LocationSingleUpdate location;
    private final Handler locationHandler = new Handler();
    /**
     * Set by setScanMode and read only when a scan starts, so a change takes effect at the next
     * startScanning.
     */
    private Boolean useLowLatencyScanning = false;
    private File pathToExportSettingsFolder;

    // Gives up on the location request after the timeout
    private final Runnable locationTimeoutRunnable = new Runnable() {
        // Runs on the thread that built the manager, because Handler() binds to the current
        // thread's Looper.
        public void run() {
            try {
                // Clears any other queued copy of this runnable.
                locationHandler.removeCallbacks(this);
                Log.e(LOG_TAG, "run Handler ");
                // Only unregisters the listener; no result is posted to the page when the timeout
                // fires.
                cancelOnGetLocationCallback();
            } catch (Exception e) {
                Log.e(LOG_TAG, "locationTimeoutRunnable", e);
            }
        }
    };

    /**
     * Does nothing before the first getLocation call has created the listener.
     */
    private void cancelOnGetLocationCallback() {
        if (location != null) {
            final LocationManager manager = (LocationManager) mainActivity.getSystemService(Context.LOCATION_SERVICE);
            manager.removeUpdates(location);
        }
    }

    /**
     * Only two bond transitions are handled: BONDING to BONDED reports a finished pairing, and
     * BONDED to NONE reports an unpair and drops the device object. Any other transition, such as
     * BONDING to NONE after a failed pair, is ignored.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // BluetoothDevice.ERROR is the default, so a missing extra never matches a real state.
            final int prevBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
            final int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);

            if ( BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action) ) {
                if ( bondState == BluetoothDevice.BOND_BONDED && prevBondState == BluetoothDevice.BOND_BONDING ) {
                    final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    pairingComplete(device, true);
                } else if ( bondState == BluetoothDevice.BOND_NONE && prevBondState == BluetoothDevice.BOND_BONDED) {
                    final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    final String mac = device.getAddress();

                    // An address that does not match MAC_PATTERN is dropped before it can reach
                    // the JavaScript string.
                    if ( !validateMac(mac) )
                        return;

                    sendUnpairCompleted(mac);
                    GiraBluetoothDevice giraBluetoothDevice = devices.get(mac);

                    // The entry may be absent if the page never used this device. close runs
                    // before removal so the open connection is released.
                    if ( giraBluetoothDevice != null ){
                        giraBluetoothDevice.close();
                        devices.remove(mac);
                    }
                }
            }
        }
    };

    /**
     * Always reports success for the given address. It is used by the receiver and by unPair when
     * no bond exists.
     */
    private void sendUnpairCompleted (final String mac) {
        mainActivity.postToApp(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:window.Gira.Bluetooth.NativeApi.onUnPairComplete(" + "true" + ", '" + mac + "')");
            }
        });
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ScanRecord scanRecord = result.getScanRecord();
            // Looks up manufacturer data under one manufacturer ID and falls back to the other.
            // manData stays null if neither is present.
            byte[] manData = scanRecord.getManufacturerSpecificData(1412);

            if ( manData == null )
                manData = scanRecord.getManufacturerSpecificData(1222);

            BluetoothDevice device = result.getDevice();
            String deviceName = device.getName();
            // A missing name becomes " no name", with a leading space. Single quotes are stripped
            // because each parameter is wrapped in single quotes.
            if ( deviceName == null ) deviceName = " no name";
            deviceName = deviceName.replace("'", "");
            String mac = device.getAddress();

            // Results with a malformed address, or a name that breaks a JSON string, are dropped
            // without a message. For example, a name ending in a lone backslash, "a\", escapes the
            // closing quote, fails parsing and is skipped.
            if ( validateMac(mac) && isSafe(deviceName)) {
                // The flag is "true" only when the advertise flags equal 5 exactly. Any other
                // value gives "false", including the -1 returned when flags are absent.
                final String flag = result.getScanRecord().getAdvertiseFlags() == 5 ? "true" : "false";
                // Four quoted arguments: name, address, the hex form of the manufacturer data, and
                // the flag.
                final String params = "'" + deviceName +
                        "', '" + mac +
                        "', '" + BytesUtil.bytesToHex(manData) +
                        "','" + flag + "'";
                mainActivity.postToApp(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:window.Gira.Bluetooth.NativeApi.addScannedDevice(" + params + ")");
                    }
                });

                Log.d(LOG_TAG, "scanned device " + params);
            }
        }
    };

    /**
     * The activity must be a BrowserActivity, or the cast throws ClassCastException. The receiver
     * stays registered with it until destroy.
     */
    public GiraBluetoothManager(MainWebView webView, Activity activity) {
        this.webView = webView;
        this.mainActivity = (BrowserActivity) activity;
        devices = new ConcurrentHashMap<>();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        activity.registerReceiver(broadcastReceiver, filter);
        fileManager = new GiraBluetoothFileManager();
    }

    /**
     * Six two-digit hex groups joined by ':' or '-', and each separator is matched on its own.
     * "AA:BB:CC:DD:EE:FF" and "aa-bb:cc-dd:ee-ff" match; "AABBCCDDEEFF" does not.
     */
    static private final String MAC_PATTERN = "^([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})$";

    /**
     * A success is reported only when the name passes the JSON check and the address matches
     * MAC_PATTERN. A failure report skips both checks, and a null name is sent as the text "null".
     */
    private void pairingComplete (final BluetoothDevice device, final boolean pairingSuccessful) {

        if ( pairingSuccessful && (!validateName(device.getName()) || !validateMac(device.getAddress())) )
            return;

        // Quotes and backslashes would break out of the JavaScript string literal
        final String deviceName = String.valueOf(device.getName()).replace("'", "").replace("\\", "");

        mainActivity.postToApp(new Runnable() {
            @Override
            public void run() {
                // pairingSuccessful is sent as the quoted string 'true' or 'false'.
                // onUnPairComplete, by contrast, receives a bare boolean.
                webView.loadUrl("javascript:window.Gira.Bluetooth.NativeApi.onPairingComplete" +
                        "('" + pairingSuccessful + "', '" + deviceName + "', '" + device.getAddress() + "')");
            }
        });
    }

    private Boolean validateMac(String mac) {
        // The pattern is compiled again on every call.
        Pattern pattern = Pattern.compile(MAC_PATTERN);
        return pattern.matcher(mac).matches();
    }

    /**
     * Places the name inside a JSON string literal and parses the result. An unescaped double
     * quote or a broken escape fails. For example, a"b yields {"foo":"a"b"}, which throws, so the
     * method returns false.
     */
    public Boolean isSafe(String deviceName) {
        deviceName = "{\"foo\":\"" + deviceName + "\"}";
        try {
            new JSONObject(deviceName);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    private Boolean validateName(String deviceName) {
        return isSafe(deviceName);
    }

    /**
     * Linear scan of the bonded set using exact, case-sensitive string comparison of addresses.
     */
    private boolean isBonded (String address, BluetoothAdapter adapter) {
        Set<BluetoothDevice> devices = adapter.getBondedDevices();
        for (BluetoothDevice d : devices)
            if (d.getAddress().equals(address))
                return true;
        return false;
    }

    /**
     * Returns null both when there is no adapter and when Bluetooth is switched off, so callers
     * treat both cases as "do nothing".
     */
    public static BluetoothAdapter tryGetAdapter(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return null;
        }
        return adapter;
    }

    private BluetoothLeScanner getScanner() {
        BluetoothAdapter adapter = tryGetAdapter(this.webView.getContext());

        if (adapter == null) {
            return null;
        } else {
            return adapter.getBluetoothLeScanner();
        }
    }

    /**
     * Creates an entry for any string on first use; the address is not validated here.
     */
    private GiraBluetoothDevice getDevice(String address) {
        if (!devices.containsKey(address)) {
            devices.put(address, new GiraBluetoothDevice(address, webView));
        }

        return devices.get(address);
    }

    /**
     * True when either the GPS or the network provider is enabled. A provider query that throws is
     * logged and counted as disabled, and a null manager gives false.
     */
    private boolean checkIfLocationServiceOn() {
        LocationManager lm = (LocationManager)this.mainActivity.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        if (lm != null) {
            try {
                gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception ex) {
                Log.e(LOG_TAG, ex.getMessage(), ex);
            }

            try {
                network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception ex) {
                Log.e(LOG_TAG, ex.getMessage(), ex);
            }
        }

        return gps_enabled || network_enabled;
    }

    @JavascriptInterface
    public void startScanning() {
        BluetoothLeScanner scanner = this.getScanner();
        if (scanner != null) {
            scanningStarted = true;
            if (useLowLatencyScanning) {
                scanner.startScan(
                        new ArrayList<>(),
                        new ScanSettings.Builder()
                                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                                .build(),
                        scanCallback);
            } else {
                scanner.startScan(scanCallback);
            }
        }
    }

    @JavascriptInterface
    public void stopScanning() {
        BluetoothLeScanner scanner = this.getScanner();
        // The flag is cleared even when no scanner is obtained, so connect and disconnect won't
        // try to stop the scan again.
        scanningStarted = false;
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
    }

    @JavascriptInterface
    public void setScanMode (boolean ClubApp2ModeOn) {
        // true selects SCAN_MODE_LOW_LATENCY for later scans.
        useLowLatencyScanning = ClubApp2ModeOn;
    }

    @JavascriptInterface
    public void askUserForEnableBt() {
        NetworkUtil.askUserForEnableBt(mainActivity);
    }

    @JavascriptInterface
    public void pair(String address) {
        final BluetoothAdapter adapter = tryGetAdapter(this.webView.getContext());

        if (adapter != null) {
            final BluetoothDevice selectedDevice = adapter.getRemoteDevice(address);
            try {
                Log.e(LOG_TAG, "IsBonded:" + false);
                boolean isCreate = selectedDevice.createBond();
                if (!isCreate) {
                    if ( selectedDevice.getBondState() == BluetoothDevice.BOND_BONDED )
                        pairingComplete(selectedDevice, true);
                    else
                        pairingComplete(selectedDevice, false);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @JavascriptInterface
    public void unPair(String address) {
        final BluetoothAdapter adapter = tryGetAdapter(this.webView.getContext());
        if (adapter != null) {
            if ( !isBonded(address, adapter) ) {
                sendUnpairCompleted(address);
            } else {
                final BluetoothDevice selectedDevice = adapter.getRemoteDevice(address);
                try {
                    Method method = selectedDevice.getClass()
                            .getMethod("removeBond");
                    try {
                        method.invoke(selectedDevice);
                    } catch (Exception e) {
                        Log.e(LOG_TAG, e.getMessage(), e);
                    }
                } catch (NoSuchMethodException e) {
                    Log.e(LOG_TAG, e.getMessage(), e);
                }
            }
        }
    }

    @JavascriptInterface
    public void writeValue(String address, String base64) {
        // The device object is created if needed, and the base64 text is passed on unchanged.
        this.getDevice(address).sendWriteRequest(base64);
    }

    @JavascriptInterface
    public void readValue(String address) {
        this.getDevice(address).sendReadRequest();
    }

    @JavascriptInterface
    public void connect (String address) {
        // A running scan is stopped before the device call.
        if ( scanningStarted )
            stopScanning();
        getDevice(address).connect();
    }

    @JavascriptInterface
    public void disconnect (String address) {
        if ( scanningStarted )
            stopScanning();
        getDevice(address).disconnect();
    }

    public void destroy () {
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so
        // destroy may run only once. The device map is not cleared.
        mainActivity.unregisterReceiver(broadcastReceiver);
        stopScanning();
        locationHandler.removeCallbacks(locationTimeoutRunnable);
        cancelOnGetLocationCallback();
        for (GiraBluetoothDevice device:
                devices.values()) {
            device.close();
        }
    }

    @JavascriptInterface
    public boolean isBluetoothEnabled() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Checks STATE_ON directly instead of using tryGetAdapter.
        return bluetoothAdapter != null && bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON;
    }

    @JavascriptInterface
    public void isLocationServiceOn () {
        mainActivity.postToApp(new Runnable() {
            @Override
            public void run() {
             try {
                 webView.loadUrl("javascript:window.Gira.Bluetooth.NativeApi.onLocationServiceOn(" + checkIfLocationServiceOn() + ")");
             } catch (Exception e) {
                 Log.e(LOG_TAG, "isLocationServiceOn", e);
             }
            }
        });
    }

    @JavascriptInterface
    public void showLocationSetting () {
        final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        mainActivity.startActivity(intent);
    }

    /**
     * Uses the URL's last path segment as the temp-file prefix in the cache directory. Returns
     * null when createTempFile throws IOException.
     */
    private File getTempFile(Context context, String url) {
        File file = null;
        try {
            String fileName = Uri.parse(url).getLastPathSegment();
            file = File.createTempFile(fileName, null, context.getCacheDir());
        }
        catch (IOException e) {
        }
        return file;
    }

    private void sendLocation (final String json) {
        mainActivity.postToApp(new Runnable() {
            @Override
            public void run() {
                try {
                    // json is inserted as an object literal argument, not as a string.
                    webView.loadUrl("javascript:window.Gira.Bluetooth.NativeApi.onLocationChanged(" + json + ")");
                } catch (Exception e) {
                    Log.e(LOG_TAG, "sendLocation", e);
                }
            }
        });
    }

    @JavascriptInterface
    public void getLocation () {
        try {
            int permissionCheck = ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.ACCESS_COARSE_LOCATION);
            if (PackageManager.PERMISSION_DENIED != permissionCheck) {
                // Removing the timeout before postDelayed keeps only one timeout queued across
                // repeated calls.
                locationHandler.removeCallbacks(locationTimeoutRunnable);
                Log.e(LOG_TAG,"getLocation1 ");
                if (location == null)
                    location = new LocationSingleUpdate(mainActivity);

                // postDelayed takes milliseconds, so the timeout is ten seconds.
                locationHandler.postDelayed(locationTimeoutRunnable, 10000);

                location.start(new LocationSingleUpdate.LocationReceivedListener() {
                    @Override
                    public void onLocationReceived(double latitude, double longitude) {
                        Log.e(LOG_TAG,"onLocationReceived ");
                        // Cancels the timeout so it won't unregister the listener after a result
                        // has arrived.
                        locationHandler.removeCallbacks(locationTimeoutRunnable);
                        String json = "{\"latitude\": \"" + Double.toString(latitude) + "\", \"longitude\": \"" + Double.toString(longitude) + "\"}";
                        sendLocation(json);
                    }

                    @Override
                    public void onError() {
                        Log.e(LOG_TAG,"onError ");
                        locationHandler.removeCallbacks(locationTimeoutRunnable);
                        String json = "{\"latitude\": \"0\", \"longitude\": \"0\"}";
                        sendLocation(json);
                    }
                });
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "getLocation", e);
            String json = "{\"latitude\": \"0\", \"longitude\": \"0\"}";
            sendLocation(json);
        }
    }

    @JavascriptInterface
    public int getTimeZoneUTCOffset () {
        // Offset in milliseconds at the current instant, including daylight saving, e.g. 7200000
        // for UTC+2. Zones west of UTC give negative values.
        return TimeZone.getDefault().getOffset(new Date().getTime());
    }

    @JavascriptInterface
    public void shareBtSettings (String btSettingsAsJson, String fileName) {
        if (!createBtSettingsFile(btSettingsAsJson, fileName)) {
            return;
        }
        File exportDir = new File(webView.getContext().getExternalFilesDir(null) + "/export/");
        File system3000BTFile = new File(exportDir, fileName);
        // Repeats the containment check that createBtSettingsFile already passed.
        if (!isInsideFolder(exportDir, system3000BTFile)) {
            Log.e(LOG_TAG, "shareBtSettings: invalid file name");
            return;
        }
        Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Export system 3000 settings");
        sendIntent.setType("text/plain");
        try {
            Uri phoneUri = FileProvider.getUriForFile(webView.getContext(), "gira.system3000.fileprovider", system3000BTFile);
            ArrayList<Uri> uris = new ArrayList<>();
            uris.add(phoneUri);
            sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

            try {
                // FLAG_ACTIVITY_NEW_TASK lets the chooser start from a context that may not be an
                // Activity.
                webView.getContext().startActivity(Intent.createChooser(sendIntent, "Email:").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(webView.getContext(), "Sorry No email Application was found", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Overwrites any existing file. Returns false for a name that leaves the export folder or for
     * a write error. For example, "a.json" is accepted, while "../a.json" resolves into the parent
     * folder and is rejected before anything is written. getBytes uses the platform default
     * charset, which is UTF-8 on Android.
     */
    private boolean createBtSettingsFile(String btSettingsAsJson, String btSetupFileName) {
        File dir = new File(webView.getContext().getExternalFilesDir(null) + "/export");
        createPathIfNotExists(dir);
        File file = new File(dir, btSetupFileName);
        if (!isInsideFolder(dir, file)) {
            Log.e(LOG_TAG, "createBtSettingsFile: invalid file name");
            return false;
        }
        FileOutputStream f = null;
        try {
            f = new FileOutputStream(file);
            f.write(btSettingsAsJson.getBytes());
        } catch (Exception exc) {
            exc.printStackTrace();
            return false;
        } finally {
            try {
                if (f != null) {
                    f.close();
                }
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }
        return true;
    }

    private void createPathIfNotExists(File dir) {
        if (!dir.isDirectory()) {
            // mkdir creates only the last folder and its result is ignored, so a failure shows up
            // when FileOutputStream opens the file.
            dir.mkdir();
        }
    }

    /**
     * Canonical paths resolve ".." and symlinks. The appended separator means neither the folder
     * itself nor a sibling counts as inside: with dir /x/export, /x/export2/a does not start with
     * "/x/export/", so it gives false.
     */
    private boolean isInsideFolder(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }
}
