/*
 * Three item kinds: empty, holding a value, or holding a task.
 */
package com.obnevo.puzzlefeedblind;

public enum HexwordItemType {
    Empty, Value, Task
}
