/*
 * Fetches a preset zip from the first of several URLs that works, unpacks it into the preset
 * folder, records the version, then reports the outcome on the UI thread. The background step sets
 * resultCode and the UI callbacks read it: done sends a "load-preset" local broadcast, while no
 * network, no space or any other failure shows a popup, and the activity then closes. A
 * "preset_need_to_extract" flag file, created on the UI thread once the download is complete, lets
 * a later run skip the download and only unpack a zip left from before. Progress values 0–100 are
 * percentages, and -1 marks the switch from downloading to unpacking.
 */
package com.melvatia.drumpadmachine;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvatia.clubdrumpadmachine.R;
import com.crashlytics.android.Crashlytics;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Task to download presets from predefined server
 */
public class PresetDownloadTask extends AsyncTask<Void, Float, Void>{
    private final byte stateIdle = 0;
    private final byte stateDone = 1;
    private final byte stateNoNetwork = 2;
    private final byte stateNoSpace = 3;
    /**
     * Stays idle unless a step sets another state; idle at the end means an unknown failure.
     */
    private byte resultCode = stateIdle;
    PresetDownloadTask self;
    private File zipFile;
    private String[] urls;
    private OutputStream zipOutput;
    private InputStream downloadStream;
    private File presetDir;
    private String presetId;
    private String versionName;
    private ProgressBar progressBar;
    private TextView percentText;
    private TextView statusText;
    private Activity activity;
    /**
     * Stored as a float so the per-entry progress division is not truncated.
     */
    private float entryCount;
    private boolean shouldLogOpen;

