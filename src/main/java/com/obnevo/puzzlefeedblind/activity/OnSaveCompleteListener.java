/*
 * Callback run when a save completes, passing the encodeData flag.
 */
package com.obnevo.puzzlefeedblind.activity;

public interface OnSaveCompleteListener {
	void complete(boolean encodeData);
}
