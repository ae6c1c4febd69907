/*
 * Tests that drive a PasswordDialog through its Swing components rather than its internals. Every
 * component read or change goes through Swing.onEdt, and the components are found by type and by
 * their localized label text. A modal dialog is shown with invokeLater so that the test thread
 * stays free to poll it, and the same applies to clicks that may open a modal message. Each test
 * gets a new owner frame, and every window is disposed afterwards.
 */
package com.ibm.gsk.ikeyman.awt;

import static com.ibm.gsk.ikeyman.awt.Swing.dismissError;
import static com.ibm.gsk.ikeyman.awt.Swing.errorPane;
import static com.ibm.gsk.ikeyman.awt.Swing.find;
import static com.ibm.gsk.ikeyman.awt.Swing.onEdt;
import static com.ibm.gsk.ikeyman.awt.Swing.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.gsk.ikeyman.Ikeyman;
import com.ibm.gsk.ikeyman.basic.KMSystem;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PasswordDialogTest {

	/**
	 * DAY is a long, so 7300 * DAY below (630,720,000,000 ms) is worked out in long arithmetic and
	 * does not overflow int.
	 */
	private static final long DAY = 24L * 3600 * 1000;

	private JFrame frame;

	@BeforeEach
	void createFrame() throws Exception {
		frame = onEdt(JFrame::new);
	}

	@AfterEach
	void disposeWindows() throws Exception {
		// Disposes every window, including message and help windows that a failed test left open.
		// Window.getWindows can still list disposed windows, which is why the lookups in these
		// tests also check isShowing.
		onEdt(() -> {
			for (Window window : Window.getWindows()) {
				window.dispose();
			}
			return null;
		});
	}

	@Test
	void strengthMeterRatesTheFirstField() throws Exception {
		PasswordDialog dialog = onEdt(this::newDatabaseDialog);
		JPasswordField[] fields = onEdt(() -> passwordFields(dialog));

		// The expected keys: "abc" lights none, "abcdef" lights one, and "Passw0rd!" lights all
		// five. "aaaaaaaa" lights none even though it has eight characters.
		assertEquals("-----", meter(dialog, fields[0], "abc"));
		assertEquals("+----", meter(dialog, fields[0], "abcdef"));
		assertEquals("+++++", meter(dialog, fields[0], "Passw0rd!"));
		assertEquals("-----", meter(dialog, fields[0], "aaaaaaaa"));
		// the confirmation field does not move the meter
		assertEquals("-----", meter(dialog, fields[1], "Passw0rd!"));
	}

	@Test
	void theExpiryFlagAloneDecidesTheExpiryBox() throws Exception {
		// Both constructor forms get false where newDatabaseDialog passes true. In both, the check
		// box list must be exactly the stash box.
		PasswordDialog[] dialogs = onEdt(() -> new PasswordDialog[] {
				new PasswordDialog(frame, "t", null, true, false),
				new PasswordDialog(frame, "t", null, true, false, "f.kdb") });
		for (PasswordDialog dialog : dialogs) {
			assertEquals(List.of(Ikeyman.getNLSResString("GUI_LABEL_STASH_PASSWORD")), onEdt(() -> find(dialog,
					JCheckBox.class).stream().map(JCheckBox::getText).collect(Collectors.toList())));
		}
	}

	@Test
	void okReturnsPasswordExpiryAndStashChoice() throws Exception {
		PasswordDialog dialog = showNewDatabaseDialog();
		onEdt(() -> {
			typePasswords(dialog, "Passw0rd!", "Passw0rd!");
			checkBox(dialog, "GUI_LABEL_SET_EXPIRE_TIME").doClick();
			expiryField(dialog).setText("7300");
			checkBox(dialog, "GUI_LABEL_STASH_PASSWORD").doClick();
			return null;
		});

		// The bracketing times allow for any delay in the click. With before = 1,000 ms, the
		// expiry must be at least 1,000 + 630,720,000,000 ms.
		long before = System.currentTimeMillis();
		click(dialog, "GUI_BUTTON_LABEL_OK");
		long after = System.currentTimeMillis();

		assertFalse(onEdt(dialog::isShowing));
		assertEquals("Passw0rd!", dialog.getPassword());
		long expireTime = dialog.getExpireTime();
		assertTrue(expireTime >= before + 7300 * DAY && expireTime <= after + 7300 * DAY,
				"expires at " + expireTime);
		assertTrue(dialog.getStashStatus());
	}

	@Test
	void expiryOutOfRangeKeepsTheDialogOpen() throws Exception {
		PasswordDialog dialog = showNewDatabaseDialog();
		onEdt(() -> {
			typePasswords(dialog, "Passw0rd!", "Passw0rd!");
			checkBox(dialog, "GUI_LABEL_SET_EXPIRE_TIME").doClick();
			expiryField(dialog).setText("7301");
			return null;
		});

		click(dialog, "GUI_BUTTON_LABEL_OK");
		// The refused value, a space, and the localized error text make up the message.
		assertEquals("7301 " + KMSystem.getNLSErrString("GSKKM_CLI_ERR_EXPIRE"), dismissError());
		assertTrue(onEdt(dialog::isShowing));
		assertEquals("7301", onEdt(() -> expiryField(dialog).getText()));

		// text that is no number is cleared without a message
		onEdt(() -> {
			expiryField(dialog).setText("sixty");
			return null;
		});
		click(dialog, "GUI_BUTTON_LABEL_OK");
		// click returns only after the OK is handled, so a message would already be showing here.
		// Calling errorPane once is enough; waitFor would instead wait out its timeout.
		assertNull(onEdt(Swing::errorPane));
		assertTrue(onEdt(dialog::isShowing));
		assertEquals("", onEdt(() -> expiryField(dialog).getText()));
	}

	@Test
	void emptyOrMismatchedPasswordsAreRefused() throws Exception {
		PasswordDialog dialog = showNewDatabaseDialog();

		click(dialog, "GUI_BUTTON_LABEL_OK");
		assertEquals(KMSystem.getNLSErrString("GSKKM_ERR_CMN_PASSWORD_NULL"), dismissError());
		assertTrue(onEdt(dialog::isShowing));

		onEdt(() -> typePasswords(dialog, "Passw0rd!", "Passw0rd?"));
		click(dialog, "GUI_BUTTON_LABEL_OK");
		assertEquals(KMSystem.getNLSErrString("GSKKM_ERR_CMN_PASSWORD_CONFIRM"), dismissError());
		assertTrue(onEdt(dialog::isShowing));
		// Besides the message, a mismatch clears both password fields.
		JPasswordField[] fields = onEdt(() -> passwordFields(dialog));
		assertEquals("", onEdt(() -> new String(fields[0].getPassword())));
		assertEquals("", onEdt(() -> new String(fields[1].getPassword())));
	}

	@Test
	void resetRestoresTheStartingState() throws Exception {
		PasswordDialog dialog = showNewDatabaseDialog();
		onEdt(() -> {
			typePasswords(dialog, "Passw0rd!", "Passw0rd!");
			checkBox(dialog, "GUI_LABEL_SET_EXPIRE_TIME").doClick();
			expiryField(dialog).setText("100");
			checkBox(dialog, "GUI_LABEL_STASH_PASSWORD").doClick();
			return null;
		});

		click(dialog, "GUI_BUTTON_LABEL_RESET");

		onEdt(() -> {
			assertTrue(dialog.isShowing());
			JPasswordField[] fields = passwordFields(dialog);
			assertEquals("", new String(fields[0].getPassword()));
			assertEquals("", new String(fields[1].getPassword()));
			assertEquals("-----", meter(dialog));
			assertFalse(checkBox(dialog, "GUI_LABEL_SET_EXPIRE_TIME").isSelected());
			assertEquals("60", expiryField(dialog).getText());
			assertFalse(expiryField(dialog).isEnabled());
			assertFalse(checkBox(dialog, "GUI_LABEL_STASH_PASSWORD").isSelected());
			return null;
		});
		// getStashStatus is read on the test thread once the dialog state has settled.
		assertFalse(dialog.getStashStatus());
	}

	@Test
	void cancelOrClosingGivesNoPassword() throws Exception {
		// The dialog has already refused one OK, and cancelling must still give a null password.
		PasswordDialog cancelled = showRefusedOnce();
		click(cancelled, "GUI_BUTTON_LABEL_CANCEL");
		assertFalse(onEdt(cancelled::isShowing));
		assertNull(cancelled.getPassword());

		PasswordDialog closed = showRefusedOnce();
		onEdt(() -> {
			// Dispatches the same event that a title-bar close sends.
			closed.dispatchEvent(new WindowEvent(closed, WindowEvent.WINDOW_CLOSING));
			return null;
		});
		assertFalse(onEdt(closed::isShowing));
		assertNull(closed.getPassword());
	}

	@Test
	void helpShowsThePackagesPage() throws Exception {
		PasswordDialog dialog = showNewDatabaseDialog();

		click(dialog, "GUI_BUTTON_LABEL_HELP");

		// The help window is taken to be any other showing JDialog that holds a JEditorPane.
		// waitFor polls for it for up to ten seconds.
		JDialog help = waitFor(() -> {
			for (Window window : Window.getWindows()) {
				if (window != dialog && window.isShowing() && window instanceof JDialog
						&& !find((JDialog) window, JEditorPane.class).isEmpty()) {
					return (JDialog) window;
				}
			}
			return null;
		});
		assertEquals(Ikeyman.getNLSResString("GUI_TITLE_HELP"), onEdt(help::getTitle));
		JEditorPane page = onEdt(() -> find(help, JEditorPane.class).get(0));
		assertEquals(Ikeyman.class.getResource("packages.html"), onEdt(page::getPage));
		// the page loads in the background
		waitFor(() -> page.getText().contains("Stash the password to a file"));
		// Opening help leaves the password dialog showing.
		assertTrue(onEdt(dialog::isShowing));
	}

	private PasswordDialog newDatabaseDialog() {
		// This constructor form gives the two password fields, the expiry box and field, and the
		// stash box that the tests look up.
		return new PasswordDialog(frame, "t", null, true, true, true, "f.kdb");
	}

	private PasswordDialog showNewDatabaseDialog() throws Exception {
		PasswordDialog dialog = onEdt(this::newDatabaseDialog);
		// modal: setVisible runs its own event loop, so it must not block the test thread
		SwingUtilities.invokeLater(() -> dialog.setVisible(true));
		// Waits until the dialog shows, so that later lookups find its components.
		waitFor(dialog::isShowing);
		return dialog;
	}

	/** Shows the dialog and presses OK once on a mismatch, which has it read the password. */
	private PasswordDialog showRefusedOnce() throws Exception {
		PasswordDialog dialog = showNewDatabaseDialog();
		onEdt(() -> typePasswords(dialog, "Passw0rd!", "Passw0rd?"));
		click(dialog, "GUI_BUTTON_LABEL_OK");
		// Closes the mismatch message so that no modal window stays open before the next action.
		dismissError();
		return dialog;
	}

	private static JPasswordField[] passwordFields(PasswordDialog dialog) {
		// find returns components in depth-first container order. The tests take index 0 as the
		// entry field and index 1 as the confirmation field.
		return find(dialog, JPasswordField.class).toArray(new JPasswordField[0]);
	}

	private static Void typePasswords(PasswordDialog dialog, String password, String confirmation) {
		JPasswordField[] fields = passwordFields(dialog);
		fields[0].setText(password);
		fields[1].setText(confirmation);
		// Returning Void lets the method be passed straight to onEdt as a Callable.
		return null;
	}

	private static JTextField expiryField(PasswordDialog dialog) {
		for (JTextField field : find(dialog, JTextField.class)) {
			// JPasswordField extends JTextField, so the password fields are skipped and the first
			// plain text field is taken as the expiry field.
			if (!(field instanceof JPasswordField)) {
				return field;
			}
		}
		throw new AssertionError("no expiry field");
	}

	private static JCheckBox checkBox(PasswordDialog dialog, String labelKey) {
		// The label is looked up through the resource strings, so these checks follow whatever
		// locale is loaded.
		return withText(find(dialog, JCheckBox.class), Ikeyman.getNLSResString(labelKey));
	}

	private static <T extends AbstractButton> T withText(List<T> buttons, String text) {
		for (T button : buttons) {
			if (text.equals(button.getText())) {
				return button;
			}
		}
		throw new AssertionError("no button " + text);
	}

	private static String meter(PasswordDialog dialog, JPasswordField field, String text) throws Exception {
		return onEdt(() -> {
			// The meter is read in the same event-thread task right after setText, with no other
			// events handled in between.
			field.setText(text);
			return meter(dialog);
		});
	}

	/** The strength keys from the left, "+" for a lit one and "-" for an unlit one. */
	private static String meter(PasswordDialog dialog) {
		StringBuilder keys = new StringBuilder();
		for (JLabel label : find(dialog, JLabel.class)) {
			if (label.getIcon() != null) {
				keys.append(label.isEnabled() ? '+' : '-');
			}
		}
		return keys.toString();
	}

	/**
	 * Clicks the button later on the event thread, since it may open a modal message, and returns
	 * once the click is handled or such a message is showing.
	 */
	private static void click(PasswordDialog dialog, String labelKey) throws Exception {
		JButton button = onEdt(() -> withText(find(dialog, JButton.class), Ikeyman.getNLSResString(labelKey)));
		// doClick runs later, not inside onEdt, because a modal message would block invokeAndWait.
		// The empty task on the next line queues behind the click. A modal message pumps events,
		// so that task still runs and returns while the message shows.
		SwingUtilities.invokeLater(button::doClick);
		onEdt(() -> null);
	}
}
