/*
 * Base class for the handlers that exchange integer-coded messages with the native app. Subclasses
 * implement handleMessageFromApp for inbound messages and reply through sendMessageToApp, which
 * forwards to the static SlateMathV2Activity.nativeSendMessageToApp. mActivity stays null until
 * setActivity is called.
 */
package org.libsdl.app;

//-------------------------------------------------
//-------------------------------------------------
abstract public class CommunicationResponder
{
	protected static final String TAG = "SlateMathV2-Java";

	//-------------------------------------------------
	//-------------------------------------------------
	protected SlateMathV2Activity mActivity;

	//-------------------------------------------------
	//-------------------------------------------------
	public void setActivity(SlateMathV2Activity activity)
  {
  	mActivity = activity;
  }

  //-------------------------------------------------
  //-------------------------------------------------
  public SlateMathV2Activity getActivity()
  {
  	return mActivity;
  }

  //-------------------------------------------------
  //-------------------------------------------------
	protected void sendMessageToApp(int message, String param)
	{
		// The sender name is the runtime subclass's simple name, not this base class's name, so a
		// reply from a FileManager is tagged "FileManager".
		sendMessageToApp(this.getClass().getSimpleName(), message, param);
	}

  //-------------------------------------------------
  //-------------------------------------------------
  void sendMessageToApp(String pcz_sender, int message, String param)
  {
  	// This is a static call, so sending does not depend on mActivity having been set.
  	SlateMathV2Activity.nativeSendMessageToApp(pcz_sender, message, param);
  }

  //-------------------------------------------------
  //-------------------------------------------------
  public abstract boolean handleMessageFromApp(int message, String param);
}
