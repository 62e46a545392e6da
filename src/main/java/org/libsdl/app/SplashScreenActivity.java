/*
 * Starts SlateMathV2Activity as soon as it is created; it shows nothing and does not finish
 * itself.
 */
package org.libsdl.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SplashScreenActivity extends Activity { 
	@Override 
    public void onCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState); 
    	startActivity(new Intent(this, SlateMathV2Activity.class)); 
    } 
}
