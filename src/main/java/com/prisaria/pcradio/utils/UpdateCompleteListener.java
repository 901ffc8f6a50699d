/*
 * Callback for a station list update, telling whether it succeeded.
 */
package com.prisaria.pcradio.utils;

public interface UpdateCompleteListener {
	void onUpdateComplete(boolean success);
}
