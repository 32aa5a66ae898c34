/*
 * Holds back Runnables while no Activity is attached: pause detaches the activity, run and
 * runOnUiThread queue their work while it is detached, and resume attaches the new activity and
 * drains both queues in the order the tasks were added.
 */
package ru.zendavex.utill;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StateHandler {
	private final List<Runnable> queueBuffer = Collections.synchronizedList(new ArrayList<Runnable>());
	private final List<Runnable> queueBufferUI = Collections.synchronizedList(new ArrayList<Runnable>());
	private Activity activity;

	public final synchronized void resume(Activity activity) {
		this.activity = activity;

		// The plain queue is drained first. Both queues then run on the thread that called resume;
		// tasks from the UI queue are run directly there, not posted through runOnUiThread.
		while (queueBuffer.size() > 0) {
			Runnable runnable = queueBuffer.get(0);
			queueBuffer.remove(0);
			runnable.run();
		}

		while (queueBufferUI.size() > 0) {
			Runnable runnable = queueBufferUI.get(0);
			queueBufferUI.remove(0);
			runnable.run();
		}
	}

	public final synchronized void pause() {
		this.activity = null;
	}

	public final synchronized void run(Runnable runnable) {
		if (activity == null) {
			queueBuffer.add(runnable);
		} else {
			runnable.run();
		}
	}

	public final synchronized void runOnUiThread(Runnable runnable) {
		if (activity == null) {
			queueBufferUI.add(runnable);
		} else {
			activity.runOnUiThread(runnable);
		}
	}
}
