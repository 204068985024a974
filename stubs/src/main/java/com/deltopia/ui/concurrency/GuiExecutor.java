/* Stand-in for the maker's utility library (com.deltopia): only the members the plug-in calls. */
package com.deltopia.ui.concurrency;

import java.util.concurrent.Executor;

import org.eclipse.swt.widgets.Display;

/** Runs tasks on the SWT user-interface thread. */
public final class GuiExecutor implements Executor {
	private static final GuiExecutor INSTANCE = new GuiExecutor();

	public static GuiExecutor instance() {
		return INSTANCE;
	}

	/** Runs the task later on the display's thread; nothing happens once the display is disposed. */
	public void asyncExec(Display display, Runnable task) {
		if (display != null && !display.isDisposed()) {
			display.asyncExec(task);
		}
	}

	/** Runs the task later on the default display's thread. */
	@Override
	public void execute(Runnable task) {
		asyncExec(Display.getDefault(), task);
	}
}
