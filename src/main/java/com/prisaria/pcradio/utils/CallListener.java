/*
 * Turns phone call state changes into the three ICallStateListener calls: ringing goes to onCall,
 * off-hook to onOffHook and idle to onIdle.
 */
package com.prisaria.pcradio.utils;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Hands the phone's call state on to an ICallStateListener.
 */
public class CallListener extends PhoneStateListener {

	private ICallStateListener listener;

	public CallListener(ICallStateListener listener) {
		this.listener = listener;
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		// Any other state value is ignored.
		switch (state) {
		case TelephonyManager.CALL_STATE_RINGING:
			listener.onCall();
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK:
			listener.onOffHook();
			break;
		case TelephonyManager.CALL_STATE_IDLE:
			listener.onIdle();
			break;
		}
	}
}
