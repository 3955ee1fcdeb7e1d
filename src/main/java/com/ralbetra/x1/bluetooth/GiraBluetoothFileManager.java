package com.ralbetra.x1.bluetooth;

import com.ralbetra.x1.ApplicationLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * Lists the firmware files downloaded under the external files folder GiraFirmwares/, one folder
 * per hardware type.
 */
class GiraBluetoothFileManager {

    /**
     * Example: {"typeA":["boot.zip","app.zip"]}, or {} where nothing was downloaded.
     */
    String getFiles() {
        JSONObject files = new JSONObject();
        File[] typeFolders = new File(ApplicationLoader.applicationContext.getExternalFilesDir(null), "GiraFirmwares").listFiles();
        if (typeFolders != null) {
            for (File typeFolder : typeFolders) {
                String[] names = typeFolder.list();
                if (names != null) {
                    try {
                        files.put(typeFolder.getName(), new JSONArray(names));
                    } catch (JSONException ignored) {
                    }
                }
            }
        }
        return files.toString();
    }
}
