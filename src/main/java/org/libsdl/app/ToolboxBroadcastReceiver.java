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

		String action = intent.getAction();
		intent.getType();
		// Senders must attach extras with a "command" string. Without extras getExtras() returns
		// null.
		String description = intent.getExtras().getString("command");
		mToolboxRunnerManager.handleToolboxCommand(action, description);

		
	}


};
