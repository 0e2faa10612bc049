// Stand-in for the Lime engine (the host program): a handle to an object on the Haxe side. In the
// game, call2 runs that object's function; here the Haxe side (the start's runner, a test)
// overrides it to receive the event.
package org.haxe.lime;

public class HaxeObject {

	public Object call2 (String function, Object arg0, Object arg1) {
		return null;
	}
}
