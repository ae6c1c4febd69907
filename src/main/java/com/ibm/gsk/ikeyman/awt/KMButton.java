package com.ibm.gsk.ikeyman.awt;

import java.awt.Component;

import javax.swing.JButton;

/**
 * A push button of the key manager's windows; owner is the window it sits in.
 */
public class KMButton extends JButton {

	public KMButton(Component owner, String text) {
		super(text);
	}
}
