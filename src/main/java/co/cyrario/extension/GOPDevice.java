/*
 * Keeps one Haxe receiver for device events and forwards event name and data pairs to its onEvent
 * method, posting each call through Extension.callbackHandler.
 */
package co.cyrario.extension;

import org.haxe.extension.Extension;
import org.haxe.lime.HaxeObject;

public class GOPDevice
{
	static HaxeObject _haxeObject = null;	
	
	public GOPDevice()
	{
	}
	
    public static void getAdvertiseIdAsync()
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
			// Posting defers the call to the handler's thread, so callHaxe returns before onEvent
			// runs.
			Extension.callbackHandler.post(new Runnable() {
                @Override
                public void run() {
			        _haxeObject.call2("onEvent", eventName, eventData);
                }
			}); 
		}
	}
}