    public PresetDownloadTask(Activity activity, String[] urls, File writeDir, String presetId, String versionName,
                       ProgressBar progressBar, TextView percentText, TextView statusText,
                       int entryCount, boolean shouldLogOpen) {
        this.urls = urls;
        this.presetDir = writeDir;
        this.versionName = versionName;
        this.activity = activity;
        this.self = this;
        this.presetId = presetId;
        this.progressBar = progressBar;
        this.percentText = percentText;
        this.statusText = statusText;
        this.entryCount = entryCount;
        this.shouldLogOpen = shouldLogOpen;
    }
    @Override
    protected Void doInBackground(Void... voidArgs) {
        Integer entryNumber = 0;
        long fileLength;
        File extractionFlag = new File(presetDir.getAbsolutePath() + "/preset_need_to_extract");
        zipFile = new File(presetDir.getAbsolutePath() + "/preset.zip");
        // The download is skipped only when both a finished zip and its extraction flag are
        // present.
        if (!extractionFlag.exists() || !zipFile.exists()) {
            if(!PresetUtils.isNetworkAvailable(activity)) {//cancel here, no network
                resultCode = stateNoNetwork;
                return null;
            }
            // A flag without its zip is stale, so it is removed before downloading again.
            extractionFlag.delete();
            boolean result = false;
            for(int i = 0; i < urls.length; i++) {
                result = downloadUrl(urls[i], 1);
                if(isCancelled()) return null;
                if(result) break;
            }
            // A failed download returns with resultCode either no-space or idle, which shows the
            // generic download error.
            if(!result) return null;
            //cancel here, download failed
        }

        // Tells the UI thread to switch to unpacking and to create the extraction flag.
        publishProgress(-1f);

        ZipInputStream in;
        boolean extracted = false;
        try {
            FileInputStream fis = new FileInputStream(zipFile);
            in = new ZipInputStream(new BufferedInputStream(fis));
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                if (isCancelled()) {
                    in.closeEntry();
                    in.close();
                    return null;
                }

                final int BUFFER = 1024;
                final byte data[] = new byte[BUFFER];
                String storagePath;
                FileOutputStream bos;
                ByteArrayOutputStream byteos = new ByteArrayOutputStream();
                storagePath = entry.getName();
                fileLength = entry.getSize();
                // An entry larger than the free space stops the whole unpacking with the no-space
                // result.
                if(fileLength > presetDir.getFreeSpace()) {
                    resultCode = stateNoSpace;
                    in.close();
                    return null;
                }
                File outFile = new File(presetDir.getAbsolutePath() + "/" + storagePath);
                // skip entries that would be written outside the preset folder
                if (!outFile.getCanonicalPath().startsWith(presetDir.getCanonicalPath() + File.separator)) {
                    in.closeEntry();
                    continue;
                }
                bos = new FileOutputStream(outFile);
                int count;
                long total = 0;
                // Each chunk goes through byteos into the file, and byteos is reset so only the
                // current chunk is written.
                while ((count = in.read(data)) != -1) {
                    total += count;
                    byteos.write(data, 0, count);
                    bos.write(byteos.toByteArray());

                    byteos.reset();
                    // Overall percent counts finished entries plus the fraction of this one; with
                    // 4 entries, on entry 1 and halfway through, it is (0.5 + 1) / 4 * 100 = 37.5.
                    publishProgress((((float) total / fileLength) + entryNumber) / entryCount * 100);
                }
                bos.close();
                in.closeEntry();
                // Skipped entries are not counted here, so progress only advances for written
                // ones.
                entryNumber++;
            }
            in.close();
            File flag = new File(presetDir.getAbsolutePath() + "/preset_downloaded");
            // Marks a finished unpack with a "preset_downloaded" file.
            flag.createNewFile();
            extracted = true;
        }
        catch (IOException ioe) {
            // Extraction errors fall through to cleanup and leave resultCode idle.
            resultCode = stateIdle; // unknown error during extracting
            Crashlytics.log("Download preset failed");
            Crashlytics.logException(ioe);
        }
        // The zip and flag are removed after both success and failure, so the next attempt
        // downloads again.
        zipFile.delete();
        extractionFlag.delete();
        // The version file is written with versionName whether or not unpacking succeeded.
        File versionFile = new File(presetDir.getAbsolutePath() + "/version");
        if(!versionFile.exists()) {
            try {
                versionFile.createNewFile();
            } catch (IOException ioe) {
                Log.e(activity.getPackageName(), "IOException while creating preset version file");
                Crashlytics.log("IOException while creating preset version file");
                Crashlytics.logException(ioe);
            }
        }
        try{
            BufferedWriter out = new BufferedWriter(new FileWriter(versionFile, false));
            out.write(versionName);
            out.close();
        } catch (IOException e) {
            Log.e(activity.getPackageName(), "IOException while writing preset version file");
            Crashlytics.log("IOException while writing preset version file");
            Crashlytics.logException(e);
        }
        // Only a complete unpack changes the result to done.
        if (extracted) resultCode = stateDone; // unpacked;
        return null; // everything ok->result may be got from resultCode
    }

    //depth - nested call depth, used to limit retries of the same url
    private boolean downloadUrl(String urlStr, int depth) {
        // Returns true only if every byte of the reported length reached the zip file.
        boolean result = false;
        try {
            URL url = new URL(urlStr);
            URLConnection con = url.openConnection();
            if(isCancelled()) return false;
            con.connect();
            if(isCancelled()) return false;
            int lengthOfFile = con.getContentLength();
            // A missing or zero content length counts as failure without any retry.
            if(lengthOfFile > 0) {
                presetDir.mkdirs();
                // Compares the reported download size with the space left in the preset folder
                // before writing anything.
                if(lengthOfFile > presetDir.getFreeSpace()) {
                    resultCode = stateNoSpace;
                    return false;
                }
                if(!isCancelled()) {
                    downloadStream = new BufferedInputStream(con.getInputStream());
                    if(isCancelled()) {
                        downloadStream.close();
                        return false;
                    }
                    zipOutput = new FileOutputStream(zipFile);
                    byte data[] = new byte[1024 * 10];
                    long total = 0;
                    int count = 0;
                    try {
                        while ((count = downloadStream.read(data)) != -1) {
                            total += count;
                            // Percent of the zip downloaded so far, based on the server-reported
                            // length.
                            publishProgress(((float) total / lengthOfFile) * 100);
                            zipOutput.write(data, 0, count);
                            if (isCancelled()) {
                                zipOutput.flush();
                                zipOutput.close();
                                downloadStream.close();
                                return false;
                            }
                        }
                    }catch(IOException ioe){
                        // A read failure mid-stream closes this try's streams and restarts the same
                        // url, up to depth 3.
                        zipOutput.close();
                        // A read failure mid-stream retries the same URL while depth is below 3,
                        // so up to three attempts happen through this path.
                        downloadStream.close();
                        if (depth < 3) result = downloadUrl(urlStr, depth + 1);
                        return result;
                    }
                    zipOutput.flush();
                    zipOutput.close();
                    downloadStream.close();
                    // A short read ends as failure, so the caller moves on to the next URL.
                    result = (total == lengthOfFile);
                }
            }
            else result = false;
        }
        catch (MalformedURLException mue) {
            result = false;
        }
        catch (FileNotFoundException fnfe) {
            result = false;
        }
        catch (IOException e) {
            //retry the same url once
            if(depth == 1) result = downloadUrl(urlStr, 2);
        }
        return result;
    }

    @Override
    protected void onPostExecute(Void voidArg) {
        finishDownload(voidArg);
    }

    @Override
    protected void onCancelled(Void voidArg) {
        cancelCleanup(voidArg);
    }

    @Override
    protected void onProgressUpdate(Float... progress){
        updateProgress(progress);
    }

    protected void updateProgress(Float... progress) {
        // -1 is the unpacking signal from doInBackground; any other value is a percent.
        if(progress[0] == -1) {//start unpacking
            statusText.setText(R.string.extracting_preset);
            progressBar.setProgress(0);
            percentText.setText("0%");
            try {
                File extractionFlag = new File(presetDir.getAbsolutePath() + "/preset_need_to_extract");
                // Created on the UI thread after the zip is complete, marking it ready to unpack
                // if the task is stopped.
                extractionFlag.createNewFile();
            }catch(IOException e){
                e.printStackTrace();
            }
        }else {
            // The bar gets the percent times ten and the text the rounded percent, so 37.5 becomes
            // 375 and "38%".
            progressBar.setProgress(Math.round(progress[0] * 10));
            percentText.setText(Integer.toString(Math.round(progress[0])) + "%");
        }
    }

    protected void finishDownload(Void voidArg) {
        // Does nothing, not even finishing the activity, without a preset id and an activity.
        if(presetId != null && activity != null) {
            switch(resultCode) {
                case stateNoNetwork:
                    PresetUtils.showActivityPopup(activity, R.string.warning, R.string.check_connection, -1, R.string.ok, -1, false, -1);
                    break;
                case stateNoSpace:
                    PresetUtils.showActivityPopup(activity, R.string.warning, R.string.not_enough_space, -1, R.string.ok, -1, false, -1);
                    break;
                case stateDone:
                    Intent intent = new Intent("load-preset");
                    intent.putExtra("presetId", presetId);
                    intent.putExtra("logOpen", shouldLogOpen);
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                    break;
                default:
                    PresetUtils.showActivityPopup(activity, R.string.warning, R.string.problem_during_download, -1, R.string.ok, -1, false, -1);
                    break;
            }
            activity.finish();
        }
    }

    protected void cancelCleanup(Void voidArg) {
        File extractionFlag = new File(presetDir.getAbsolutePath() + "/preset_need_to_extract");
        // A zip is kept when the extraction flag exists, so a complete download can be unpacked
        // later; otherwise the partial zip is deleted.
        if(!extractionFlag.exists() && zipFile != null) zipFile.delete();
        if(zipOutput != null) {
            try {
                zipOutput.flush();
                zipOutput.close();
            } catch (IOException ioe) {
            }
        }
        if(activity != null) {
            activity.finish();
        }
    }

}
