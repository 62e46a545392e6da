/*
 * Turns a toolbox command, received by its own broadcast receiver, into a start-episode message
 * sent to the app.
 */
package org.libsdl.app;

import solrolix.ToolboxRunnerManagerEnums;

public class ToolboxRunnerManager extends CommunicationResponder
{
	ToolboxBroadcastReceiver mToolboxReceiver;

    public ToolboxRunnerManager()
    {
    	super();
    	mToolboxReceiver = new ToolboxBroadcastReceiver(this);
    }

    public void handleToolboxCommand(String action, String description)
    {
    	//appname.apk PARAM1_SP_PARAM2_SP_PARAM3 -> appname.apk PARAM1 PARAM2 PARAM3
        String param = "DummyAppName.apk" +" "+ description.replaceAll("_SP_", " ");
    	// The enum's ordinal is the message identifier; "lvl_SP_3" goes out as "DummyAppName.apk
    	// lvl 3".
    	this.sendMessageToApp(ToolboxRunnerManagerEnums.CMD_START_EPISODE.ordinal(), param);

    }
    
    public ToolboxBroadcastReceiver getToolboxReceiver()
    {    	
    	return mToolboxReceiver;
    }
    
	/**
	 * Returns false for every message, so nothing from the app is handled here.
	 */
	@Override
	public boolean handleMessageFromApp(int msgIdentifier, String message) {
		return false;
	}
}
