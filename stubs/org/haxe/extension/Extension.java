// Stand-in for the Lime engine (the host program): the base class of an extension, as the
// project's code uses it. Lime's activity sets the statics and forwards its lifecycle.
package org.haxe.extension;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;

public class Extension {

	public static Activity mainActivity;
	public static AssetManager assetManager;
	public static Handler callbackHandler;

	public boolean onActivityResult (int requestCode, int resultCode, Intent data) {
		return true;
	}

	public void onCreate (Bundle savedInstanceState) {}

	public void onRestart () {}

	public void onStart () {}

	public void onResume () {}

	public void onPause () {}

	public void onStop () {}

	public void onDestroy () {}
}
