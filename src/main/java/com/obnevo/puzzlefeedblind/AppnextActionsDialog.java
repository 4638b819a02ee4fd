/*
 * Declares an empty ScreenObject subclass that adds no members of its own.
 */
package com.obnevo.puzzlefeedblind;

public class AppnextActionsDialog extends ScreenObject {
}
