/*
 * Supplies a fragment whose view is the activity_canvas layout, inflated anew each time the
 * fragment builds its view.
 */
package com.obnevo.puzzlefeedblind.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.obnevo.puzzlefeedblind.R;

/**
 * A fragment containing a simple view.
 */
public class CanvasActivityFragment extends Fragment {

    public CanvasActivityFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves attaching to the fragment framework, which adds the returned view
        // to the container itself.
        return inflater.inflate(R.layout.activity_canvas, container, false);
    }
}
