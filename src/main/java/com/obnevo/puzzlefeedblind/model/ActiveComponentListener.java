/*
 * Callbacks fired when a Button or a Checkbox component is pressed.
 */
package com.obnevo.puzzlefeedblind.model;

import com.obnevo.puzzlefeedblind.Button;
import com.obnevo.puzzlefeedblind.Checkbox;

public interface ActiveComponentListener {
    void buttonPressed(Button button);
    void checkboxPressed(Checkbox checkbox);
}
