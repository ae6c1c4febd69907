/*
 * Opens a key database in a window, its file named by the only argument used. main shows the frame
 * and then loops: it asks for a password in a PasswordDialog, creates the database first when the
 * file is missing, opens it, lists its labels in the frame and returns. A KMException shows an
 * error and starts the loop again, while a canceled dialog ends it. getNLSResString supplies the
 * window texts, and showHelpWindow opens an HTML help page beside this class.
 */
package com.ibm.gsk.ikeyman;

import com.ibm.gsk.ikeyman.awt.KMFrame;
import com.ibm.gsk.ikeyman.awt.PasswordDialog;
import com.ibm.gsk.ikeyman.basic.KMException;
import com.ibm.gsk.ikeyman.basic.KMSystem;
import com.ibm.gsk.ikeyman.basic.KMUtil;
import com.ibm.gsk.ikeyman.basic.KeyStoreManager;
import com.ibm.gsk.ikeyman.cli.CLIConstants;
import com.ibm.gsk.ikeyman.cli.CLIDatabaseInfo;
import com.ibm.gsk.ikeyman.cli.CLIKeyStoreManager;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * The key manager's window: "Ikeyman &lt;key database file&gt;" asks for the database's password,
 * creating the database when the file does not exist yet, and lists its labels.
 */
public class Ikeyman {

	private static final String LABELS = "com.ibm.gsk.ikeyman.KMLabels";

	public static boolean printDebugMsg = KMUtil.debug;

	public static void main(String[] args) {
		KMSystem.init();
		// Without an argument the usage text is printed and the program exits with status 1 before
		// any window shows.
		if (args.length == 0) {
			System.out.println(KMSystem.getNLSErrString("GSKKM_GUI_USAGE"));
			System.exit(1);
		}
		String fileName = args[0];
		KMFrame frame = new KMFrame();
		frame.setVisible(true);
		while (true) {
			// This is checked on every pass, so if a failed pass left the file behind, the next
			// pass asks for the existing database's password.
			boolean isNew = !new File(fileName).exists();
			PasswordDialog dialog = isNew
					? new PasswordDialog(frame, getNLSResString("GUI_TITLE_PASSWORD_NEW"), null, true, true, true, fileName)
					: new PasswordDialog(frame, getNLSResString("GUI_TITLE_PASSWORD"), false, fileName);
			dialog.setLocationRelativeTo(frame);
			dialog.setVisible(true);
			dialog.dispose();
			// A null password means the dialog was canceled; main returns without opening
			// anything.
			if (dialog.getPassword() == null) {
				return;
			}
			try {
				int type = CLIKeyStoreManager.getKeyDatabaseTypeByName(fileName);
				if (isNew) {
					CLIDatabaseInfo info = new CLIDatabaseInfo(CLIConstants.KEYDB_ACTION);
					info.setName(fileName);
					info.setDbType(type);
					info.setPassword(dialog.getPassword());
					long expireTime = dialog.getExpireTime();
					// An expiry time of 0 keeps the password from expiring. Otherwise the time
					// left becomes whole days, rounded, so an expiry 36 hours ahead gives 1.5,
					// which rounds to 2.
					info.setExpire((expireTime == 0) ? 0
							: Math.round((expireTime - System.currentTimeMillis()) / (24.0 * 3600 * 1000)));
					info.setStash(dialog.getStashStatus());
					CLIKeyStoreManager.create(info);
				}
				KeyStoreManager kdb = CLIKeyStoreManager.makeKeyDatabase(type, fileName, dialog.getPassword(), 0);
				kdb.open();
				frame.showKeyDatabase(fileName, kdb.getKeyLabelList());
				// The labels are already in the frame, so the database is closed before main
				// returns.
				kdb.close();
				return;
			} catch (KMException e) {
				// The error dialog is modal; when it is closed the loop asks for the password
				// again.
				KMFrame.errorHandler(frame, e.getMessage());
			}
		}
	}

	public static String getNLSResString(String key) {
		// The bundle is looked up on each call under the current default locale. A missing key
		// throws MissingResourceException, unlike KMSystem.getNLSErrString, which returns the key.
		return ResourceBundle.getBundle(LABELS, KMSystem.getLocale()).getString(key);
	}

	public static boolean isHelpAvailable() {
		// Help counts as available only when packages.html is found beside this class.
		return Ikeyman.class.getResource("packages.html") != null;
	}

	/**
	 * Shows a help page, an HTML file beside this class, in a window owned by the component's
	 * window, so that a modal dialog does not block it.
	 */
	public static void showHelpWindow(Component component, String page) {
		// A component that is itself a Window becomes the owner; otherwise its window ancestor
		// does, and a null ancestor gives an ownerless dialog.
		JDialog window = new JDialog((component instanceof Window) ? (Window) component
				: SwingUtilities.getWindowAncestor(component), getNLSResString("GUI_TITLE_HELP"));
		JEditorPane text = new JEditorPane();
		text.setEditable(false);
		try {
			text.setPage(Ikeyman.class.getResource(page));
		} catch (IOException e) {
			// A page that cannot be read shows the error message in its place.
			text.setText(e.getMessage());
		}
		window.getContentPane().add(new JScrollPane(text));
		window.setSize(520, 400);
		window.setLocationRelativeTo(component);
		window.setVisible(true);
	}
}
