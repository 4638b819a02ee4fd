/*
 * Offers a list of magazines whose "<id>_deleted" flag is set in Game.pref. When the user picks
 * one and confirms, it removes that flag, refreshes the shop view and rebuilds the list. The list
 * is built from preferences at construction and after each restore, and the preference is disabled
 * when nothing is left to restore.
 */
package com.obnevo.puzzlefeedblind;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.obnevo.puzzlefeedblind.model.MagazineInfo;

import java.util.ArrayList;
import java.util.Map;

public class RestoreDeletedPreference extends ListPreference {
    public RestoreDeletedPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RestoreDeletedPreference(Context context) {
        super(context);
        init();
    }

    private void init()
    {
        // Without a running Game instance the list stays empty and the enabled state is untouched.
        if(Game.Instance == null)
            return;

        ArrayList<String> names = new ArrayList<>();
        ArrayList<String> magids = new ArrayList<>();

        for(Map.Entry<String, ?> entry : Game.pref.getAll().entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();

            if(!key.endsWith("_deleted"))
                continue;

            try {
                // The id is the text before the first underscore; a non-numeric one is logged and
                // skipped.
                int magid = Integer.parseInt(key.split("_")[0]);
                MagazineInfo mi = DBUtil.getMagazineInfo(magid);
                // Falls back to the numeric id when no magazine info is found.
                String title = mi != null ? mi.name : "" + magid;
                names.add(title);
                magids.add("" + magid);
            } catch (NumberFormatException e) {
                Log.e(Game.TAG, e.getLocalizedMessage(), e);
            }
        }

        if(names.size() > 0) {
            CharSequence entries[] = new CharSequence[names.size()];
            CharSequence entryValues[] = new CharSequence[magids.size()];
            for (int i = 0; i < names.size(); i++) {
                entries[i] = names.get(i);
                entryValues[i] = magids.get(i);
            }

            setEntries(entries);
            setEntryValues(entryValues);
            setEnabled(true);
        }
        else
            setEnabled(false);
    }

    private void updatePreference(int magid)
    {

    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        // getValue holds the chosen magazine id as text, matching the key prefix removed here.
        if(positiveResult && getValue() != null) {
            SharedPreferences.Editor editor = Game.pref.edit();
            editor.remove(getValue()+"_deleted");
            editor.apply();

            if(Game.mMagazineUI != null) {
                Game.mMagazineUI.mShopView.updateBooks();
            }

            // Rebuilding drops the restored entry and disables the preference if it was the last.
            init();
        }
    }

    /**
     * Ignoring the stored value means no selection is restored from storage.
     */
    @Override
    public void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // do nothing
    }

    @Override
    public Object onGetDefaultValue(TypedArray a, int index) {
        return 0;
    }
}
