package com.raldator.sdk.app.widget.crouton;

/**
 * Notifies a Crouton about it's lifecycle on screen.
 */
public interface LifecycleCallback {
	/**
	 * Called once the Crouton is on screen.
	 */
	void onDisplayed();

	/**
	 * Called after the Crouton is removed.
	 */
	void onRemoved();
}
