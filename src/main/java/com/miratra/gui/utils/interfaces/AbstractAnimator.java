package com.miratra.gui.utils.interfaces;

/**
 * Something animated by an AnimatorTimer.
 */
public interface AbstractAnimator
{

	/**
	 * Called once when the timer starts.
	 */
	void animationStarted();

	/**
	 * Advances the animation by one frame. idleCount is the number of timer ticks skipped since
	 * the previous frame. Returns false when the animation is over.
	 */
	boolean animateNextFrame(long idleCount);

	/**
	 * Time in milliseconds between two frames; the timer rounds it down to whole ticks.
	 */
	long getFrequence();

	/**
	 * Called once after the last frame.
	 */
	void animationFinished();
}
