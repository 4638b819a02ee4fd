/*
 * Serializes SharedPreferences into text: a section opens with "id<id>", and each entry becomes
 * "type<~>key<~>value<key>". createReport joins the main preferences with every magazine's
 * preferences and zips the text into the app's log folder. Page state is saved and loaded through
 * Save as "key<~>value<|>" pairs. loadMagazine strips NUL characters from stored keys on a
 * background thread and uses the static loadInProgress flag to mark that work. saveMagazine bumps
 * the version and time in the main preferences and builds compressed data on a background thread.
 */
package com.obnevo.puzzlefeedblind.googleplay;

import android.content.Context;
import android.content.SharedPreferences;

import com.obnevo.puzzlefeedblind.DBUtil;
import com.obnevo.puzzlefeedblind.Game;
import com.obnevo.puzzlefeedblind.Log;
import com.obnevo.puzzlefeedblind.MagazineUI;
import com.obnevo.puzzlefeedblind.PageObject;
import com.obnevo.puzzlefeedblind.R;
import com.obnevo.puzzlefeedblind.SettingsActivity;
import com.obnevo.puzzlefeedblind.activity.Save;
import com.obnevo.puzzlefeedblind.model.Magazine;
import com.obnevo.puzzlefeedblind.model.MagazineInfo;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CloudSaver {

    public static final int STATE_KEY = 1;
    /**
     * Incremented once for each background save that saveMagazine starts.
     */
    private static int concurent_saves = 0;

    public static final int MAX_KEY_BYTES = 256000;

    public static boolean LOAD_COMPLETE;

    public static byte[][] lparts = new byte[4][];
    /**
     * Set by loadMagazine and cleared when its work finishes; isSnapshotLoadInProgress reads it.
     */
    private static boolean loadInProgress = false;

    /**
     * Holds the most recently constructed CloudSaver.
     */
    public static CloudSaver Instance;

    public static void createReport() {
        try {
            // The filtered main preferences come first, then one section per magazine, each
            // section followed by "<pref>".
            String report = getAllKeysInOneMain() + "\r\n\r\n";
            // Iterating the magazine list under the catalog lock keeps it from being walked while
            // other code holding that lock changes it.
            synchronized(MagazineUI.mSyncCatalog) {
                for(MagazineInfo mi : Game.mMagazineUI._allMagazines)
                    report+= getAllKeysInOne(mi.id + "")+"<pref>" ;
            }
            // Adds line breaks after every section marker and every entry so the report reads line
            // by line.
            report = report.replace("<id>","<id>\r\n\r\n").replace("<key>","<key>\r\n");
            DateFormat date = new SimpleDateFormat("ddMMyyyy_HH_mm");
            File path = new File(DBUtil.appFolder(Game.Instance) + File.separator + "log/");
            if (!path.exists()) path.mkdirs();
            // The zip entry and the file take their names from the same ddMMyyyy_HH_mm pattern,
            // formatted separately, inside the log folder created above.
            CloudSaver.zip(report, date.format(new GregorianCalendar().getTime()) + ".log", DBUtil.appFolder(Game.Instance) + File.separator + "log/" + date.format(new GregorianCalendar().getTime()) + ".log");
            SettingsActivity.Instance.showOkDialog(Game.r.getString(R.string.report_done));
        } catch (Exception e) {
            // Any failure, including folder creation or zip writing, is posted here, and no
            // success dialog is shown.
            DBUtil.postError(e);
        }
    }
    /**
     * Reads the preference file named by id. For example, an int 3 stored under "lvl" becomes
     * "0<~>lvl<~>3<key>". Entries follow the map's iteration order.
     */
    private static String getAllKeysInOne(String id) {
        SharedPreferences prefs = Game.Instance.getSharedPreferences(id, Game.MODE_PRIVATE);
        Map<String, ?> all = prefs.getAll();
        String ret = id + "<id>";
        for (Map.Entry<String,?> e : all.entrySet()) {
            String key = e.getKey();

            // NULs become backquotes and then every backquote is removed, so backquotes already in
            // the key disappear too.
            if(key.contains("\0"))
                key = key.replace('\0','`').replace("`","");
            ret += getType(e.getValue()) + "<~>" + (key) + "<~>" + e.getValue().toString() + "<key>";
        }
        return ret;
    }
    private static String getAllKeysInOneMain() {
        Map<String, ?> all = Game.pref.getAll();
        String ret ="main" + "<id>";
        for (Map.Entry<String,?> e : all.entrySet()) {
            String key = e.getKey();
            if(key.contains("\0")){
                key = key.replace('\0','`').replace("`","");
            }
            // Keys that contain _score, _isDone or _save, or that end in _s, are left out of the
            // main section.
            if( key.contains("_score")
                    || key.contains("_isDone")
                    || key.contains("_save")
                    || key.endsWith("_s")
                    )
                continue;

            ret += getType(e.getValue()) + "<~>" + (key) + "<~>" + e.getValue().toString() + "<key>";
        }
        return ret;
    }
    public static void zip(String data, String zipEntryName, String zipFileName) throws IOException {
        // Writes a single entry holding data's bytes in the platform default charset. The finally
        // block closes the stream even if the write throws.
        ZipOutputStream zipOutputStream = new ZipOutputStream( new BufferedOutputStream( new FileOutputStream(zipFileName)) );
        try
        {
            zipOutputStream.putNextEntry( new ZipEntry(zipEntryName) );
            zipOutputStream.write(data.getBytes());
        }
        finally
        {
            zipOutputStream.close();
        }
    }

    /**
     * Maps a preference value to a type code from 0 to 5. Any other type, such as a string set,
     * gets "1", the same code as a String.
     */
    private static String getType(Object val){
        if(val instanceof Integer)
            return "0";
        else if(val instanceof String)
            return "1";
        else if(val instanceof Float)
            return "2";
        else if(val instanceof Double)
            return "3";
        else if(val instanceof Long)
            return "4";
        else if(val instanceof Boolean)
            return "5";
        return "1";
    }
    private static byte[] getMagazineData(Magazine active) throws Exception {
        return  DBUtil.compressZip( getAllKeysInOne(active.id+""));
    }
    private static byte[] getMainData() throws Exception {
        return  DBUtil.compressZip(getAllKeysInOneMain());
    }

    public CloudSaver() {
        Instance = this;
    }

    /**
     * Reads the saved values of a page into a key/value map.
     */
    public static HashMap<String, String> load(Context context, Magazine active, PageObject currentPage) {
        // Splits the stored text on "<|>" into entries and each entry on "<~>" with limit -1, so
        // empty values are kept. For example, "a<~>1<|>b<~><|>" gives {a=1, b=""}. Empty or null
        // data, or an entry without "<~>", throws inside the try. The exception is swallowed, and
        // the map holds the entries read before it.
        String data;
        data = Save.load(context,currentPage.Element.id);
        HashMap<String, String> map = new HashMap<>();
        try{
            String[] lines = data.split("<\\|>");
            for(int i = 0;i<lines.length;i++){
                String[] s = lines[i].split("<~>", -1);
                map.put(s[0],s[1]);
            }
        }catch (Exception e){

        }
        return map;
    }

    public static boolean isSnapshotLoadInProgress() {
        return loadInProgress;
    }

    public static void loadMagazine(final Magazine magazine, final SharedPreferences prefs) {
        // If a load is already running, waits 100 × 20 ms = 2 s and then carries on whether or not
        // it has finished.
        if (loadInProgress) {
            int i = 100;
            while (i > 0) {
                try {
                    Thread.sleep(20);
                    i--;
                } catch (InterruptedException e) {
                }
            }
        }
        loadInProgress = true;
        // When no game is present or the user is not signed in, the method only attaches the
        // magazine's own preference file, clears the flag and returns synchronously.
        if (Game.Instance == null || !Game.Instance.isSignedIn()) {
            if (magazine != null) {
                String magID = magazine.id;
                if (magID != null && Game.Instance != null)
                    magazine.pref = Game.Instance.getSharedPreferences(magID, Game.MODE_PRIVATE);
            }
            loadInProgress = false;
            return;
        }

        // The migration runs on the prefs argument, not on magazine.pref.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (magazine != null) {
                    try {
                        // keys containing NUL characters are rewritten without them
                        Set<? extends Map.Entry<String,?>> all = prefs.getAll().entrySet();
                        SharedPreferences.Editor edit = prefs.edit();
                        for(Map.Entry<String,?> p : all) {
                            String key = p.getKey();
                            Object obj = p.getValue();
                            if (key.contains("\0")) {
                                String newKey = key.replace('\0', '`').replace("`", "");
                                edit.remove(key);
                                // A value of any other type, such as a string set, is removed
                                // under the old key and not re-added under the new one.
                                if (obj instanceof Integer)
                                    edit.putInt(newKey, (Integer) obj);
                                else if (obj instanceof String)
                                    edit.putString(newKey, (String) obj);
                                else if (obj instanceof Float)
                                    edit.putFloat(newKey, (Float) obj);
                                else if (obj instanceof Boolean)
                                    edit.putBoolean(newKey, (Boolean) obj);
                                else if (obj instanceof Long)
                                    edit.putLong(newKey, (Long) obj);
                            }
                        }
                        // apply writes the changes asynchronously, so the flag may clear before
                        // they reach disk.
                        edit.apply();
                    } catch (Exception e) {
                        Log.e(Game.TAG,e.getMessage(),e);
                    }
                }
                // Cleared even when magazine is null or the migration threw.
                loadInProgress = false;
            }
        }).start();

    }

    /**
     * Returns null for "at_key" unless ALPHA_RELEASE is set. Any other key gets s back unchanged.
     */
    private static String postProcessValue(String key, String s) {
        String res = null;
        try {
            if ("at_key".equals(key) && !Game.ALPHA_RELEASE) {

            } else
                res = s;
        } catch (Exception e) {
            Log.e(Game.TAG,e.getMessage(),e);
        }
        return res;
    }

    /**
     * Writes the save data of a page to local storage.
     */
    public static void save(Context context, Magazine active, PageObject currentPage) {

        // Builds the "key<~>value<|>" text that load splits apart, stores it under the page
        // element's id, and then marks the page unchanged.
        ArrayList<String[]> data = currentPage.GetSaveData();
        String ss = "";
        for(int i=0;i<data.size();i++){
            ss +=data.get(i)[0] + "<~>" + data.get(i)[1] +"<|>";
        }
        Save.save(context,currentPage.Element.id,ss);
        currentPage.setChanged(false);
    }

    public static void save(ArrayList<PageObject> objectsCache){
    }

    public static void saveMagazine(Magazine active) {
        saveMagazine(active,false);
    }

    public static void saveMagazine(final Magazine active, final boolean force) {
        // Proceeds only when a magazine is given, the main preferences are flagged as changed, or
        // force is set, and then only when the user is signed in.
        if (active != null || Game.prefferenceChanged || force) {

            if (Game.Instance != null && Game.Instance.isSignedIn()) {
                // For the main preferences, increments "ver", records the current time in seconds
                // under "tme" and clears the change flag before serializing.
                if (active == null) {
                    SharedPreferences.Editor edit = Game.pref.edit();
                    edit.putInt("ver", Game.pref.getInt("ver", 0) + 1);
                    edit.putLong("tme", System.currentTimeMillis() / 1000);
                    edit.apply();
                    Game.prefferenceChanged = false;
                }

                ++concurent_saves;
                Context context = Game.Instance;
                // Compression runs off the calling thread, and any exception is logged.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try{
                        if (active != null) {
                            String id = active.id;
                        }
                        if (active != null) {
                            getMagazineData(active);
                        } else {
                            getMainData();
                        }
                    } catch (Exception e) {

                        Log.e(Game.TAG, e.getMessage(), e);
                    }
                    }
                }).start();


            }
        }
    }

}
