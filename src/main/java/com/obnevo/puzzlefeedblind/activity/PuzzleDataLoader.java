/*
 * Fetches puzzle content for feed cards and keeps a saved, comma-separated "puzzles_in_progress"
 * list in step with those cards. loadPuzzles works on its own thread: it waits for the puzzle
 * catalog, rebuilds cards from stored entries, adds a card for each catalog puzzle that has no
 * entry, shows the sorted set, then fetches the next unsolved puzzle for each new card.
 * downloadPuzzleFromServer serves each fetch: it reuses a cached XML, asks the quiz endpoint from
 * remote config, or downloads and unzips an archive. Adapter changes are posted to the UI thread,
 * and each write to the stored list reads it again under the class lock.
 */
package com.obnevo.puzzlefeedblind.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.SparseArray;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.obnevo.puzzlefeedblind.DBUtil;
import com.obnevo.puzzlefeedblind.Game;
import com.obnevo.puzzlefeedblind.Log;
import com.obnevo.puzzlefeedblind.Quiz;
import com.obnevo.puzzlefeedblind.R;
import com.obnevo.puzzlefeedblind.Settings;
import com.obnevo.puzzlefeedblind.model.PageObjectType;
import com.obnevo.puzzlefeedblind.util.Base64;
import com.obnevo.puzzlefeedblind.util.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Random;

public class PuzzleDataLoader {

    /**
     * Holds the most recent draws first and at most ten of them; a puzzle's position here scales
     * its weight in the next draw of dropChanceTestnextPuzzle.
     */
    public static ArrayList<PuzzleObject> mLastDropObjects = new ArrayList<>();
    public static boolean loading_in_progress = false;
    private static boolean isXmlValid(File file) {
        return true;
    }


    /**
     * Shared generator for the weighted draws below.
     */
    public static Random r = new Random();

    /**
     * Same fetch as downloadPuzzleFromServer, but with no cache check, no progress entry and no
     * card update. Returns true only when quiz files were written or the downloaded archive
     * unzipped.
     */
    public static boolean cachePuzzleFromServer(Activity a, CardPageElementItem celem, int id)
    {
        String pathToApp = DBUtil.appFolder(a,"puzzles").getAbsolutePath() + File.separator;
        // The download URL is the remote-config base string with puzzle.remotePath(id) appended.
        String fromRemote = FirebaseRemoteConfig.getInstance().getString("puzzlefeed_download_url");
        PuzzleObject puzzle = celem.getPuzzleObject();
        fromRemote = fromRemote + puzzle.remotePath(id);

        String puzzleDirPath = pathToApp + puzzle.pathWithDifficulty();
        File puzzleDir = new File(puzzleDirPath);
        // The folder must exist before quiz files or unzipped archive contents can be written into
        // it.
        if (!puzzleDir.exists())
            puzzleDir.mkdirs();
        String archivePath = puzzleDirPath + File.separator + puzzle.remoteName(id);
        if (puzzle.type == PageObjectType.Quiz)
        {
            String quiz_url = FirebaseRemoteConfig.getInstance().getString("quiz_request_url");

            // The response is read as Base64 text of a compressed payload; it is decoded and
            // decompressed to XML before the quiz files are created.
            String res = DBUtil.postLocation(a,
                    new String[]{"e", "qid", "diff", "lang"},
                    new String[]{"getq", id+"", puzzle.getCurrentDifficulty()+"", puzzle.getLanguage()},
                    quiz_url, 5000);
            if (res!=null && res.length() > 0) {
                try {
                    String xml = DBUtil.decompressZip(Base64.decode(res));
                    if (xml != null && Quiz.createPuzzleFilesFromString(puzzleDirPath, xml, id, puzzle.keyWithDifficulty(),puzzle.getLanguage()))
                        return true;
                } catch (Exception e) {
                    // Any exception from decoding, decompressing or file creation is reported and
                    // the method falls through to false.
                    DBUtil.postError(e);
                }
            }
            return false;
        }
        if (Tools.downloadFile(a, fromRemote, archivePath)) {
            boolean unzipped = Tools.unzipFile(a, archivePath, puzzleDirPath);
            // The archive is deleted whether or not unzipping worked, so only extracted files
            // remain.
            new File(archivePath).delete();
            return unzipped;
        }
        return false;
    }

