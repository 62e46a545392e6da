/*
 * Runs Google Sign-In for the native app. A sign-in request builds a GoogleApiClient once and
 * connects it. onConnected then launches the sign-in activity. The hosting activity must forward
 * results to onActivityResult, which reports the ID token and email, or a failure, to the app. A
 * connection failure that has a resolution launches a resolution activity, and an OK result from
 * it reconnects the client. mWaitingForActivityResult is raised before each launch and cleared
 * when a result arrives, so the host can ask whether one is pending.
 */
package org.libsdl.app;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import org.json.JSONException;
import org.json.JSONObject;

import solrolix.GoogleSignInManagerEnums;

//-------------------------------------------------
//-------------------------------------------------
public class GoogleSignInManager extends CommunicationResponder implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
	/**
	 * Built lazily by initGoogleApiClient and reused by every later sign-in. logout checks it for
	 * null, which means no sign-in was ever requested.
	 */
	private GoogleApiClient mGoogleApiClient;
	/**
	 * Blocks a second resolution launch while one is showing. It is cleared only when the
	 * REQUEST_RESOLVE_ERROR result comes back.
	 */
	private boolean mResolvingError = false;

	/**
	 * RC_GET_TOKEN and REQUEST_RESOLVE_ERROR let onActivityResult tell the sign-in result apart
	 * from the error-resolution result.
	 */
	private static final int RC_GET_TOKEN = 1;
	private static final int REQUEST_RESOLVE_ERROR = 1001;

	private boolean mIntentInProgress = false;
	/**
	 * Chosen once, on the first login, from the build's debuggable flag, then kept for the life of
	 * this object.
	 */
	private String mClientId = null;
	private boolean mWaitingForActivityResult = false;

  //-------------------------------------------------
  //-------------------------------------------------
  public boolean handleMessageFromApp(int message, String param)
	{
		if(message == GoogleSignInManagerEnums.REQUEST_GOOGLE_SIGN_IN.ordinal())
			login();

    if(message == GoogleSignInManagerEnums.REQUEST_GOOGLE_SIGN_OUT.ordinal())
			logout();

    // Every message is reported as handled, including codes matching neither branch.
    return true;
	}

	//-------------------------------------------------
  //-------------------------------------------------
	public void onConnectionFailed(ConnectionResult result)
	{
		if (mResolvingError)
			return; // Already attempting to resolve an error.

		if (result.hasResolution())
		{
			try
			{
				// Both flags are set before launching. A further failure callback during
				// resolution is then ignored, and the host knows to route the result back here.
				mResolvingError = true;
				mWaitingForActivityResult = true;
				// The outcome returns through onActivityResult with REQUEST_RESOLVE_ERROR.
				result.startResolutionForResult(mActivity, REQUEST_RESOLVE_ERROR);
			}
			catch (IntentSender.SendIntentException e)
			{
				// There was an error with the resolution intent. Try again.
				mGoogleApiClient.connect();
			}
		}
		else
			sendMessageToApp(GoogleSignInManagerEnums.RETURN_GOOGLE_SIGN_IN_FAILURE.ordinal(), "Google Sign in failure");
	}

	//-------------------------------------------------
  //-------------------------------------------------
	public void onActivityResult(int z_requestCode, int z_resultCode, Intent z_intentData)
	{
		// Cleared for every request code, including codes this class does not handle.
		mWaitingForActivityResult = false;

		if(z_requestCode == REQUEST_RESOLVE_ERROR)
		{
			mResolvingError = false;
			if(z_resultCode == Activity.RESULT_OK)
			{
				// Make sure the app is not already connected or attempting to connect
				if(!mGoogleApiClient.isConnecting() && !mGoogleApiClient.isConnected())
					mGoogleApiClient.connect();
			}
			else
				sendMessageToApp(GoogleSignInManagerEnums.RETURN_GOOGLE_SIGN_IN_FAILURE.ordinal(), "Google Sign in failure");
		}
		else if (z_requestCode == RC_GET_TOKEN)
		{
			// A null or unsuccessful result falls to the failure message.
			GoogleSignInResult z_result = Auth.GoogleSignInApi.getSignInResultFromIntent(z_intentData);
      if(z_result != null && z_result.isSuccess())
      {
      	GoogleSignInAccount z_acct = z_result.getSignInAccount();
      	JSONObject z_return_jsonObject = new JSONObject();
      	try
      	{
	      	// The reply is a JSON object with token and email fields. A null value leaves its
	      	// field out, because JSONObject.put removes the key when given null.
	      	z_return_jsonObject.put("token"	, z_acct.getIdToken());
	      	z_return_jsonObject.put("email"	, z_acct.getEmail());
      	}
      	catch(JSONException jsone) {}
				
				// A JSONException is ignored, so the success message still carries whatever fields
				// were added before it.
				String param = z_return_jsonObject.toString();
				sendMessageToApp(GoogleSignInManagerEnums.RETURN_GOOGLE_SIGN_IN_SUCCESS.ordinal(), param);
      }
      else
      {
				sendMessageToApp(GoogleSignInManagerEnums.RETURN_GOOGLE_SIGN_IN_FAILURE.ordinal(), "Google Sign in failure");
      }
		}
	}

	//-------------------------------------------------
  //-------------------------------------------------
	@Override
  public void onConnected(Bundle bundle)
	{
		// Set before launching so the host knows an RC_GET_TOKEN result is pending.
		mWaitingForActivityResult = true;

		Intent z_signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
		// Launched on the hosting activity. Its result comes back through onActivityResult with
		// RC_GET_TOKEN.
		SlateMathV2Activity.getActivity().startActivityForResult(z_signInIntent, RC_GET_TOKEN);

    Log.i("SLATEMATH", "onConnected");	
	}

	//-------------------------------------------------
  //-------------------------------------------------
	@Override
  public void onConnectionSuspended(int i)
	{
		Log.i("SLATEMATH", "GoogleApiClient connection suspended - reconnect now");
    // A successful reconnect calls onConnected again, which launches the sign-in activity again.
    mGoogleApiClient.connect();
	}

	//-------------------------------------------------
  //-------------------------------------------------
	private void login()
	{
		if(mClientId == null)
		{
			boolean z_isDebugBuild = false;
			// A set FLAG_DEBUGGABLE in the application info selects the debug client ID; otherwise
			// the release ID is used.
			int z_flags = SlateMathV2Activity.getActivity().getApplicationInfo().flags;
			if((z_flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
				z_isDebugBuild = true;

			if(z_isDebugBuild)
				mClientId = "YOUR_DEBUG_CLIENT_ID.apps.googleusercontent.com";
			else
				mClientId = "YOUR_RELEASE_CLIENT_ID.apps.googleusercontent.com";
		}

		// Builds the client only on the first call. Later calls reuse it, with the client ID
		// chosen on that first call.
		initGoogleApiClient();
		// A client still connected from an earlier sign-in reports no new connection.
		if(mGoogleApiClient.isConnected())
			onConnected(null);
		else
			mGoogleApiClient.connect();
	}

	//-------------------------------------------------
  //-------------------------------------------------
	private void logout()
	{
		// If the client was never built or is not connected, sign-out failure is reported at once,
		// without calling the API.
		if(mGoogleApiClient != null && mGoogleApiClient.isConnected())
			signOut();
		else
			sendMessageToApp(GoogleSignInManagerEnums.RETURN_GOOGLE_SIGN_OUT_FAILURE.ordinal(), "Google Sign out failure");
	}

	//-------------------------------------------------
  //-------------------------------------------------
	private void signOut()
	{
 		// The callback runs later, on completion. Its message, not this call, tells the app the
 		// outcome.
 		Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
			new ResultCallback<Status>()
			{
				//-------------------------------------------------
	      //-------------------------------------------------
				@Override
        public void onResult(Status status)
				{
          Log.i("SLATEMATH", "signOut:onResult:" + status);
          if(status.isSuccess())
          {
						sendMessageToApp(GoogleSignInManagerEnums.RETURN_GOOGLE_SIGN_OUT_SUCCESS.ordinal(), "Google Sign out success");
            // Disconnecting after success sends the next login through connect() and onConnected,
            // not the already-connected path.
            mGoogleApiClient.disconnect();
          }
          else
          	sendMessageToApp(GoogleSignInManagerEnums.RETURN_GOOGLE_SIGN_OUT_FAILURE.ordinal(), "Google Sign out failure");
      	}
    	}
		);
	}

	//-------------------------------------------------
  //-------------------------------------------------
	private void initGoogleApiClient()
	{
		// Returns early once the client is built, so the options below are fixed by the first
		// call.
		if(mGoogleApiClient != null)
			return;
		
		// Asks for an ID token for mClientId and for the account email, the two fields
		// onActivityResult returns.
		GoogleSignInOptions z_gso = new GoogleSignInOptions.Builder(  GoogleSignInOptions.DEFAULT_SIGN_IN)
																		.requestIdToken(mClientId)
																		.requestEmail()
																		.build();

		// This object is both the connection listener and the failure listener, so connect()
		// outcomes land in onConnected or onConnectionFailed.
		mGoogleApiClient = new GoogleApiClient.Builder(SlateMathV2Activity.getActivity())
																		.addApi(Auth.GOOGLE_SIGN_IN_API, z_gso)
																		.addConnectionCallbacks(this)
																		.addOnConnectionFailedListener(this)
																		.build();
	}

	/**
	 * Lets the hosting activity check whether an activity launched here is still waiting for its
	 * result.
	 */
	public boolean isWaitingForActivityResult()
	{
		return mWaitingForActivityResult;
	}
}
