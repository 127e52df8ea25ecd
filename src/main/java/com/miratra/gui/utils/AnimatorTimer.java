package com.miratra.gui.utils;

import com.miratra.gui.utils.interfaces.AbstractAnimator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

/**
 * Drives an AbstractAnimator from a Swing timer, so frames run on the event dispatch thread.
 * The timer ticks every delay milliseconds; a frame is made every getFrequence() / delay ticks
 * (at least every tick). When animateNextFrame returns false the timer stops and
 * animationFinished is called.
 */
public class AnimatorTimer implements ActionListener
{

	private final AbstractAnimator animator;
	private final Timer timer;
	private final int delay;
	private long idleCount;


	public AnimatorTimer(int delay, AbstractAnimator animator)
	{
		this.animator = animator;
		this.delay = Math.max(1, delay);
		this.timer = new Timer(this.delay, this);
	}


	public void start()
	{
		if (timer.isRunning())
			return;
		idleCount = 0;
		animator.animationStarted();
		timer.start();
	}


	public void actionPerformed(ActionEvent e)
	{
		// For example, a 50 ms timer with a frequence of 200 ms makes a frame every 4th tick,
		// passing 3 idle ticks.
		long ticksPerFrame = Math.max(1, animator.getFrequence() / delay);
		if (idleCount + 1 < ticksPerFrame)
		{
			idleCount++;
			return;
		}
		long idle = idleCount;
		idleCount = 0;
		if (!animator.animateNextFrame(idle))
		{
			timer.stop();
			animator.animationFinished();
		}
	}
}
