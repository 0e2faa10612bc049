/*
 * Keeps a Haxe receiver and an init flag for ad events. callHaxe forwards an event name and data
 * to the receiver's onEvent method, posted through Extension.callbackHandler, and only when a
 * receiver has been set.
 */
package co.cyrario.extension;

import org.haxe.extension.Extension;
import org.haxe.lime.HaxeObject;

public class GOPZenritoAds
{		
	static HaxeObject _haxeObject = null;	
	/**
	 * Set by init and never cleared, so repeated init calls have no further effect.
	 */
	static Boolean 	inited = false;
	
	public GOPZenritoAds()
	{		
	}
	
	public static void init()
	{
		if (!inited)
		{			
			inited = true;
		}
	}
	
	public static void requestAd()
	{
	}
	
	public static void displayAd()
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
			// The onEvent call runs later on the handler's thread, not inside callHaxe.
			Extension.callbackHandler.post(new Runnable() {
                @Override
                public void run() {
			        _haxeObject.call2("onEvent", eventName, eventData);
                }
			}); 
		}
	}
}