    /**
     * Runs 100000 weighted draws and tallies each pick by its index in mPuzzles; every draw also
     * shifts mLastDropObjects.
     */
    public static void chanceTest() {
        int[] cnt = new int[PuzzleObject.mPuzzles.size()];

        for (int i = 0; i < 100000; i++) {
            PuzzleObject po = dropChanceTestnextPuzzle();
            cnt[PuzzleObject.mPuzzles.indexOf(po)]++;
        }
        System.out.println();
    }
    private static PuzzleObject dropChanceTestnextPuzzle() {
        // Slots take consecutive keys 0..max-1, so map.size() equals max and r.nextInt picks one
        // slot uniformly; with no slots at all, nextInt(0) throws IllegalArgumentException.
        SparseArray<PuzzleObject> map = new SparseArray<>();
        int max = 0;
        for (PuzzleObject po : PuzzleObject.mPuzzles) {
            float weight = 1;
            // Weight is a puzzle's index in the recent list divided by ten. Example: dropChance
            // 0.5 not recently drawn gives (int)(0.5*10*1) = 5 slots; at index 3 it gives
            // (int)(1.5) = 1 slot; at index 0, the last pick, it gives 0 slots.
            if (mLastDropObjects.indexOf(po)>=0) {
                weight = (mLastDropObjects.indexOf(po)/10f);
            }
            int chance = (int)(po.getDropChance() * 10 * weight);
            for (int i = 0; i < chance; i++) {
                map.put(max,po);
                max++;
            }
        }
        PuzzleObject res = map.get(r.nextInt(map.size()));
        if (mLastDropObjects.size() > 0) {
            mLastDropObjects.get(0);
        }
        // The newest pick goes to the front, so a puzzle's index rises with each later draw and
        // its weight recovers over ten draws.
        mLastDropObjects.add(0,res);
        if (mLastDropObjects.size() > 10)
            mLastDropObjects.remove(mLastDropObjects.size()-1);
        return res;
    }
    /**
     * True when "<id>.xml" exists in the puzzle's difficulty folder and passes isXmlValid.
     */
    public static boolean isXmlFileExists(Context context, CardPageElementItem celem, int id)
    {
        String pathToApp = DBUtil.appFolder(context,"puzzles").getAbsolutePath() + File.separator;
        PuzzleObject puzzle = celem.getPuzzleObject();
        String puzzleDirPath = pathToApp + puzzle.pathWithDifficulty();

        File f = new File(puzzleDirPath + File.separator + id + ".xml");
        if (!f.exists() || !isXmlValid(f))
            return false;

        return true;
    }
    /**
     * A cached XML skips the network entirely. On success the progress entry
     * "key:difficulty:id:status" is appended and the card updated. For archives, true means both
     * download and unzip worked; the card is updated only after a good unzip.
     */
    private static boolean downloadPuzzleFromServer(PuzzleFeedActivity a, final PuzzleCardAdapter adapter, CardPageElementItem celem, ArrayList<String> puzzles_in_progress, int id)
    {
        String pathToApp = DBUtil.appFolder(a,"puzzles").getAbsolutePath() + File.separator;
        String fromRemote = FirebaseRemoteConfig.getInstance().getString("puzzlefeed_download_url");
        PuzzleObject puzzle = celem.getPuzzleObject();
        fromRemote = fromRemote + puzzle.remotePath(id);

        String puzzleDirPath = pathToApp + puzzle.pathWithDifficulty();
        File puzzleDir = new File(puzzleDirPath);
        if (!puzzleDir.exists())
            puzzleDir.mkdirs();
        String archivePath = puzzleDirPath + File.separator + puzzle.remoteName(id);
        Log.v(Game.TAG,"downloadPuzzleFromServer " + puzzle.keyWithDifficulty() + ", id=" + id);
        // The cache check comes after the folder is made; on a hit no network request is sent at
        // all.
        if (celem!=null && isXmlFileExists(a, celem, id))
        {
            Log.v(Game.TAG,"use cached item " + puzzle.keyWithDifficulty() + ", id=" + id);
            // This entry goes into the same list that loadPuzzles later turns back into cards
            // through fromPuzzleObjectKey.
            if (puzzles_in_progress!=null)
                puzzles_in_progress.add(puzzle.key()+":"+puzzle.getCurrentDifficulty()+":"+id+":"+celem.getStatus());
            celem.setItemID(id);
            // updateItem posts the change to the UI thread and then pauses the calling thread for
            // 10 ms.
            updateItem(adapter, celem,a);

            return true;
        }
        if (puzzle.type == PageObjectType.Quiz)
        {
            Log.v(Game.TAG,"request quiz from server: " + puzzle.keyWithDifficulty() + ", id=" + id);


            // Stays false for an empty response, null XML, failed file creation or any exception,
            // so each of these returns false without touching the card.
            boolean unpacked = false;

            String quiz_url = FirebaseRemoteConfig.getInstance().getString("quiz_request_url");

            String res = DBUtil.postLocation(a,
                    new String[]{"e", "qid", "diff", "lang"},
                    new String[]{"getq", id+"", puzzle.getCurrentDifficulty()+"", puzzle.getLanguage()},
                    quiz_url, 5000);
            if (res!=null && res.length() > 0) {
                try {
                    Log.v(Game.TAG,"request done: "+puzzle.keyWithDifficulty()+", id="+id);
                    String xml = DBUtil.decompressZip(Base64.decode(res));
                    if (xml != null && Quiz.createPuzzleFilesFromString(puzzleDirPath, xml, id, puzzle.keyWithDifficulty(),puzzle.getLanguage())) {
                        unpacked = true;
                        Log.v(Game.TAG,"createPuzzleFilesFromString success: "+puzzle.keyWithDifficulty()+", id="+id);
                    }
                } catch (Exception e) {
                    DBUtil.postError(e);
                }
            }

            if (unpacked) {
                if (celem!=null) {
                    if (puzzles_in_progress!=null)
                        puzzles_in_progress.add(puzzle.key()+":"+puzzle.getCurrentDifficulty()+":"+id+":"+celem.getStatus());
                    celem.setItemID(id);
                    updateItem(adapter, celem,a);
                }
                return true;
            }
            else
                return false;
        }
        else {
            // A failed download leaves no archive behind to delete and returns false.
            if (Tools.downloadFile(a, fromRemote, archivePath)) {
                Log.v(Game.TAG,"downloadFile success: "+puzzle.keyWithDifficulty()+", id="+id);
                boolean unzipped = Tools.unzipFile(a, archivePath, puzzleDirPath);
                if (unzipped) {
                    Log.v(Game.TAG,"unzipFile success: "+puzzle.keyWithDifficulty()+", id="+id);
                    if (celem!=null)
                    {
                        if (puzzles_in_progress!=null)
                            puzzles_in_progress.add(puzzle.key()+":"+puzzle.getCurrentDifficulty()+":"+id+":"+celem.getStatus());

                        celem.setItemID(id);
                        updateItem(adapter, celem,a);
                    }
                }
                else
                    Log.v(Game.TAG,"unzipFile error: "+puzzle.keyWithDifficulty()+", id="+id);
                // The archive is removed after both good and failed unzips; the return value
                // carries the unzip result.
                new File(archivePath).delete();
                return unzipped;
            }
            else {
                Log.v(Game.TAG,"downloadFile error: "+puzzle.keyWithDifficulty()+", id="+id);
                return false;
            }
        }
    }


