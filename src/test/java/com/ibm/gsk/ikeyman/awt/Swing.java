/*
 * Swing test helpers. onEdt runs a task on the event thread and hands its result or failure back
 * to the test thread. waitFor repeats such a task until it gives a result, find walks a
 * container's component tree, and errorPane and dismissError locate and close a showing option
 * pane. onEdt uses invokeAndWait, so it must be called from the test thread, not from the event
 * thread.
 */
package com.ibm.gsk.ikeyman.awt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Finds and drives the windows of the tests on the event thread, waiting for them to show.
 */
class Swing {

	/**
	 * Returns the first showing dialog's option pane of any kind; dismissError checks that it is
	 * an error message. Gives null when none shows.
	 */
	static JOptionPane errorPane() {
		for (Window window : Window.getWindows()) {
			if (window.isShowing() && window instanceof JDialog) {
				List<JOptionPane> panes = find((JDialog) window, JOptionPane.class);
				if (!panes.isEmpty()) {
					return panes.get(0);
				}
			}
		}
		return null;
	}

	/** Waits for the error message, presses its OK button and returns the message. */
	static String dismissError() throws Exception {
		JOptionPane pane = waitFor(Swing::errorPane);
		String message = onEdt(() -> {
			// An assertion failure here is thrown on the event thread, and onEdt rethrows it on
			// the test thread.
			assertEquals(JOptionPane.ERROR_MESSAGE, pane.getMessageType());
			find(pane, JButton.class).get(0).doClick();
			return String.valueOf(pane.getMessage());
		});
		// Waits for the pane to close, so that the next lookup cannot find the same message again.
		waitFor(() -> errorPane() == null);
		return message;
	}

	static <T extends Component> List<T> find(Container root, Class<T> type) {
		List<T> found = new ArrayList<>();
		// Depth-first: each match comes before the matches nested inside it. The root itself is
		// not checked.
		for (Component child : root.getComponents()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Container) {
				found.addAll(find((Container) child, type));
			}
		}
		return found;
	}

	/** Polls the probe on the event thread until it gives something other than null or false. */
	static <T> T waitFor(Callable<T> probe) throws Exception {
		long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
		while (true) {
			T value = onEdt(probe);
			// Treating Boolean.FALSE as "not yet" lets boolean probes such as dialog::isShowing be
			// polled.
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			if (System.nanoTime() > deadline) {
				fail("timed out waiting on the window");
			}
			Thread.sleep(20);
		}
	}

	static <T> T onEdt(Callable<T> task) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Throwable> failure = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				// The lambda cannot assign locals, so the result and failure travel through
				// AtomicReferences.
				result.set(task.call());
			} catch (Throwable e) {
				failure.set(e);
			}
		});
		// Errors such as assertion failures are rethrown unchanged, so they fail the test with
		// their own message.
		if (failure.get() instanceof Error) {
			throw (Error) failure.get();
		} else if (failure.get() != null) {
			throw (Exception) failure.get();
		}
		return result.get();
	}
}
