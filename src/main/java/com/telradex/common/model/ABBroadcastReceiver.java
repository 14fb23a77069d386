/*
 * Holds an Android BroadcastReceiver with a public registered flag that starts false and callers
 * update.
 */
package com.telradex.common.model;

import android.content.BroadcastReceiver;

public class ABBroadcastReceiver {
	public BroadcastReceiver receiver;
	public boolean registered;

	public ABBroadcastReceiver(BroadcastReceiver receiver) {
		super();
		registered = false;
		this.receiver = receiver;
	}
}
