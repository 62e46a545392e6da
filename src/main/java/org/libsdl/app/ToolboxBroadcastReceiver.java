/*
 * Receives broadcasts and hands the intent's action and "command" text to the ToolboxRunnerManager
 * that created it; that manager builds and sends the start message.
 */
package org.libsdl.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ToolboxBroadcastReceiver extends BroadcastReceiver
{
	ToolboxRunnerManager mToolboxRunnerManager;
	
	public ToolboxBroadcastReceiver(ToolboxRunnerManager toolboxRunnerManager)
	{
		mToolboxRunnerManager = toolboxRunnerManager;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		// The action is passed on unchanged; only the command text shapes the message that is
		// sent.
		String action = intent.getAction();
		intent.getType();
		// Senders must attach a "command" string extra; a broadcast without one starts nothing.
		String description = intent.getStringExtra("command");
		if (description != null)
			mToolboxRunnerManager.handleToolboxCommand(action, description);

		
	}


};
