/*
 * Connects the Heyzap ad SDK to Haxe code. onCreate starts the SDK on the UI thread and then
 * registers status listeners. Static methods let Haxe fetch, show and check interstitial and
 * incentivized ads. The registered listeners turn SDK callbacks into an event name plus ad tag and
 * pass them to one Haxe object through callHaxe. Events that arrive before setHaxeListener has
 * been called are dropped.
 */
package co.cyrario.extension;

import android.content.Intent;
import android.os.Bundle;

import com.heyzap.sdk.ads.HeyzapAds;
import com.heyzap.sdk.ads.IncentivizedAd;
import com.heyzap.sdk.ads.InterstitialAd;

import org.haxe.extension.Extension;
import org.haxe.lime.HaxeObject;

public class DDHeyzap extends Extension 
{		
	/**
	 * One Haxe receiver shared by every static method here; it stays null until setHaxeListener
	 * runs, and callHaxe skips events while it is null.
	 */
	static HaxeObject _haxeObject = null;	

	/**
	 * Passed to HeyzapAds.start in onCreate as the publisher identifier.
	 */
	private static String publisherID = "YOUR_HEYZAP_PUBLISHER_ID";
	
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Returns true for every request code, without looking at the result code or the intent.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// Start and listener setup run in one Runnable, in that order, so the listeners are
		// registered only after HeyzapAds.start has been called.
		mainActivity.runOnUiThread(new Runnable()
        {
            public void run() 
            {
				HeyzapAds.start(publisherID, mainActivity, 1);
				setupListeners();                
            }
        });
	}
	
	/**
	 * Returns at once; the result arrives later as an interstitial_ready or
	 * interstitial_failed_fetch event from intListener.
	 */
	public static void fetchInterstitial(final String tag)
	{
	    mainActivity.runOnUiThread(new Runnable()
	    {
	        public void run() 
	        {
	        	InterstitialAd.fetch(tag);
	        }
	    });
	}
	
	/**
	 * The outcome is reported through intListener as interstitial_show, interstitial_hide or
	 * interstitial_failed_show.
	 */
	public static void showInterstitial(final String tag)
	{
	    mainActivity.runOnUiThread(new Runnable()
	    {
	        public void run() 
	        {
	        	InterstitialAd.display(mainActivity, tag);
	        }
	    });
	}
	
	/**
	 * Unlike fetch and show, this query runs directly on the caller's thread rather than being
	 * posted to the UI thread.
	 */
	public static boolean isInterstitialReady(final String tag)
	{
		return InterstitialAd.isAvailable(tag);		
	}
	
    /**
     * The result arrives later as an incentivized_ready or incentivized_failed_fetch event from
     * incListener.
     */
    public static void fetchIncentivized(final String tag)
    {
        mainActivity.runOnUiThread(new Runnable()
        {
            public void run() 
            {
                IncentivizedAd.fetch(tag);
            }
        });
    }
    
    /**
     * Whether the viewer finished the ad is reported separately, through the incentive result
     * listener, as incentivized_complete or incentivized_incomplete.
     */
    public static void showIncentivized(final String tag)
    {
        mainActivity.runOnUiThread(new Runnable()
        {
            public void run() 
            {
		        IncentivizedAd.display(mainActivity, tag);
            }
        });
    }    
    
    public static boolean isIncentivizedReady(final String tag)
    {
    	return IncentivizedAd.isAvailable(tag);     	
    }
    
	/**
	 * Replaces any earlier receiver; passing null stops all event delivery.
	 */
	public static void setHaxeListener(HaxeObject haxeObject)
	{
		_haxeObject = haxeObject;
	}
	
	/**
	 * Calls onEvent synchronously on whatever thread invokes this method; nothing is posted to a
	 * handler.
	 */
	public static void callHaxe(final String eventName, final String eventData)
	{
		if (_haxeObject != null)
		{
			_haxeObject.call2("onEvent", eventName, eventData);
		}
	}
	
	/**
	 * The lifecycle hooks from here down are empty, so pausing or stopping the activity sends
	 * nothing to the SDK.
	 */
	@Override
	public void onPause()
	{
	}
	
	@Override
	public void onResume()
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
	
	@Override
	public void onStart()
	{
	}
	
	@Override
	public void onStop()
	{
	}
	
    /**
     * Called from onCreate after HeyzapAds.start.
     */
    public static void setupListeners()
    {
       	// Each listener maps SDK callbacks to event names with a fixed prefix and uses the ad tag
       	// as event data.
       	HeyzapAds.OnStatusListener vidListener = new HeyzapAds.OnStatusListener() 
    	{
			@Override
			public void onAvailable(String tag) 
			{
				callHaxe("video_ready", tag);
			}

			@Override
			public void onShow(String tag) 
			{
				callHaxe("video_show", tag);				
			}

			@Override
			public void onClick(String tag) 
			{
				callHaxe("video_click", tag);
			}
			
			@Override
			public void onHide(String tag) 
			{
				callHaxe("video_hide", tag);
			}

			@Override
			public void onFailedToFetch(String tag) 
			{
				callHaxe("video_failed_fetch", tag);
			}
			
			@Override
			public void onFailedToShow(String tag) 
			{
				callHaxe("video_failed_show", tag);
			}
			
			// Audio callbacks have no tag, so an empty string is sent as the data.
			@Override
			public void onAudioStarted() 
			{
				callHaxe("audio_started", "");
			}
			
			@Override
			public void onAudioFinished() 
			{
				callHaxe("audio_finished", "");
			}
        };
        
       	// Listener with the interstitial_ prefix, attached to InterstitialAd below.
       	HeyzapAds.OnStatusListener intListener = new HeyzapAds.OnStatusListener() 
    	{
			@Override
			public void onAvailable(String tag) 
			{
				callHaxe("interstitial_ready", tag);
			}

			@Override
			public void onShow(String tag) 
			{
				callHaxe("interstitial_show", tag);				
			}

			@Override
			public void onClick(String tag) 
			{
				callHaxe("interstitial_click", tag);
			}
			
			@Override
			public void onHide(String tag) 
			{
				callHaxe("interstitial_hide", tag);
			}

			@Override
			public void onFailedToFetch(String tag) 
			{
				callHaxe("interstitial_failed_fetch", tag);
			}
			
			@Override
			public void onFailedToShow(String tag) 
			{
				callHaxe("interstitial_failed_show", tag);
			}

			@Override
			public void onAudioStarted() 
			{
				// The audio event names are the same in all three listeners, so these events do
				// not say which ad type is playing.
				callHaxe("audio_started", "");
			}
			
			@Override
			public void onAudioFinished() 
			{
				callHaxe("audio_finished", "");
			}
        };
        
       	// Listener with the incentivized_ prefix, attached to IncentivizedAd below.
       	HeyzapAds.OnStatusListener incListener = new HeyzapAds.OnStatusListener() 
    	{
			@Override
			public void onAvailable(String tag) 
			{
				callHaxe("incentivized_ready", tag);
			}

			@Override
			public void onShow(String tag) 
			{
				callHaxe("incentivized_show", tag);				
			}

			@Override
			public void onClick(String tag) 
			{
				callHaxe("incentivized_click", tag);
			}
			
			@Override
			public void onHide(String tag) 
			{
				callHaxe("incentivized_hide", tag);
			}

			@Override
			public void onFailedToFetch(String tag) 
			{
				callHaxe("incentivized_failed_fetch", tag);
			}

			@Override
			public void onFailedToShow(String tag) 
			{
				callHaxe("incentivized_failed_show", tag);
			}
			@Override
			public void onAudioStarted() 
			{
				callHaxe("audio_started", "");
			}
			
			@Override
			public void onAudioFinished() 
			{
				callHaxe("audio_finished", "");
			}
        };
        
 	    // Set up Heyzap callbacks
        InterstitialAd.setOnStatusListener(intListener);
 	    IncentivizedAd.setOnStatusListener(incListener); 
 	    
 	    // Separate from the status listener, this reports whether an incentivized ad was watched
 	    // to the end.
 	    IncentivizedAd.setOnIncentiveResultListener(new HeyzapAds.OnIncentiveResultListener() 
 	    {
 	    	@Override
 	    	public void onComplete(String tag) 
 	    	{
 				callHaxe("incentivized_complete", tag);
 	    	}

 	    	@Override
 	    	public void onIncomplete(String tag) 
 	    	{
 				callHaxe("incentivized_incomplete", tag);
 	    	}
 	    });
    }
	
}
