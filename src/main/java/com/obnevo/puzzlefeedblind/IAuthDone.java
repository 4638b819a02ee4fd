/*
 * Callbacks receiving a login result code and a disconnect notice.
 */
package com.obnevo.puzzlefeedblind;

public interface IAuthDone
{
	void onLoginDone(int code);
	void onDisconnect();
}
