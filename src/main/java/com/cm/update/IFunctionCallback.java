/*
 * Single yes/no callback; TimerElapseCheck calls it with true on expiry.
 */
package com.cm.update;

public interface IFunctionCallback {
	void FeedBack(boolean yes);
}
