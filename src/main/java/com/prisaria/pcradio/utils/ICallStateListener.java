/*
 * Receives CallListener's call states: ringing, off-hook and idle.
 */
package com.prisaria.pcradio.utils;

public interface ICallStateListener {
	void onCall();
	void onOffHook();
	void onIdle();
}
