/*
 * Reacts to the native app's loading-started message by removing the splash image. Every other
 * message is accepted and ignored.
 */
package org.libsdl.app;

import solrolix.EpisodeManagerEnums;

//-------------------------------------------------
//-------------------------------------------------
public class EpisodeManager extends CommunicationResponder
{
	//-------------------------------------------------
	//-------------------------------------------------
  public boolean handleMessageFromApp(int message, String param)
	{
		if(message == EpisodeManagerEnums.LOADING_STARTED.ordinal())
			SlateMathV2Activity.getActivity().removeSplashImage();

    // Reports every message as handled, whatever its code.
    return true;
	}
}
