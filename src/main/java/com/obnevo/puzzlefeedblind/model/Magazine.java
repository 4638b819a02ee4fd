/*
 * Holds a loaded magazine's pages and preferences, and archives the magazine. Archiving records
 * the done flag and state 2, prunes the folder down to descriptor and cover files, and renames
 * magazine.xml to magazine.info.
 */
package com.obnevo.puzzlefeedblind.model;

import android.content.SharedPreferences;

import com.obnevo.puzzlefeedblind.DBUtil;
import com.obnevo.puzzlefeedblind.Game;
import com.obnevo.puzzlefeedblind.Log;

import java.io.File;
import java.util.Vector;

public class Magazine {
    public MagazineInfo _mi;
	public String id;
	public Vector<Page> pages;
	public SharedPreferences pref;
	public boolean shouldArchive;
	public boolean customArrows;
	private int _lockedPages;
	public Magazine() {
		pages = new Vector<Page>();
	}

	public void updateLockedPages() 
	{
	}
	public int getLockedCount() {
		return _lockedPages;
	}
	public void setLockedCount(int lockedPages)
	{
		_lockedPages = lockedPages;
	}

	public void archiveMagazine() {
		// Without a MagazineInfo the cover name falls back to "cover", which is matched as a
		// substring of file names.
		doArchiveMagazine(id, pref, _mi != null ? _mi.cover : "cover");
	}
	public static void doArchiveMagazine(String id, SharedPreferences pref, String coverPref) {
		if(id == null)
			return;
		try
		{
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("isDone", "1");
			editor.apply();
			MagazineInfo.changeMagazineState(id, 2);
			File f = new File(DBUtil.DataPath + id + "/");
			if(f.exists())
				deleteRecursive(f, coverPref);
			// Pruning kept magazine.xml, since its name contains "magazine.".
			new File(DBUtil.DataPath + id + "/magazine.xml").renameTo(new File(DBUtil.DataPath + id + "/magazine.info"));
			// A non-numeric id throws here and is caught below, after every earlier step has
			// already run.
			Game.sendTrackEvent("Отправлен в архив: " + id, id, Integer.parseInt(id), "magazine");
		}
		catch(Exception ex) {
			Log.e(Game.TAG, ex.getMessage(), ex);
		}
	}
	public static void deleteRecursive(File file, String cover) {
	    if (file.isDirectory()) {
	        File[] children = file.listFiles();
	        if (children != null) {
	            for (File child : children)
	                deleteRecursive(child, cover);
	        }
	    }
	    // Children are handled first. A folder that still holds kept files survives, because
	    // File.delete refuses non-empty directories.
	    boolean save = file.getName().contains("magazine.") || file.getName().contains(cover);
	    if(!save)
	    	file.delete();
	}
}
