// Stand-in for the Lime engine (the host program): the activity that Lime generates. It sets the
// Extension statics, creates the app's extensions and forwards the activity's lifecycle to them.
package org.haxe.lime;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.haxe.extension.Extension;

/**
 * Lime's activity also forwards callbacks such as onNewIntent, onSaveInstanceState and onLowMemory
 * to extensions, while this stub forwards only the lifecycle methods shown.
 */
public class GameActivity extends Activity {

	private final List<Extension> extensions = new ArrayList<Extension>();

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Extension.mainActivity = this;
		Extension.assetManager = getAssets();
		Extension.callbackHandler = new Handler(Looper.getMainLooper());

		extensions.add(new co.cyrario.ddnotif.DDNotif());
		extensions.add(new co.cyrario.extension.DDFirebase());
		extensions.add(new co.cyrario.extension.DDHeyzap());
		extensions.add(new co.cyrario.extension.KiziExtension());

		for (Extension extension : extensions) extension.onCreate(savedInstanceState);
	}

	@Override
	protected void onRestart () {
		super.onRestart();
		for (Extension extension : extensions) extension.onRestart();
	}

	@Override
	protected void onStart () {
		super.onStart();
		for (Extension extension : extensions) extension.onStart();
	}

	@Override
	protected void onResume () {
		super.onResume();
		for (Extension extension : extensions) extension.onResume();
	}

	@Override
	protected void onPause () {
		super.onPause();
		for (Extension extension : extensions) extension.onPause();
	}

	@Override
	protected void onStop () {
		super.onStop();
		for (Extension extension : extensions) extension.onStop();
	}

	@Override
	protected void onDestroy () {
		for (Extension extension : extensions) extension.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		for (Extension extension : extensions) {
			if (!extension.onActivityResult(requestCode, resultCode, data)) return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
