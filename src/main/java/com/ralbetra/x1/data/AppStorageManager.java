/*
 * Manages one file directory under the app's external files dir, named by a subpath at
 * construction, and serves requests from the page in the WebView. It deletes and shares files in
 * that directory, copies raw resources into it, and hands attachment downloads to
 * DCSImageDownload. It also posts JSON to a server and returns the parsed response to a named
 * JavaScript function through the activity's postToApp. Every file path is built from _rootPath,
 * so all operations work in the same directory.
 */
package com.ralbetra.x1.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.ralbetra.x1.BrowserActivity;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

public class AppStorageManager {
    private final BrowserActivity mActivity;
    private static final String LOG_TAG = AppStorageManager.class.getSimpleName();
    /**
     * file: URI of the storage directory; its getPath() is the base for every file name below.
     */
    private URI _rootPath;

    public AppStorageManager(Context applicationContext,String path) {
        // The context must be a BrowserActivity, because it is cast here and later used for
        // postToApp and its webView; this constructor does not create the directory.
        _rootPath = URI.create("file://" + applicationContext.getExternalFilesDir(null).getAbsolutePath() + "/" + path);
        mActivity = (BrowserActivity) applicationContext;
    }

    public void deleteFiles(String[] fileList) {
        deleteFiles(fileList, null);
    }

    /**
     * A file that does not exist is not counted as an error; if the root directory is missing or
     * is not a directory, nothing is deleted and the callback receives an empty array.
     */
    public void deleteFiles(String[] fileList, @Nullable AppStorageDeleteFilesCallback callback){
        //An empty list stands for full success, otherwise it contains names of files which could not be deleted
        ArrayList<String> errors = new ArrayList<String>();
        try {
            File rootDirectory = new File(_rootPath);
            if (rootDirectory != null && rootDirectory.exists()&& rootDirectory.isDirectory()) {

                for(String fileName : fileList){
                    File deleteFileCandidate = new File(_rootPath.getPath() + "/" + fileName);
                    if(deleteFileCandidate != null && deleteFileCandidate.exists()){
                        if(!deleteFileCandidate.delete()){
                            errors.add(fileName);
                        }
                    }
                }
            }
        }
        catch (Exception exc){
            // On any exception the whole input list is reported as failed, including files already
            // deleted before it.
            errors = new ArrayList<String>(Arrays.asList(fileList));
            Log.e(LOG_TAG, "deleteFiles", exc);
        }
        // Without a callback the result is dropped; the one-argument overload relies on this.
        if(callback != null){
            callback.onFinish(errors.toArray(new String[0]));
        }

    }


    /**
     * This function shares Missed call image...
     * @param fileName - Name of the file to be shared
     * @param webView - web view context
     */
    public void shareMissedCallImage(Activity activity, String fileName, WebView webView) {
        // The file is exposed through a FileProvider content URI, so the receiving app reads it
        // through the provider; the authority string must match a provider declared for the app.
        File imageName = new File(_rootPath.getPath() + "/" + fileName);
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("image/*");
        try {
            Uri contentURI =
                    FileProvider.getUriForFile(
                            webView.getContext(),
                            "gira.mobileDcs.fileprovider",
                            imageName);
            sendIntent.putExtra(Intent.EXTRA_STREAM, contentURI);
            // The chooser gets FLAG_ACTIVITY_NEW_TASK; any failure, such as a file outside the
            // provider's configured paths, is only printed.
            activity.startActivity(Intent.createChooser(sendIntent, "Email:").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This function downloads attachments from the Server
     * @param downloadInfos JSON request bodies, one per attachment
     * @param serviceUrl URL the requests are posted to
     */
    public void downloadAttachments(String[] downloadInfos, String serviceUrl) {
        // The directory is created first so that the download thread can write its files into it.
        checkImagesDirectoryExist();
        new DCSImageDownload(mActivity, this._rootPath.getPath()).startImageDownload(downloadInfos, serviceUrl);
    }


    /**
     * Runs the request on the calling thread and reports back through postToApp; the callback name
     * is quoted with JSONObject.quote and used as a property key, e.g. "onDone" gives
     * NativeApi["onDone"](JSON.parse("...")).
     */
    public void sendHttpPostRequest(String data, String url, String callbackFnName) {
        HttpURLConnection connection = null;
        try {
            //Connect
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
            wr.write(data);
            wr.flush();

            //Success - get response
            StringBuilder sb = new StringBuilder();
            BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;
            while ((line = rd.readLine()) != null) {
                sb.append(line);
                // readLine strips line terminators, so each line is followed by '\r' instead;
                // JSON.parse treats it as whitespace between tokens.
                sb.append('\r');
            }
            rd.close();

            mActivity.postToApp(new Runnable() {
                @Override
                public void run() {
                    mActivity.webView.loadUrl(
                            "javascript:"
                                    + "window.Gira.MobileDcs.NativeApi"
                                    + "[" + JSONObject.quote(callbackFnName) + "]"
                                    + "(JSON.parse(" + JSONObject.quote(sb.toString()) + "))"
                    );
                }
            });

        }
        catch(Exception e) {
            //Request failed: the callback gets null
            e.printStackTrace();
            mActivity.postToApp(() -> mActivity.webView.loadUrl(
                    "javascript:window.Gira.MobileDcs.NativeApi[" + JSONObject.quote(callbackFnName) + "](null)"));
        }
        finally {
            //Disconnect
            if(connection != null) {
                // Disconnect runs after both success and failure.
                connection.disconnect();
            }
        }
    }

    public void checkAllImagesExist(String[] fileNames) {
    }

    /**
     * This function will check if Images folder exists
     */
    private void checkImagesDirectoryExist() {
        //Check if directory exist
        File fileObj = new File(this._rootPath.getPath());
        // The directory is created only when the path neither exists nor is a directory; mkdirs
        // also creates any missing parent folders.
        if (!fileObj.exists() && !fileObj.isDirectory()) {
            //Create directory if missing
            new File(this._rootPath.getPath()).mkdirs();
        }
    }

    /**
     * Copies a raw resource into the storage directory
     * @param rawResourceId
     * @param fileName
     */
    public void copy(int rawResourceId, String fileName) throws IOException {
        // Streams a raw resource into <storage dir>/fileName in 1024-byte chunks and overwrites
        // any existing file; the directory must already exist, or FileOutputStream throws.
        InputStream myInput = mActivity.getResources().openRawResource(rawResourceId);
        FileOutputStream myOutput = null;

        byte[] buffer = new byte[1024];
        int length;
        try {
            myOutput = new FileOutputStream(this._rootPath.getPath() + "/" + fileName);
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }
        }
        finally {
            // Both streams are closed even when the copy fails, and the IOException still reaches
            // the caller.
            myInput.close();
            if (myOutput != null) myOutput.close();
        }
    }
}