    /**
     * Returns at once; all work runs on a new thread, and the listener is called on the UI thread
     * once every new card has been handled.
     */
    public static void loadPuzzles(final PuzzleFeedActivity a, final PuzzleCardAdapter adapter, final OnLoadCompleteListener listener) {

        new Thread(new Runnable() {
            @Override
            public void run() {

                // A Firebase Performance trace spans the whole load and is stopped after the
                // completion post is queued.
                Trace myTrace = FirebasePerformance.getInstance().newTrace("tempTestLoadPuzzles_trace");
                myTrace.start();

            //адаптер откладывем до мемента пока пирилётся сет пазлов
                final CardPageElementItem progress_element = new CardPageElementItem(CardPageElementItem.TYPE_PROGRESS);

                // The progress card is added first and removed only by the final UI post, so it
                // stays visible through all downloads.
                a.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.addItemData(progress_element);
                    }
                });

                // Polls every 100 ms until the catalog is ready; interrupts are swallowed, so the
                // loop keeps waiting.
                while (!PuzzleObject.initDone())
                {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }

                final ArrayList<CardPageElementItem> cpearray_exist = new ArrayList<>();
                // A missing property yields ",". Splitting with limit 0 drops trailing empty
                // strings, and removeAll drops the rest, e.g. ",a,b" gives ["", "a", "b"] and then
                // ["a", "b"].
                String allprogress = Tools.getStringProperty(a,"puzzles_in_progress",",");
                final ArrayList<String> puzzles_in_progress = new ArrayList<>(Arrays.asList(allprogress.split(",",0)));
                puzzles_in_progress.removeAll(Arrays.asList("",null));

                // Entries that cannot be rebuilt, or whose status is not 1, are gathered here and
                // removed after the loop, because removing inside the for-each would throw
                // ConcurrentModificationException.
                ArrayList<String> trash = new ArrayList<>();
                for (String pk : puzzles_in_progress)
                {
                    if (pk==null || pk.trim().length()==0)
                        continue;

                    CardPageElementItem cpe = CardPageElementItem.fromPuzzleObjectKey(a,pk);
                    if (cpe==null || cpe.getStatus()!=1)
                        trash.add(pk);
                    else
                        cpearray_exist.add(cpe);
                }

                for (String trash_key : trash)
                {
                    puzzles_in_progress.remove(trash_key);
                }
                ArrayList<CardPageElementItem> cpearray_new = new ArrayList<>();
                // With accessibility on, puzzles without blind support get no card. The rest get a
                // new card with ID -1 and status 1 when no kept entry starts with their key; these
                // go both into the display list and into the download list.
                for (PuzzleObject po : PuzzleObject.mPuzzles) {
                    if (Settings.isAccessibilityEnabled() && !po.isBlindSupport())
                        continue;

                        boolean found = false;
                        for (String str : puzzles_in_progress) {
                            if (str.startsWith(po.key())) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            CardPageElementItem cei = new CardPageElementItem(a,po, -1,po.getCurrentDifficulty(),1);
                            cpearray_new.add(cei);
                            cpearray_exist.add(cei);
                        }
                }

                // Sorts ascending by drop chance cut to thousandths, with ties ordered by full
                // name ignoring case; e.g. 0.25 and 0.2509 both give 250, so names decide.
                Collections.sort(cpearray_exist, new Comparator<CardPageElementItem>() {
                    @Override
                    public int compare(CardPageElementItem item1, CardPageElementItem item2) {
                        int chance_first = (int)(item1.getDropChance()*1000);
                        int chance_second = (int)(item2.getDropChance()*1000);

                        if (chance_first == chance_second) {
                            return item1.getFullName().compareToIgnoreCase(item2.getFullName());
                        }

                        return  chance_first - chance_second;
                    }
                });
                // The whole sorted list is shown before any download starts.
                loadCardArray(adapter, cpearray_exist, a);

                for (CardPageElementItem celem : cpearray_new) {
                    PuzzleObject puzzle = celem.getPuzzleObject();
                    int puzzle_id = puzzle.getNextUnsolvedID(a);
                    // A negative ID means nothing to load: -1 sets status 4, any other negative
                    // sets 3, and the card is refreshed without a download.
                    if (puzzle_id < 0) {
                        celem.setStatus(puzzle_id == -1 ? 4 : 3);
                        updateItem(adapter, celem,a);
                        continue;
                    }

                    // Marks where this iteration's entries begin, so the subList below holds only
                    // what the download appended, zero or one entry.
                    int before = puzzles_in_progress.size();
                    downloadPuzzleFromServer(a,adapter,celem,puzzles_in_progress,puzzle_id);
                    // Saved after each puzzle so that finished downloads persist even if the loop
                    // stops midway. The saved list is read again under the lock, so a skip made
                    // meanwhile is kept, and only this loop's new entries are added to it.
                    synchronized (PuzzleDataLoader.class) {
                        ArrayList<String> saved = new ArrayList<>(Arrays.asList(Tools.getStringProperty(a,"puzzles_in_progress",",").split(",",0)));
                        // The list read back from storage still holds the discarded entries, so
                        // they are removed again here.
                        saved.removeAll(trash);
                        saved.removeAll(Arrays.asList("",null));
                        saved.addAll(puzzles_in_progress.subList(before, puzzles_in_progress.size()));
                        Tools.setStringProperty(a,"puzzles_in_progress", TextUtils.join(",", saved.toArray(new String[0])));
                    }
                }

                a.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Do something on the main thread

                        adapter.removeItemData(progress_element);

                        if (listener!=null)
                            listener.loadComplete(null);
                    }
                });
                myTrace.stop();
            }
        }).start();
    }

    /**
     * On a named thread, marks the card's stored entry with status 2, calls solved on the card,
     * then loads the next puzzle for the same card.
     */
    public static void skipPuzzle(final PuzzleFeedActivity a, final CardPageElementItem celem, final PuzzleCardAdapter adapter)
    {

        new Thread(new Runnable() {
            @Override
            public void run() {
                updateProgressStatus(a,celem, 2);

                celem.solved(a);
                updateSingleObject(a,celem, adapter);
            }
        },"Skip puzzle thread").start();
    }
    /**
     * Runs on the caller's thread and may block on network I/O. With no next ID it sets status 4
     * or 3 and shows either a subscription offer, when Game.HAS_SUBSCRIBE is false, or an
     * all-solved notice.
     */
    public static void updateSingleObject(final PuzzleFeedActivity a, final CardPageElementItem celem, final PuzzleCardAdapter adapter)
    {
        PuzzleObject puzzle = celem.getPuzzleObject();
        int puzzle_id = puzzle.getNextUnsolvedID(a);
        if (puzzle_id < 0) {
            celem.setStatus(puzzle_id == -1 ? 4 : 3);
            updateItem(adapter, celem, a);

            final PuzzleFeedActivity af = a;
            if (!Game.HAS_SUBSCRIBE) {
                PuzzleFeedActivity.sendTrackEvent("show_dialog", "subscribe_info_single_object", 1, "");
                DialogHelper.showAlertYesNoDialog(a, a.getResources().getString(R.string.subscribe), a.getResources().getString(R.string.subscribe_info), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                            af.bill.subscribe("purchase_subscribe_500");
                        }
                    }

                });
            }else {
                PuzzleFeedActivity.sendTrackEvent("show_dialog", "all_solved", 1, "");
                DialogHelper.showAlertOKDialog(a, a.getResources().getString(R.string.info), a.getResources().getString(R.string.all_solved), null);
            }
            return;
        }

        // Status 1 is set before the download so the key that updateCardItemData stores carries
        // it; that update runs only when the download returned true.
        celem.setStatus(1);
        // A null list stops the download from appending an entry; the existing entry is replaced
        // afterwards instead.
        if (downloadPuzzleFromServer(a, adapter, celem,null,puzzle_id))
            updateCardItemData(a,celem, 1);
    }
    /**
     * Replaces the first stored entry that starts with the puzzle's key with the card's current
     * key at the same position, keeping the order; with no match it logs and writes the list back
     * as it was.
     */
    private static synchronized void updateCardItemData(PuzzleFeedActivity a, CardPageElementItem celem, int new_status) {
        //обновить данные в списке задач
        ArrayList<String> puzzles_in_progress = new ArrayList<>(Arrays.asList(Tools.getStringProperty(a,"puzzles_in_progress",",").split(",",0)));
        int index = -1;
        for (String str : puzzles_in_progress)
        {
            if (str.startsWith(celem.getPuzzleObject().key()))
            {
                index = puzzles_in_progress.indexOf(str);
                break;
            }
        }
        if (index!=-1) {
            puzzles_in_progress.remove(index);
            puzzles_in_progress.add(index,celem.getPuzzleObjectKey());
        }
        else {
            Log.e(Game.TAG, "Can`t find carditem in progress save " + celem.getPuzzleObjectKey(),
                    new Throwable("Can`t find carditem " + celem.getPuzzleObjectKey()));
        }
        Tools.setStringProperty(a,"puzzles_in_progress", TextUtils.join(",", puzzles_in_progress.toArray(new String[0])));
    }


    /**
     * A null card is ignored; otherwise the update is posted and the calling thread sleeps 10 ms.
     */
    private static void updateItem(final PuzzleCardAdapter adapter, final CardPageElementItem celem, final Activity a)
    {
        if (celem==null)
            return;

        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Do something on the main thread
                adapter.updateItem(celem);
            }
        });

        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
        }
    }

    private static void loadCard(final PuzzleCardAdapter adapter, final CardPageElementItem celem, final Activity a)
    {
        if (celem==null)
            return;

        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Do something on the main thread
                adapter.insertItemData(celem,adapter.getItemCount()-1);
            }
        });

        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
        }
    }
    private static void loadCardArray(final PuzzleCardAdapter adapter, final ArrayList<CardPageElementItem> cpearray_exist, final Activity a)
    {
        // A null or empty list leaves the adapter data as it is.
        if (cpearray_exist==null || cpearray_exist.size()==0)
            return;

        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Do something on the main thread
                adapter.setItemData(cpearray_exist);
            }
        });

        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
        }
    }

    public static synchronized void updateProgressStatus(Activity a, CardPageElementItem celem, int i) {
        // The key is taken before setStatus, so it matches the stored entry written under the old
        // status. When found, that entry is removed and the new key appended at the end, which
        // moves it, unlike updateCardItemData.
        String proc_name = celem.getPuzzleObjectKey();
        celem.setStatus(i);
        ArrayList<String> puzzles_in_progress = new ArrayList<>(Arrays.asList(Tools.getStringProperty(a,"puzzles_in_progress",",").split(",",0)));
        if (puzzles_in_progress.remove(proc_name))
            puzzles_in_progress.add(celem.getPuzzleObjectKey());
        else
            Log.e(Game.TAG, "Can`t find carditem in progress save " + proc_name,
                    new Throwable("Can`t find carditem " + proc_name));

        Tools.setStringProperty(a,"puzzles_in_progress", TextUtils.join(",", puzzles_in_progress.toArray(new String[0])));
    }

}
