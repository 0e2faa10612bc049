/*
 * Checks the interstitial and incentivized ad calls through the Haxe listener: each fetch should
 * make its tag ready, and each show should report a fixed sequence of events.
 */
package co.cyrario.extension;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.haxe.lime.GameTestBase;
import org.junit.Before;
import org.junit.Test;

// The host's GameActivity runs DDHeyzap.onCreate, which starts the SDK and sets its listeners.
// Ads stay fetched for the process, so each test uses tags of its own.
public class DDHeyzapTest extends GameTestBase {

	@Before
	public void listen() {
		DDHeyzap.setHaxeListener(haxe);
	}

	@Test
	public void fetchInterstitialMakesItReady() {
		assertFalse(DDHeyzap.isInterstitialReady("menu"));
		DDHeyzap.fetchInterstitial("menu");
		assertEvents("interstitial_ready menu");
		assertTrue(DDHeyzap.isInterstitialReady("menu"));
	}

	@Test
	public void showInterstitialShowsAFetchedAdOnce() {
		DDHeyzap.fetchInterstitial("level");
		events.clear();
		DDHeyzap.showInterstitial("level");
		// Show then hide are expected in that order; a second show of the same tag fails, since
		// the fetched ad was used.
		assertEvents("interstitial_show level", "interstitial_hide level");
		DDHeyzap.showInterstitial("level");
		assertEvents("interstitial_failed_show level");
	}

	@Test
	public void fetchIncentivizedMakesItReady() {
		assertFalse(DDHeyzap.isIncentivizedReady("shop"));
		DDHeyzap.fetchIncentivized("shop");
		assertEvents("incentivized_ready shop");
		assertTrue(DDHeyzap.isIncentivizedReady("shop"));
	}

	@Test
	public void showIncentivizedShowsTheAdAndGrantsTheRewardOnce() {
		DDHeyzap.fetchIncentivized("revive");
		events.clear();
		DDHeyzap.showIncentivized("revive");
		// The reward event comes between show and hide, and a repeat show fails instead of
		// granting it again.
		assertEvents("incentivized_show revive", "incentivized_complete revive", "incentivized_hide revive");
		DDHeyzap.showIncentivized("revive");
		assertEvents("incentivized_failed_show revive");
	}
}
