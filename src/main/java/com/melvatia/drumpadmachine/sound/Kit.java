/*
 * Holds one drum kit's per-pad settings as parallel arrays indexed by pad, tied either to numeric
 * sample ids or to file paths, along with a tempo and a modified flag. The constructors copy the
 * caller's arrays and then build a choke index that maps each positive choke group to the pad
 * indices in it. setChokeGroup keeps that index in step with chokeGroups, and getPadsInChoke reads
 * it. toJson writes the kit out as a JSON object keyed by one-based pad number.
 */
package com.melvatia.drumpadmachine.sound;

import android.util.SparseArray;

import com.melvatia.drumpadmachine.PresetUtils;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class Kit {

    private String name;
    private String id;
    /**
     * Only the id-based constructor fills this; the other constructors leave it null, so
     * getSampleId is usable only when isIdBased is true.
     */
    private int[] sampleIds;
    /**
     * Null in the id-based constructor; entries left null or empty get no filename key in toJson.
     */
    private String[] fileNames;
    /**
     * Its length defines size() and the loop bound of rebuildChokeIndex, so the other per-pad
     * arrays need at least as many entries.
     */
    private byte[] colors;
    private boolean[] stopOnRelease;
    private boolean[] looped;
    /**
     * Zero means no group, and rebuildChokeIndex indexes only positive values.
     */
    private int[] chokeGroups;
    private int[] volumes;
    private int tempo = 120;
    private boolean idBased = true;
    /**
     * The file-name constructor that takes full settings leaves this at true; the other two
     * constructors set it to false.
     */
    private boolean modified = true;
    /**
     * Maps a choke group to the pad indices in it, in the order they joined; a group that never
     * had a pad has no entry.
     */
    private SparseArray<ArrayList<Integer>> chokeIndex;


    /**
     * Starts an empty file-based kit of numOfFiles pads: no file names, colour id 0, all flags
     * off, no choke groups and volume 125 on each pad. Because every choke group is 0, the choke
     * index comes out empty.
     */
    public Kit(String name, String id, int numOfFiles) {
        this.name = name;
        this.id = id;
        this.fileNames= new String[numOfFiles];
        this.colors = new byte[numOfFiles];
        this.stopOnRelease = new boolean[numOfFiles];
        this.looped = new boolean[numOfFiles];
        this.chokeGroups = new int[numOfFiles];
        this.volumes = new int[numOfFiles];
        Arrays.fill(volumes, 125);
        this.idBased = false;
        this.modified = false;
        rebuildChokeIndex(numOfFiles);
    }

    /**
     * Every array is copied, so later changes by the caller don't reach the kit; modified is
     * cleared only after initFields has run.
     */
    public Kit(String name,
               String id,
               int[] sampleIds,
               byte[] colors,
               boolean[] stopOnRelease,
               boolean[] looped,
               int[] chokeGroups,
               int[] volumes,
               int tempo) {
        this.sampleIds = new int[sampleIds.length];
        System.arraycopy(sampleIds, 0, this.sampleIds, 0, sampleIds.length);
        this.idBased = true;
        initFields(name, id, colors, stopOnRelease, looped, chokeGroups, volumes, tempo);
        this.modified = false;
    }

    /**
     * File-based variant of the constructor above; unlike it, this one leaves modified at its
     * initial true.
     */
    public Kit(String name,
               String id,
               String[] fileNames,
               byte[] colors,
               boolean[] stopOnRelease,
               boolean[] looped,
               int[] chokeGroups,
               int[] volumes,
               int tempo) {
        this.fileNames = new String[fileNames.length];
        System.arraycopy(fileNames, 0, this.fileNames, 0, fileNames.length);
        this.idBased = false;
        initFields(name, id, colors, stopOnRelease, looped, chokeGroups, volumes, tempo);
    }

    /**
     * Copies each settings array into a fresh one of the same length and sets name, id and tempo.
     */
    private void initFields(String name,
                            String id,
                            byte[] colors,
                            boolean[] stopOnRelease,
                            boolean[] looped,
                            int[] chokeGroups,
                            int[] volumes,
                            int tempo) {
        this.name = name;
        this.id = id;
        this.colors = new byte[colors.length];
        System.arraycopy(colors, 0, this.colors, 0, colors.length);
        this.stopOnRelease = new boolean[stopOnRelease.length];
        System.arraycopy(stopOnRelease, 0, this.stopOnRelease, 0, stopOnRelease.length);
        this.looped = new boolean[looped.length];
        System.arraycopy(looped, 0, this.looped, 0, looped.length);
        this.chokeGroups = new int[chokeGroups.length];
        System.arraycopy(chokeGroups, 0, this.chokeGroups, 0, chokeGroups.length);
        this.volumes = new int[volumes.length];
        System.arraycopy(volumes, 0, this.volumes, 0, volumes.length);
        this.tempo = tempo;
        // Must follow the chokeGroups copy, because the index is read from this.chokeGroups.
        // Passing colors.length assumes chokeGroups is at least that long, or the loop throws
        // ArrayIndexOutOfBoundsException.
        rebuildChokeIndex(colors.length);
    }

    /**
     * Rebuilds from scratch and drops any earlier index. Example: groups {0,2,2,1} give 2 -> [1,2]
     * and 1 -> [3], and pad 0 is not listed.
     */
    private void rebuildChokeIndex(int numOfFiles) {
        chokeIndex = new SparseArray<>(0);
        ArrayList<Integer> list;
        for (int i = 0; i < numOfFiles; i++) {
            if (this.chokeGroups[i] > 0) {
                list = chokeIndex.get(this.chokeGroups[i]);
                if (list == null) {
                    list = new ArrayList<>(2);
                    chokeIndex.put(this.chokeGroups[i], list);
                }
                list.add(i);
            }
        }
    }

    void setTempo(int tempo) {
        this.tempo = tempo;
    }

    int getTempo() {
        return tempo;
    }

    /**
     * The pad count is taken from colors, which every constructor sets.
     */
    int size() {
        return colors.length;
    }

    void setModified(boolean state) {
        modified = state;
    }

    boolean isModified() {
        return modified;
    }

    boolean isIdBased() {
        return idBased;
    }

    int getSampleId(int index) {
        return sampleIds[index];
    }

    String getFileName(int index) {
        return fileNames[index];
    }

    public void setFileName(int index, String fileName) {
        this.fileNames[index] = fileName;
    }

    public String getId() {
        return id;
    }

    public byte getColor(int index) {
        return colors[index];
    }

    public void setColor(int index, byte color) {
        colors[index] = color;
    }

    boolean isStopOnRelease(int index) {
        return stopOnRelease[index];
    }

    public void setStopOnRelease(int index, boolean state) {
        stopOnRelease[index] = state;
    }

    boolean isLooped(int index) {
        return looped[index];
    }

    public void setLooped(int index, boolean state) {
        looped[index] = state;
    }

    int getChokeGroup(int index) {
        return chokeGroups[index];
    }

    /**
     * Moves one pad between groups in chokeIndex. Setting the same group again removes the pad and
     * re-adds it at the end, so its order changes: with pads [1,2] in group 2, setChokeGroup(1, 2)
     * gives [2,1].
     */
    public void setChokeGroup(int index, int group) {
        int oldGroup = chokeGroups[index];
        chokeGroups[index] = group;

        // the pad leaves the list of its previous group, then joins the new one
        ArrayList<Integer> list = chokeIndex.get(oldGroup);
        if (list != null) {
            // The pad index is turned into its position first because remove(int) removes by
            // position, not by value.
            int position = list.indexOf(index);
            if (position != -1) {
                list.remove(position);
            }
        }
        // Group 0 means none, so the pad is then listed nowhere.
        if (group != 0) {
            list = chokeIndex.get(group);
            if (list == null) {
                list = new ArrayList<>(1);
                chokeIndex.put(group, list);
            }
            list.add(index);
        }
    }

    int getVolume(int index) {
        return volumes[index];
    }

    /**
     * Returns the index's own list, so changes made by the caller alter the index; the result is
     * null when the group never had a pad.
     */
    public ArrayList<Integer> getPadsInChoke(int group) {
        return chokeIndex.get(group);
    }

    /**
     * Writes id, name, tempo and a files object keyed "1" to "n" (pad index plus one). Each entry
     * holds the colour name from PresetUtils, stopOnRelease as the string "1" or "0", looped as a
     * boolean and the choke group number.
     */
    public JSONObject toJson(boolean useFileNamesOnly) throws JSONException {
        JSONObject kitObj = new JSONObject();
        kitObj.put("id", id);
        kitObj.put("name", name);
        kitObj.put("tempo", tempo);
        JSONObject filesObj = new JSONObject();
        kitObj.put("files", filesObj);
        JSONObject sampleSettings;

        // In this branch no filename key is written, and the loop length comes from sampleIds.
        if (idBased) {
            for (int i = 0; i < sampleIds.length; i++) {
                sampleSettings = new JSONObject();
                filesObj.put(Integer.toString(i + 1), sampleSettings);
                sampleSettings.put("color", PresetUtils.colorIdToName(colors[i]));
                sampleSettings.put("stopOnRelease", stopOnRelease[i] ? "1" : "0");
                sampleSettings.put("looped", looped[i]);
                sampleSettings.put("choke", chokeGroups[i]);
            }
        } else {
            for (int i = 0; i < fileNames.length; i++) {
                sampleSettings = new JSONObject();
                filesObj.put(Integer.toString(i + 1), sampleSettings);
                if (fileNames[i] != null && !fileNames[i].isEmpty()) {
                    // With useFileNamesOnly, only the part after the last slash is kept, so
                    // "kits/a/kick.wav" becomes "kick.wav". A name with no slash gives lastIndexOf
                    // -1, so the whole name is kept.
                    if (useFileNamesOnly) {
                        sampleSettings.put("filename", fileNames[i].substring(fileNames[i].lastIndexOf("/") + 1));
                    } else {
                        sampleSettings.put("filename", fileNames[i]);
                    }
                }
                sampleSettings.put("color", PresetUtils.colorIdToName(colors[i]));
                sampleSettings.put("stopOnRelease", stopOnRelease[i] ? "1" : "0");
                sampleSettings.put("looped", looped[i]);
                sampleSettings.put("choke", chokeGroups[i]);
            }
        }

        return kitObj;
    }
}
