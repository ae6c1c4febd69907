package com.ibm.gsk.ikeyman.awt;

import com.ibm.gsk.ikeyman.Ikeyman;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

/**
 * The key manager's main window: the name of the open key database and the labels it holds.
 */
public class KMFrame extends JFrame {

	/**
	 * A single space keeps the label one line high before any database is shown.
	 */
	private JLabel fileLabel = new JLabel(" ");
	private JList labelList = new JList();

	public KMFrame() {
		super(Ikeyman.getNLSResString("GUI_TITLE_KEY_MANAGER"));
		getContentPane().add(fileLabel, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(labelList), BorderLayout.CENTER);
		// Closing disposes the frame instead of calling System.exit.
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		setSize(480, 360);
	}

	/**
	 * Shows the labels of the key database that is open.
	 */
	public void showKeyDatabase(String fileName, Vector labels) {
		fileLabel.setText(Ikeyman.getNLSResString("GUI_LABEL_FILENAME") + " " + fileName);
		// Replaces the whole list with the labels in the order given.
		labelList.setListData(labels);
	}

	/**
	 * Shows an error message over the frame and waits until it is closed.
	 */
	public static void errorHandler(Frame frame, String message) {
		JOptionPane.showMessageDialog(frame, message, Ikeyman.getNLSResString("GUI_TITLE_ERROR"),
				JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Returns the icon of the given name, an image file of that name with ".png" beside this class.
	 */
	public static ImageIcon getIcon(String name) {
		return new ImageIcon(KMFrame.class.getResource(name + ".png"));
	}
}
