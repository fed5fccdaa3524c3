/*
 * Runs a one-shot timeout on its own Timer; when it fires, it cancels the timer and calls
 * FeedBack(true) unless stop cleared the callback first.
 */
package com.cm.update;

import java.util.Timer;
import java.util.TimerTask;

public class TimerElapseCheck {
	Timer timer;
	IFunctionCallback mCallback;

	public TimerElapseCheck(int seconds, IFunctionCallback callback) {
		
		mCallback = callback;
		timer = new Timer();
		// The delay is in milliseconds, so 30 seconds becomes 30000.
		timer.schedule(new TimerTestTask(), seconds * 1000);
	}
	
	public void stop(){
		timer.cancel();
		mCallback = null;
	}

	class TimerTestTask extends TimerTask {
		public void run() {
			System.out.println("In TimerTestTask, execute run method.");
			timer.cancel();
			if (mCallback != null)
				mCallback.FeedBack(true);
		}
	}

	 
}
