/*
 * Callback that receives the names of files a deletion could not remove.
 */
package com.ralbetra.x1.data;

public interface AppStorageDeleteFilesCallback {
    void onFinish(String[] error);
}
