/*
 * Android extension that, on its first onCreate in a process, calls showSplash with a ten-second
 * duration and keeps a Haxe receiver for events. A static flag makes sure the splash request
 * happens once per process. callHaxe calls the receiver's onEvent directly on the current thread,
 * unlike the classes that post through callbackHandler.
 */
package co.cyrario.extension;

import android.content.Intent;
import android.os.Bundle;

import org.haxe.extension.Extension;
import org.haxe.lime.HaxeObject;

public class KiziExtension extends Extension 
{		
	static HaxeObject _haxeObject = null;	
	
	/**
	 * Static, so it lasts across activity recreation for the whole life of the process.
	 */
	static Boolean seenSplash = false;

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{	
		if (!seenSplash)
		{
			// 10*1000 = 10000 milliseconds, which is ten seconds.
			showSplash(10*1000);
			seenSplash = true;
		}		
	}
	
	@Override
	public void onStart()
	{
	}
	
	@Override
	public void onResume()
	{
	}
	
	@Override
	public void onPause()
	{
	}
	
	@Override
	public void onStop()
	{
	}
	
	@Override
	public void onDestroy()
	{
	}

	@Override
	public void onRestart()
	{
	}
	
	public static void setHaxeListener(HaxeObject haxeObject)
	{
		_haxeObject = haxeObject;
	}
	
	public static void callHaxe(final String eventName, final String eventData)
	{
		if (_haxeObject != null)
		{
			// Runs synchronously on the calling thread; the event is skipped if no receiver has
			// been set.
			_haxeObject.call2("onEvent", eventName, eventData);			
		}
	}
		
	public static void showSplash(final int showDurationMillis)
    {
		
    }
	
	public static void showBackDialog()
    {
    }
	
	public static void showRateDialog()
    {
    }
	
}
