/*
 * Callback that receives the cache path once a load has completed.
 */
package com.obnevo.puzzlefeedblind.activity;

public interface OnLoadCompleteListener {
	void loadComplete(final String cachePath);
}
