/*
 * These tests run the graphical key manager's main on its own thread with a database path and
 * drive its Swing windows from the test thread. The Swing helpers do the work: onEdt runs code on
 * the event thread, find gathers components, waitFor polls until a result, and dismissError closes
 * an error message and returns its text. Each test calls start, answers the PasswordDialog, and
 * calls finish to wait for main to return; anything main throws is carried to finish through
 * appFailure. After each test, stop closes every window so that main can return.
 */
package com.ibm.gsk.ikeyman.awt;

import static com.ibm.gsk.ikeyman.awt.Swing.dismissError;
import static com.ibm.gsk.ikeyman.awt.Swing.find;
import static com.ibm.gsk.ikeyman.awt.Swing.onEdt;
import static com.ibm.gsk.ikeyman.awt.Swing.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.gsk.ikeyman.Ikeyman;
import com.ibm.gsk.ikeyman.basic.KMSystem;
import com.ibm.gsk.ikeyman.basic.KeyStoreManager;
import com.ibm.gsk.ikeyman.cli.CLIKeyStoreManager;

import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JPasswordField;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IkeymanTest {

	@TempDir
	Path dir;

	/**
	 * This stays null until start runs, and stop checks for that.
	 */
	private Thread app;
	/**
	 * Written on the app thread and read on the test thread, so an atomic reference is used.
	 */
	private final AtomicReference<Throwable> appFailure = new AtomicReference<>();

	@AfterEach
	void stop() throws Exception {
		// a prompt that is closed may be followed by another, so close windows until main returns
		long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
		// Each pass disposes all windows on the event thread and then waits up to 100 ms for main,
		// repeating until main ends or 10 seconds pass.
		do {
			onEdt(() -> {
				for (Window window : Window.getWindows()) {
					window.dispose();
				}
				return null;
			});
			if (app != null) {
				app.join(100);
			}
		} while (app != null && app.isAlive() && System.nanoTime() < deadline);
	}

	@Test
	void newDatabaseIsCreatedStashedAndListed() throws Exception {
		Path file = dir.resolve("new.kdb");
		start(file);

		PasswordDialog prompt = waitForPrompt(null);
		onEdt(() -> {
			List<JPasswordField> fields = find(prompt, JPasswordField.class);
			// A new database's prompt has two fields, for the password and its confirmation, where
			// an existing file's prompt has one.
			assertEquals(2, fields.size());
			fields.get(0).setText("Passw0rd!");
			fields.get(1).setText("Passw0rd!");
			// The checkbox is found by its localized text, so the lookup follows the resource
			// strings.
			button(prompt, JCheckBox.class, Ikeyman.getNLSResString("GUI_LABEL_STASH_PASSWORD")).doClick();
			return null;
		});
		click(prompt, "GUI_BUTTON_LABEL_OK");

		// This returns only once the list is not empty; the new database already shows labels,
		// which are compared with the file's labels below.
		List<Object> shown = waitForLabels();
		// Main must have returned before the file and stash are read.
		finish();
		assertTrue(Files.exists(file));
		KeyStoreManager kdb = new KeyStoreManager(1, file.toString(), "Passw0rd!", 0);
		kdb.open();
		assertEquals(new ArrayList<>(kdb.getKeyLabelList()), shown);
		kdb.close();
		assertTrue(Files.exists(dir.resolve("new.sth")));
		assertEquals("Passw0rd!", CLIKeyStoreManager.getStashedPassword(file.toString()));
	}

	@Test
	void wrongPasswordIsReportedAndAskedAgain() throws Exception {
		Path file = dir.resolve("old.kdb");
		// The database exists before start, so the prompt asks for a single password.
		KeyStoreManager kdb = new KeyStoreManager(1, file.toString(), "Right0ne!", 0);
		kdb.createKeyStore();
		List<Object> labels = new ArrayList<>(kdb.getKeyLabelList());
		kdb.close();
		start(file);

		PasswordDialog first = waitForPrompt(null);
		assertEquals(1, onEdt(() -> find(first, JPasswordField.class).size()));
		type(first, "Wr0ngOne!");
		click(first, "GUI_BUTTON_LABEL_OK");
		// The invalid-password message must appear and be closed before a second prompt can
		// follow.
		assertEquals(KMSystem.getNLSErrString("GSKKM_ERR_DATABASE_INVALID_PASSWORD"), dismissError());

		// Passing the first dialog stops it from being returned again while it still shows.
		PasswordDialog second = waitForPrompt(first);
		type(second, "Right0ne!");
		click(second, "GUI_BUTTON_LABEL_OK");

		assertEquals(labels, waitForLabels());
		finish();
	}

	@Test
	void cancelLeavesTheWindowEmpty() throws Exception {
		start(dir.resolve("none.kdb"));

		click(waitForPrompt(null), "GUI_BUTTON_LABEL_CANCEL");

		// On cancel no file is written, so the folder stays empty.
		finish();
		// the window stays, with nothing listed
		assertEquals(List.of(), onEdt(IkeymanTest::listed));
		try (Stream<Path> files = Files.list(dir)) {
			assertEquals(0, files.count());
		}
	}

	private void start(Path file) {
		app = new Thread(() -> {
			try {
				Ikeyman.main(new String[] { file.toString() });
			} catch (Throwable e) {
				// Throwable is caught so that errors, failed assertions among them, also reach
				// finish.
				appFailure.set(e);
			}
		}, "Ikeyman.main");
		app.start();
	}

	/** Waits for Ikeyman.main to return and checks that it threw nothing. */
	private void finish() throws Exception {
		app.join(10_000);
		assertFalse(app.isAlive(), "Ikeyman.main still runs");
		assertNull(appFailure.get());
	}

	private static PasswordDialog waitForPrompt(PasswordDialog previous) throws Exception {
		return waitFor(() -> {
			for (Window window : Window.getWindows()) {
				// With previous null, any showing password dialog is returned.
				if (window != previous && window.isShowing() && window instanceof PasswordDialog) {
					return (PasswordDialog) window;
				}
			}
			return null;
		});
	}

	private static KMFrame frame() {
		for (Window window : Window.getWindows()) {
			if (window.isShowing() && window instanceof KMFrame) {
				return (KMFrame) window;
			}
		}
		throw new AssertionError("no key manager window");
	}

	private static List<Object> waitForLabels() throws Exception {
		// Returning null while the list is empty makes waitFor keep polling.
		return waitFor(() -> listed().isEmpty() ? null : listed());
	}

	/** The labels that the key manager window lists. */
	private static List<Object> listed() {
		// The first JList in the window is taken as the label list.
		ListModel<?> model = find(frame(), JList.class).get(0).getModel();
		List<Object> items = new ArrayList<>();
		for (int i = 0; i < model.getSize(); i++) {
			items.add(model.getElementAt(i));
		}
		return items;
	}

	private static void type(PasswordDialog prompt, String password) throws Exception {
		onEdt(() -> {
			find(prompt, JPasswordField.class).get(0).setText(password);
			return null;
		});
	}

	/**
	 * A button matches only on exact text, and the first match is returned.
	 */
	private static <T extends AbstractButton> T button(Container root, Class<T> type, String text) {
		for (T button : find(root, type)) {
			if (text.equals(button.getText())) {
				return button;
			}
		}
		throw new AssertionError("no button " + text);
	}

	/**
	 * Clicks the button later on the event thread, since it may open a modal message, and returns
	 * once the click is handled or such a message is showing.
	 */
	private static void click(PasswordDialog prompt, String labelKey) throws Exception {
		JButton button = onEdt(() -> button(prompt, JButton.class, Ikeyman.getNLSResString(labelKey)));
		// If doClick ran inside onEdt, a modal message it opens would block the test thread.
		SwingUtilities.invokeLater(button::doClick);
		// This empty task runs after the click, either once doClick returns or inside the modal
		// message's own event loop.
		onEdt(() -> null);
	}
}
