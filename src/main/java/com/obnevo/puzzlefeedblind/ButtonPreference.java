/*
 * A settings entry whose view is one horizontal row holding a platform button labelled with the
 * create_report string; a tap calls CloudSaver.createReport. It keeps no value of its own: the
 * default it reports is 0 and restoring an initial value does nothing.
 */
package com.obnevo.puzzlefeedblind;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.obnevo.puzzlefeedblind.googleplay.CloudSaver;

public class ButtonPreference extends Preference {
    public ButtonPreference(Context context) {
        super(context);
    }

    public ButtonPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public ButtonPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public View onCreateView(ViewGroup parent) {
        LinearLayout layout = new LinearLayout(getContext());
        // Wraps its content, aligns left and takes weight 1 within the row.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.LEFT;
        layoutParams.weight = 1.0f;
        layout.setPadding(15,5,10,5);

        layout.setOrientation(LinearLayout.HORIZONTAL);

        android.widget.Button button = new android.widget.Button(getContext());
        button.setText(Game.r.getString(R.string.create_report));
        button.setTextSize(16.0f);
        button.setGravity(Gravity.NO_GRAVITY);
        button.setLayoutParams(layoutParams);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CloudSaver.createReport();
            }
        });

        layout.addView(button);

        // The row is returned under the standard widget_frame id.
        layout.setId(android.R.id.widget_frame);
        return layout;
    }

    private void updatePreference(int newValue) {
    }

    @Override
    public Object onGetDefaultValue(TypedArray a, int index) {
        // Default reported as 0.
        return (0);
    }

    @Override
    public void onSetInitialValue(boolean restoreValue, Object defaultValue) {
    }
}
