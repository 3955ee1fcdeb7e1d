/*
 * Downloads call images on a background thread. Each JSON string is posted to the service URL, and
 * the response body is saved as a JPEG named after the JSON's "id". The ids of the saved images
 * are then sent in one call to onDcsAttachementWasDownloaded on the page, queued through the
 * activity's postToApp. Nothing is reported if no image was saved.
 */
package com.ralbetra.x1.data;

import android.content.Context;

import com.ralbetra.x1.BrowserActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;

public class DCSImageDownload {
    BrowserActivity mainActivity;
    String imagesPath;

    /**
     * The context must be a BrowserActivity; path is the directory the images are written to.
     */
    public DCSImageDownload(Context context, String path) {
        mainActivity = (BrowserActivity) context;
        imagesPath = path;
    }
    public void startImageDownload(String[] data, String serviceEndpoint) {
        // Each call creates a new thread, so concurrent calls download in parallel.
        Thread imageThread = new Thread(new DownloadImages(data, serviceEndpoint, imagesPath));
        imageThread.start();
    }
    private class DownloadImages implements Runnable {
        private String[] missedCallsPostData;
        private String serviceUrl;
        private String rootPath;

        DownloadImages(String[] postdata, String url, String path) {
            missedCallsPostData = postdata;
            rootPath = path;
            serviceUrl = url;
        }

        public void run() {
            // Background priority keeps the download from competing with the UI thread.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            ArrayList<String> callDataDownloadedStatus = new ArrayList<String>();
            HttpURLConnection connection = null;

            // Each entry is its own request; a failure in one is printed and the loop moves on to
            // the next.
            for (String jsonString : missedCallsPostData) {
                try {

                    JSONObject jsonObject = new JSONObject(jsonString);
                    // E.g. id 17 gives <rootPath>/dcs-missed-call-17.jpg; an existing file with
                    // that name is overwritten.
                    String missedImageLocalPath = rootPath + "/" + "dcs-missed-call-" + jsonObject.get("id") + ".jpg";
                    //Connect
                    connection = (HttpURLConnection) new URL(serviceUrl).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
                    wr.write(jsonString);
                    wr.flush();

                    //Success - get response
                    InputStream in = connection.getInputStream();
                    boolean callDataDownloaded = storeImageFile(in, missedImageLocalPath);

                    // Only ids whose file was fully written are reported.
                    if (callDataDownloaded)
                        callDataDownloadedStatus.add(jsonObject.get("id").toString());

                } catch (Exception e) {
                    //Request failed
                    e.printStackTrace();
                } finally {
                    //Disconnect
                    if (connection != null) {
                        // connection holds the current request's connection and is disconnected at
                        // the end of each iteration.
                        connection.disconnect();
                    }
                }
            }

            if (callDataDownloadedStatus.size() > 0) {
                //Handle the callback only if a download occurred
                mainActivity.postToApp(new Runnable() {
                    @Override
                    public void run() {
                        // E.g. saved ids 17 and 18 become ['17','18'], so the page receives
                        // onDcsAttachementWasDownloaded(['17','18']).
                        String ids = prepareStringArray(callDataDownloadedStatus.toArray(new String[callDataDownloadedStatus.size()]));
                        mainActivity.webView.loadUrl(
                                "javascript:"
                                        + "window.Gira.MobileDcs.NativeApi"
                                        + ".onDcsAttachementWasDownloaded"
                                        + "(" + ids + ")"
                        );
                    }
                });
            }
        }

        /**
         * Copies the response stream into the file and returns true only when the whole stream was
         * written; the input stream is closed in every case.
         */
        private boolean storeImageFile(final InputStream in, final String fileName) {
            boolean saved = false;
            try {

                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(fileName);
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                    out.flush();
                    out.close();
                    saved = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    // no partial image is left behind
                    try {
                        if (out != null) out.close();
                    } catch (IOException ignored) {
                    }
                    // This also runs when opening the file failed, in which case delete finds
                    // nothing to remove.
                    new File(fileName).delete();
                }

            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return saved;
        }


        /**
         * Helper to create a comma seperated string from string array
         *
         * @param strings
         * @return e.g. ['1','2','3']
         */
        private String prepareStringArray(String[] strings) {
            // An empty array gives "[]".
            StringBuilder string = new StringBuilder();

            for (String val : strings) {
                if (string.length() > 0)
                    string.append(",");
                string.append("'" + val + "'");
            }
            return "[" + string.toString() + "]";
        }
    }

}
