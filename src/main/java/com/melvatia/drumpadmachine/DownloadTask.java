/*
 * Downloads a URL to a local file and reports the HTTP status code. A background AsyncTask wraps
 * the static download method, which can also be called directly. With useEtag, the ETag stored in
 * "prefs" under the file path plus "_etag" is sent as If-None-Match, and after a 200 the new ETag
 * is saved. The body is written to the path plus "_new" and then moved over the old file. A failed
 * transfer therefore leaves the previous file in place. The callback receives the status code on
 * the main thread.
 */
package com.melvatia.drumpadmachine;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.zip.GZIPInputStream;

class DownloadTask extends AsyncTask <Void, Void, Void> {
    private URL url;
    private Context context;
    private String localFilePath;
    private DownloadCallback callback;
    private int resultCode;
    private boolean useEtag;

    /**
     * A malformed URL cancels the task here and leaves the other fields unset. doInBackground then
     * skips the download, and AsyncTask does not call onPostExecute for a cancelled task, so the
     * callback is not notified.
     */
    public DownloadTask(Context context, final String url, final String localFilePath, final boolean useEtag, DownloadCallback callback) {
        try {
            this.url = new URL(url);
        } catch (MalformedURLException e) {
            cancel(true);
            return;
        }
        this.context = context;
        this.localFilePath = localFilePath;
        this.callback = callback;
        this.useEtag = useEtag;
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (!isCancelled()) {
            resultCode = download(url, context, useEtag, localFilePath);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Runs on the main thread after doInBackground. A null callback is allowed.
        if (callback != null) {
            callback.onDownloadFinished(resultCode);
        }
    }

    static int download(URL url, Context context, boolean useEtag, String localFilePath) {
        // 500 is returned whenever an exception is thrown before a response code is read.
        int resultCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
        try {
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
            String etagName = null;
            if (useEtag) {
                etagName = localFilePath + "_etag";
                // With no stored tag, an empty If-None-Match value is sent. A tag that is present
                // lets the server answer 304.
                String eTag = prefs.getString(etagName, "");
                urlConnection.setRequestProperty("If-None-Match", eTag);
            }
            // Because Accept-Encoding is set by hand, the platform does not decompress the stream
            // itself, so gzip is handled below.
            urlConnection.setRequestProperty("Accept-Encoding", "gzip");
            urlConnection.setRequestMethod("GET");

            urlConnection.setConnectTimeout(30 * 1000);
            urlConnection.setReadTimeout(60 * 1000);
            // Any status other than 200, for example 304, leaves the local file untouched and is
            // returned as is.
            resultCode = urlConnection.getResponseCode();
            if (resultCode == HttpURLConnection.HTTP_OK) {
                // handle content compression
                String encoding = urlConnection.getContentEncoding();
                InputStream input;
                if (encoding != null && encoding.equals("gzip")) {
                    input =  new GZIPInputStream(urlConnection.getInputStream());
                } else {
                    input = urlConnection.getInputStream();
                }

                // The body is copied in 10 KB chunks.
                byte[] buffer = new byte[1024*10];
                File newFile = new File(localFilePath + "_new");
                FileOutputStream output = new FileOutputStream(newFile);
                int read;
                while((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }

                output.close();
                // The old file is deleted before the rename so the new file can take its name.
                File oldFile = new File(localFilePath);
                if (oldFile.exists()) {
                    oldFile.delete();
                }
                newFile.renameTo(oldFile);

                // The tag is saved only after the file has been replaced, so a failed transfer
                // does not record a tag for content that is not on disk.
                if (useEtag) {
                    String etag = urlConnection.getHeaderField("ETag");
                    if (etag != null) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString(etagName, etag);
                        editor.apply();
                    }
                }
            }

            urlConnection.disconnect();
        } catch (MalformedURLException e) {
            Log.e(context.getPackageName(), "MalformedURLException while downloading " + url);
            Crashlytics.log("MalformedURLException while downloading " + url);
            Crashlytics.logException(e);
        } catch (SocketTimeoutException e) {
            Log.e(context.getPackageName(), "SocketTimeoutException while downloading " + url);
            Crashlytics.log("SocketTimeoutException while downloading " + url);
            Crashlytics.logException(e);
        } catch (ProtocolException e) {
            Log.e(context.getPackageName(), "ProtocolException while downloading " + url);
            Crashlytics.log("ProtocolException while downloading " + url);
            Crashlytics.logException(e);
        } catch (IOException e) {
            Log.e(context.getPackageName(), "IOException while downloading " + url);
            Crashlytics.log("IOException while downloading " + url);
            Crashlytics.logException(e);
        } catch (Exception e) {
            Log.e(context.getPackageName(), "Exception while downloading " + url);
            Crashlytics.log("IOException while downloading " + url);
            Crashlytics.logException(e);
        }
        return resultCode;
    }

    interface DownloadCallback {
        void onDownloadFinished(int resultCode);
    }
}
