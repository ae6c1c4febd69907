/*
 * Shows a modal dialog that collects a password, optionally with a confirmation entry, an expiry
 * in days, a stash choice and a strength meter. Every constructor leads into the nine-argument
 * one. That constructor records the mode flags, has populateFields build the components those
 * flags call for, then lays them out on one GridBagLayout panel. The buttons send input to
 * actionPerformed, as does Enter in single-field mode; it validates the input and hides the dialog
 * only on success. itemStateChanged toggles the expiry widgets and tracks the stash box, and
 * document events on the first field redraw the strength keys. Because the dialog is modal, the
 * caller's setVisible(true) returns once it hides, and the getters then report the outcome, with a
 * null password meaning cancelled.
 */
package com.ibm.gsk.ikeyman.awt;

import com.ibm.gsk.ikeyman.Ikeyman;
import com.ibm.gsk.ikeyman.basic.KMSystem;
import com.ibm.gsk.ikeyman.basic.KMUtil;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Date;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

public class PasswordDialog
    extends JDialog
    implements ActionListener, ItemListener, DocumentListener
{
	/**
	 * When true, the confirm field is shown, and only then can the expiry row, stash box and
	 * strength meter appear; the two flags below have no visible effect unless this is set.
	 */
	private boolean doConfirm;
	private boolean isStashBoxPresent = false;
	private boolean isSetExpireBoxPresent = false;
	
	private boolean askCurrPasswd = false;
	private KMButton okButton, cancelButton, resetButton, helpButton;
	private JLabel pwdLabel, pwdConfirmLabel, pwdStrengthLabel;
	private JLabel currPwdLabel;
	private JPasswordField pwdField, currPwdField;
	private JPasswordField pwdConfirmField;
	private JCheckBox setExpireTimeBox = null;
	private JCheckBox stashPwdBox = null;
	private JTextField expireTimeField;
	private JLabel expireDaysLabel;
	/**
	 * Absolute expiry in epoch milliseconds, or 0 when no expiry was chosen; recomputed on every
	 * OK in confirm mode.
	 */
	private long expireTime = 0;
	
	private JPanel mainPanel, pwdPanel, buttonPanel;
	/**
	 * password holds the text read on the last OK, even one that failed validation, and is null
	 * before any OK and after Cancel or closing the window.
	 */
	private String password = null, currPassword=null, currPasswdLabelText=null;
	/**
	 * Taken from the init setting when the stash box is built, and reused by Reset to restore the
	 * box.
	 */
	private boolean defaultStashBoxState = false;
	private boolean isStashSelected = false;
    /**
     * Built only in confirm mode; key i is enabled exactly when the computed strength is greater
     * than i.
     */
    private JLabel[] pwdStrengthKeys;
	/**
	 * Both the number of key icons shown and the ceiling applied to the strength score.
	 */
	private static final int PWD_MAX_STRENGTH = 5;

    private JLabel keyDbFileNameLabel;

    public PasswordDialog(JFrame frame, String title) {
        this(frame, title, null, null, false, false, true, false, null);
    }

    /**
     * doComparison is passed twice, so asking for confirmation here also adds the expiry row.
     */
    public PasswordDialog(JFrame frame, String title, boolean doComparison) {
        this(frame, title, null, null, doComparison, doComparison, true, false, null);
    }

    public PasswordDialog(JFrame frame, String title, boolean doComparison, String keyDbFileName) {
        this(frame, title, null, null, doComparison, doComparison, true, false, keyDbFileName);
    }

    public PasswordDialog(JFrame frame, String title, String pwdLabel, boolean doComparison) {
        this(frame, title, pwdLabel, null, doComparison, doComparison, true, false, null);
    }

    public PasswordDialog(JFrame frame, String title, String pwdLabel, String confirmLabel, boolean doComparison) {
        this(frame, title, pwdLabel, confirmLabel, doComparison, doComparison, true, false, null);
    }

    public PasswordDialog(JFrame frame, String title, String pwdLabel, boolean doComparison, boolean isSetExpireBoxPresent) {
        this(frame, title, pwdLabel, null, doComparison, isSetExpireBoxPresent, true, false, null);
    }

    public PasswordDialog(JFrame frame, String title, String pwdLabel, boolean doComparison, boolean isSetExpireBoxPresent, String keyDbFileName) {
        this(frame, title, pwdLabel, null, doComparison, isSetExpireBoxPresent, true, false, keyDbFileName);
    }

    public PasswordDialog(JFrame frame, String title, String pwdLabel, boolean doComparison, boolean isSetExpireBoxPresent, boolean isStashBoxPresent, String keyDbFileName) {
        this(frame, title, pwdLabel, null, doComparison, isSetExpireBoxPresent, isStashBoxPresent, false, keyDbFileName);
    }

    public PasswordDialog(JFrame frame, String title, String pwdLabel, boolean doComparison, boolean isSetExpireBoxPresent, boolean isStashBoxPresent) {
        this(frame, title, pwdLabel, null, doComparison, isSetExpireBoxPresent, isStashBoxPresent, false, null);
    }

    /**
     * The expiry row is always off through this overload, whatever doComparison is.
     */
    public PasswordDialog(JFrame frame, String title, String pwdLabel, String confirmLabel, boolean doComparison, boolean isStashBoxPresent) {
        this(frame, title, pwdLabel, confirmLabel, doComparison, false, isStashBoxPresent, false, null);
    }

    public PasswordDialog(JFrame frame, String title, String pwdLabel, String confirmLabel, boolean doComparison, boolean isSetExpireBoxPresent, boolean isStashBoxPresent, boolean doShowCurrentPwd) {
        this(frame, title, pwdLabel, confirmLabel, doComparison, isSetExpireBoxPresent, isStashBoxPresent, doShowCurrentPwd, null);
    }

    /**
     * Builds the whole dialog: flags first, then components, then layout, then packing. Null
     * labels fall back to the localized defaults below. Passing a non-null keyDbFileName adds a
     * centred file-name row at the top.
     */
    public PasswordDialog(JFrame frame, String title, String pwdLabel, String confirmLabel, boolean doComparison, boolean isSetExpireBoxPresent, boolean isStashBoxPresent, boolean doShowCurrentPwd, String keyDbFileName) {

		super(frame, title, true);
		
		this.doConfirm = doComparison;
        this.isSetExpireBoxPresent = isSetExpireBoxPresent;
		this.isStashBoxPresent = isStashBoxPresent;
		this.askCurrPasswd = false;
		
		if (pwdLabel == null) {
			pwdLabel = Ikeyman.getNLSResString("GUI_LABEL_PASSWORD");
		}
		
		if (confirmLabel == null) {
			confirmLabel = Ikeyman.getNLSResString("GUI_LABEL_PASSWORD_CONFIRM");
		}
		
		/* set default value */
		currPasswdLabelText = Ikeyman.getNLSResString("GUI_LABEL_PASSWORD_CURRENT");
		
	    // Must come before the layout code, which adds components this call creates; which of them
	    // exist depends on the flags set just above.
	    populateFields(pwdLabel, confirmLabel, keyDbFileName);
		
		mainPanel = new JPanel();

		GridBagLayout gridbag = new GridBagLayout();
		// One constraints object serves every component; setConstraints stores a copy, but any
		// field not reset carries over. For example, the button panel inherits fill HORIZONTAL
		// from the separator.
		GridBagConstraints c = new GridBagConstraints();
		mainPanel.setLayout(gridbag);
		
		c.weightx = 1.0;
		c.weighty = 1.0;
		
		 // Key database file name
        if (keyDbFileName != null) {
            // Key database file name label
            c.anchor = GridBagConstraints.CENTER;
            // REMAINDER ends the row, so the file name gets a full-width row of its own.
            c.gridwidth = GridBagConstraints.REMAINDER;
            c.insets = new Insets(15,5,5,5);
            gridbag.setConstraints(keyDbFileNameLabel, c);
            mainPanel.add(keyDbFileNameLabel);    
        }

		//  Password label
		c.anchor = GridBagConstraints.EAST;
		// The label takes one cell anchored right and the field takes the rest of the row, giving
		// the two-column label/field rows used throughout.
		c.gridwidth = 1;
		c.insets = new Insets(15, 5, 5, 5);
		gridbag.setConstraints(this.pwdLabel, c);
		mainPanel.add(this.pwdLabel);

		//  Password
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(15, 10, 5, 5);
		gridbag.setConstraints(pwdField, c);
		mainPanel.add(pwdField);

		if (doConfirm) {
			//  Password confirmation label
			c.anchor = GridBagConstraints.EAST;
			c.gridwidth = 1;
			c.insets = new Insets(5, 5, 5, 5);
			gridbag.setConstraints(pwdConfirmLabel, c);
			mainPanel.add(pwdConfirmLabel);

			//  Password confirmation
			c.anchor = GridBagConstraints.WEST;
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.insets = new Insets(5, 10, 5, 5);
			gridbag.setConstraints(pwdConfirmField, c);
			mainPanel.add(pwdConfirmField);
			
			if (askCurrPasswd) {

				//  Password label
				c.anchor = GridBagConstraints.EAST;
				c.gridwidth = 1;
				c.insets = new Insets(5, 5, 5, 5);
				gridbag.setConstraints(currPwdLabel, c);
                mainPanel.add(currPwdLabel);

				//  Current Password
				c.anchor = GridBagConstraints.WEST;
				c.gridwidth = GridBagConstraints.REMAINDER;
				c.insets = new Insets(5, 10, 5, 5);
				gridbag.setConstraints(currPwdField, c);
				mainPanel.add(currPwdField);
			}

			if (isSetExpireBoxPresent) {
				//  Checkbox label
				c.anchor = GridBagConstraints.EAST;
				c.gridwidth = 1;
				c.insets = new Insets(10, 5, 5, 5);
				// The expiry row has four cells: checkbox, days field and days label each one cell
				// wide, then an empty label whose REMAINDER width ends the row.
				gridbag.setConstraints(setExpireTimeBox, c);

				//  Expire time Field
				c.anchor = GridBagConstraints.WEST;
				c.gridwidth = 1;
				c.insets = new Insets(10, 10, 5, 0);
				gridbag.setConstraints(expireTimeField, c);

				//  Expire days label
				c.anchor = GridBagConstraints.WEST;
				c.gridwidth = 1;
				c.insets = new Insets(10, 0, 5, 5);
				gridbag.setConstraints(expireDaysLabel, c);

				//  Dummy label added to fill horizontal space so that the
				//  JCheckBox above is right justified.
				JLabel dummyLabel = new JLabel();
				c.gridwidth = GridBagConstraints.REMAINDER;
				gridbag.setConstraints(dummyLabel, c);

				mainPanel.add(setExpireTimeBox);
				mainPanel.add(expireTimeField);
				mainPanel.add(expireDaysLabel);
				mainPanel.add(dummyLabel);
			}

			if (isStashBoxPresent) {
				// Stash password Checkbox
				c.anchor = GridBagConstraints.CENTER;
				// fill NONE keeps the checkbox at its natural size, centred, instead of stretched
				// across the row.
				c.fill = GridBagConstraints.NONE;
				c.gridwidth = GridBagConstraints.REMAINDER;
				c.insets = new Insets(10, 5, 5, 5);
				gridbag.setConstraints(stashPwdBox, c);
				mainPanel.add(stashPwdBox);
			}
			
			pwdStrengthLabel = new JLabel(Ikeyman.getNLSResString("GUI_LABEL_PASSWORD_STRENGTH"));
			c.anchor = GridBagConstraints.WEST;
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(20, 5, 5, 5);
			gridbag.setConstraints(pwdStrengthLabel, c);
			mainPanel.add(pwdStrengthLabel);
			
			/*
			 *  key icon panel
			 */
			JPanel pwdStrengthPanel = new JPanel();
			pwdStrengthPanel.setLayout (new FlowLayout (FlowLayout.CENTER, 5, 0));

			// All keys start disabled, which matches the strength of an empty field.
			pwdStrengthKeys = new JLabel[PWD_MAX_STRENGTH];
			// by default, no key is set
			for (int i = 0; i < PWD_MAX_STRENGTH; i++) {
				pwdStrengthKeys[i] = new JLabel (KMFrame.getIcon("KMFrame.pwdStrengthIcon"));
				pwdStrengthKeys[i].setEnabled(false);
                pwdStrengthPanel.add (pwdStrengthKeys[i]);
			}

			c.anchor = GridBagConstraints.WEST;
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(20, 5, 5, 5);
			gridbag.setConstraints(pwdStrengthPanel, c);
			mainPanel.add(pwdStrengthPanel);
			
			
			// Only the first field drives the meter; typing in the confirm field does not change
			// it.
			pwdField.getDocument().addDocumentListener(this);
		}
		
       // Separator
        JSeparator sep = new JSeparator();
        c.anchor = GridBagConstraints.WEST;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(20, 5, 10, 5);
        gridbag.setConstraints(sep, c);
        mainPanel.add(sep);
		

		//  Button panel
		//  Uses Horizontal Button Panel to get proper button spacing, ordering
		KMHorizontalButtonPanel buttonPanel = new KMHorizontalButtonPanel();

		buttonPanel.add(okButton);
		buttonPanel.add(resetButton);
		buttonPanel.add(cancelButton);
		buttonPanel.add(helpButton);
		buttonPanel.equalizeButtons();

		c.anchor = GridBagConstraints.SOUTH;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(10, 5, 5, 5);
		gridbag.setConstraints(buttonPanel, c);
		mainPanel.add(buttonPanel);

		BevelBorder bb = new BevelBorder(BevelBorder.RAISED);
		mainPanel.setBorder(bb);
		
		Container content = getContentPane();
		content.setLayout(new BorderLayout());
		content.add(mainPanel, BorderLayout.CENTER);
		
		if (!Ikeyman.isHelpAvailable()) {
			helpButton.setEnabled(false);
		}

		// Closing the window goes through DiagAdapter, which has the same effect as Cancel.
		addWindowListener(new DiagAdapter(this));
				
		// pack sizes the dialog to the components' preferred sizes before resizing is turned off.
		pack();
		
		setResizable(false);
		pwdField.requestFocus();
		if (askCurrPasswd)	currPwdField.requestFocus();
    }

/* ---------------------------------------------------------------- 
    Population methods
    ---------------------------------------------------------------- */
    protected void populateFields(String pwdLabel, String confirmLabel, String keyDbFileName) {
        // Order matters: setToolTips sets tips on fields that populateInputFields creates.
        // Subclasses overriding these methods run inside the superclass constructor, before their
        // own field initializers have run.
        populateInputFields(pwdLabel, confirmLabel);
        populateStaticFields(keyDbFileName);
        populateButtons();
        setToolTips();
    }

    protected void populateInputFields(String pwdLabel, String confirmLabel) {
        // Password Field, pwdLabel
        if (askCurrPasswd)
        {
            currPwdField = new JPasswordField(12);
            currPwdField.getAccessibleContext().setAccessibleName(
                    Ikeyman.getNLSResString("GUI_LABEL_PASSWORD"));
            currPwdField.setEchoChar('*');
            this.currPwdLabel = new JLabel(currPasswdLabelText);
        }

        pwdField = new JPasswordField(12);
        pwdField.getAccessibleContext().setAccessibleName(
                Ikeyman.getNLSResString("GUI_LABEL_PASSWORD"));
        pwdField.setEchoChar('*');
        this.pwdLabel = new JLabel(pwdLabel);

        if (doConfirm)
        {
            pwdConfirmField = new JPasswordField(12);
            pwdConfirmField.getAccessibleContext().setAccessibleName(
                    Ikeyman.getNLSResString("GUI_LABEL_PASSWORD_CONFIRM"));
            pwdConfirmField.setEchoChar('*');
            pwdConfirmLabel = new JLabel(confirmLabel);

            if (isSetExpireBoxPresent) {
                setExpireTimeBox = new JCheckBox(Ikeyman.getNLSResString("GUI_LABEL_SET_EXPIRE_TIME"), false);
                // Defaults to 60 days and stays disabled until the expiry checkbox is ticked.
                expireTimeField = new JTextField("60", 5);
                expireTimeField.getAccessibleContext().setAccessibleName(
                        Ikeyman.getNLSResString("GUI_LABEL_EXPIRE_DAYS"));
                expireDaysLabel = new JLabel(Ikeyman.getNLSResString("GUI_LABEL_EXPIRE_DAYS"));

                setExpireTimeBox.addItemListener(this);
                expireTimeField.addActionListener(this);
                expireTimeField.setEnabled(false);
                expireDaysLabel.setEnabled(false);
            }
            
			if (isStashBoxPresent){
				String value = KMSystem.getInitSetting("DEFAULT_PASSWORD_STASHING_STATE");
				if (value != null) {
					// Only the exact values true or TRUE switch the default on; True or yes leave
					// it false.
					if (value.equals("true") || value.equals("TRUE")) {
						defaultStashBoxState = true;
					}
				}
				
				stashPwdBox = new JCheckBox(Ikeyman.getNLSResString("GUI_LABEL_STASH_PASSWORD"), defaultStashBoxState);
				stashPwdBox.addItemListener(this);
				// Synced to the box's initial state so getStashStatus is right even if the user
				// never touches the box.
				isStashSelected = defaultStashBoxState;
			}
        }
        else
        {
			// In single-field mode, Enter in the password field submits; actionPerformed
			// recognizes it by source rather than by command.
			pwdField.addActionListener(this);
        }
    }

    protected void populateStaticFields(String keyDbFileName) {
        if (keyDbFileName != null) {
            keyDbFileNameLabel = new JLabel(Ikeyman.getNLSResString("GUI_LABEL_FILENAME") + " " + keyDbFileName);
        }
    }

    protected void setToolTips() {
        // Set tool tips
        pwdField.setToolTipText(Ikeyman.getNLSResString("GUI_MSG_TIP_PASSWORD"));
        if (doConfirm)
        {
            pwdConfirmField.setToolTipText(Ikeyman.getNLSResString("GUI_MSG_TIP_PASSWORD_CONFIRM"));
            if (isSetExpireBoxPresent) {
                expireTimeField.setToolTipText(Ikeyman.getNLSResString("GUI_MSG_TIP_PASSWORD_EXPIRE_TIME"));
            }
        }
    }

    protected void populateButtons() {
        okButton = new KMButton(this, Ikeyman.getNLSResString("GUI_BUTTON_LABEL_OK"));
	    // Only the label differs; both variants send the Reset command handled in actionPerformed.
	    if (isSetExpireBoxPresent) {
            resetButton = new KMButton(this,
                    Ikeyman.getNLSResString("GUI_BUTTON_LABEL_RESET"));  // "Reset"
	    } else {
            resetButton = new KMButton(this,
                    Ikeyman.getNLSResString("GUI_BUTTON_LABEL_CLEAR"));  // "Clear"
	    }
        cancelButton = new KMButton(this,
                Ikeyman.getNLSResString("GUI_BUTTON_LABEL_CANCEL")); // "Cancel"
        helpButton = new KMButton(this,
                Ikeyman.getNLSResString("GUI_BUTTON_LABEL_HELP")); // "Help"

        // actionPerformed dispatches on these fixed commands, so they do not depend on the
        // translated button labels.
        okButton.setActionCommand("OK");
        resetButton.setActionCommand("Reset");
        cancelButton.setActionCommand("Cancel");
        helpButton.setActionCommand("Help");

        // Add Action Listeners
        okButton.addActionListener(this);
        resetButton.addActionListener(this);
        cancelButton.addActionListener(this);
        helpButton.addActionListener(this);
    }
	
	/**
	 * Meant to be read after the modal dialog has hidden; null means the user cancelled or closed
	 * it.
	 */
	public String getPassword() {
		return password;
	}
	
	public String getCurrPassword() {
		return currPassword;
	}
	
	/**
	 * 0 unless the expiry box was ticked at OK; otherwise the current time plus the chosen days in
	 * milliseconds.
	 */
	public long getExpireTime() {
		return expireTime;
	}
	
	public boolean getStashStatus() {
		return isStashSelected;
	}
	
	public void setPasswordLabel(String text) {
		pwdLabel.setText(text);
		pwdLabel.invalidate();
		mainPanel.validate();
	}
	
	/**
	 * Usable only in confirm mode, since the confirm label is created only then.
	 */
	public void setPasswordConfirmLabel(String text) {
		pwdConfirmLabel.setText(text);
		pwdConfirmLabel.invalidate();
		mainPanel.validate();
	}

    public void actionPerformed(ActionEvent e) {

		String arg = e.getActionCommand();
		Object source = e.getSource(); 

    	KMUtil.debugMsg("PasswordDailog::actionPerformed() 0000, source="+source+", arg="+ arg);
        // Handle Button actions
		// OK button and Enter key both set the same key db password
		if (arg.equals("OK") || (source == pwdField && !doConfirm) )
		{
			// Read before validation; if a check below fails, the dialog stays open and a later OK
			// reads the field again.
			password = new String(pwdField.getPassword());
			
			if (askCurrPasswd) {	// if require current password
				currPassword = new String(currPwdField.getPassword());
			}
			
			if (doConfirm) { // if required to compare confirmPassword
		        int expireDays = 0;
		        // Reset on each OK, so unticking the box after an earlier attempt yields no
		        // expiry.
		        expireTime = 0;

				/*
				 * if an expire time is requested, check that the number
				 * of days is within the allowed range
				 */
				if (isSetExpireBoxPresent) {
            		if (setExpireTimeBox.isSelected()) {
						try {
                    		expireDays = Integer.parseInt(expireTimeField.getText());

                    		// Accepts 0 to 7300 days inclusive; for example, 7301 shows an error
                    		// naming the number, refocuses the field and leaves the dialog open.
                    		if (expireDays > 20 * 365 || expireDays < 0) {
                        		KMFrame.errorHandler(KMAWTUtil.getFrame(this),
                                       	expireDays + " " +
                                       	KMSystem.getNLSErrString("GSKKM_CLI_ERR_EXPIRE"));

                        		expireTimeField.requestFocus();
								KMUtil.debugMsg("PasswordDailog::actionPerformed() 9999-1");
                        		return;
                    		}

                    		// get the expired time of the password
                    		long currentTime = new Date().getTime();

                    		// The long cast keeps the product from overflowing int. 7300 days is
                    		// 630,720,000,000 ms, far above 2,147,483,647, and 60 days adds
                    		// 5,184,000,000 ms.
                    		expireTime = currentTime + (long)expireDays * 24 * 3600 * 1000;
                		} 
						catch (NumberFormatException excp) {
                    		// Non-numeric input such as abc clears the field and refocuses it,
                    		// with no error message shown.
                    		expireTimeField.setText("");
                    		expireTimeField.requestFocus();
							KMUtil.debugMsg("PasswordDailog::actionPerformed() 9999-2");
                    		return;
                		}
					}	
            	}//end if isSetExpireBoxPresent
				
				// The stash result is also captured here, so it reflects the box as it stood when
				// OK was pressed.
				if (isStashBoxPresent){
					if (stashPwdBox.isSelected()) {
						isStashSelected = true;
					} else {
						isStashSelected = false;
					}
				}
			}
			
			if (askCurrPasswd && currPassword.equals("") ) {		
				KMFrame.errorHandler(KMAWTUtil.getFrame(this),
                		             KMSystem.getNLSErrString("GSKKM_ERR_CMN_PASSWORD_NULL"));
				currPwdField.setText("");
				currPwdField.requestFocus();
			}
			else if (password.equals("") ) {		
				KMFrame.errorHandler(KMAWTUtil.getFrame(this),
                		             KMSystem.getNLSErrString("GSKKM_ERR_CMN_PASSWORD_NULL"));
				pwdField.setText("");
				if (doConfirm) {
					pwdConfirmField.setText("");
				}
				pwdField.requestFocus();
			}			
			else if (doConfirm && !password.equals(new String(pwdConfirmField.getPassword()))) {	
				KMFrame.errorHandler(KMAWTUtil.getFrame(this),
            		                 KMSystem.getNLSErrString("GSKKM_ERR_CMN_PASSWORD_CONFIRM"));

				pwdField.setText("");
				pwdConfirmField.setText("");
				pwdField.requestFocus();
			}
			else {	// all checks passed
				// Hiding the modal dialog returns control to the caller blocked in
				// setVisible(true).
				setVisible(false);
			}
		}
		// Cancel button
        else if (arg.equals("Cancel"))
        {
            if (Ikeyman.printDebugMsg)
            {
                KMUtil.debugMsg("Cancel button is hit\n");
            }
            // A null password is how callers tell Cancel from a successful OK.
            password = null;
            setVisible(false);
        }

		//  Reset button
		else if (arg.equals("Reset"))
        {
            // Reset clears the password fields. With the expiry row it restores 60 days and
            // unticks and disables the row. The stash box returns to the configured default, and
            // setSelected fires itemStateChanged, which updates isStashSelected.
            pwdField.setText("");
            if(doConfirm)
            {
                pwdConfirmField.setText("");
                if (isSetExpireBoxPresent) {
                    expireTimeField.setText("60");
                    expireTimeField.setEnabled(false);
                    expireDaysLabel.setEnabled(false);
                    setExpireTimeBox.setSelected(false);
                    expireTimeField.repaint();
                    expireDaysLabel.repaint();
                    mainPanel.validate();
                }

				if(isStashBoxPresent){
					stashPwdBox.setSelected(defaultStashBoxState);
				}
            }
            pwdField.requestFocus();
		}

		//  Help button
		else if (arg.equals("Help"))
		{
			// Help leaves the dialog open; all other branches either hide it or refocus a field.
			Ikeyman.showHelpWindow(this,"packages.html");
			
		}
		KMUtil.debugMsg("PasswordDailog::actionPerformed() 9999-2");
    }

    /**
     * Handles the expiry and stash checkboxes, which are the only item sources registered in this
     * class.
     */
    public void itemStateChanged(ItemEvent e) {
        Object item = e.getItem();
        Object source = e.getSource();
        if (Ikeyman.printDebugMsg) {
            KMUtil.debugMsg("getItem="+item+", getSource="+source+e.getStateChange());
        }
        
        if (source == setExpireTimeBox) {
        	// Ticking the box enables the days field and moves focus there so a number can be
        	// typed at once.
        	if (setExpireTimeBox.isSelected()) {
                expireTimeField.setEnabled(true);
                expireDaysLabel.setEnabled(true);
				expireTimeField.requestFocus();
            }
            else
            {
                expireTimeField.setEnabled(false);
                expireDaysLabel.setEnabled(false);
            }

            expireTimeField.repaint();
            expireDaysLabel.repaint();
            mainPanel.validate();
        } 
		// stash password box
		else if ( isStashBoxPresent && source == stashPwdBox) {
			if (stashPwdBox.isSelected()) {
				isStashSelected = true;
			} else {
				isStashSelected = false;
			}
			
			// Focus goes to OK after the stash choice, so Enter or space can confirm next.
			okButton.requestFocus();
		}
    }

	
	/**
	 * This method is from interface DocumentListener
	 * 
	 * Gives notification that there was an insert into the document.  The 
	 * range given by the DocumentEvent bounds the freshly inserted region.
	 *
	 * @param   e   The document event
	 */
	public void insertUpdate(DocumentEvent e) {
		// Insert and remove both rescore the whole text, not just the changed range.
		calculateStrength(e.getDocument());
	}
	
	
	/**
	 * This method is from interface DocumentListener
	 * 
	 * Gives notification that a portion of the document has been 
	 * removed.  The range is given in terms of what the view last
	 * saw (that is, before updating sticky positions).
	 *
	 * @param   e   The document event
	 */
	public void removeUpdate(DocumentEvent e) {
		calculateStrength(e.getDocument());
	}
	
	
	/**
	 * This method is from interface DocumentListener
	 * 
	 * Gives notification that an attribute or set of attributes changed.
	 *
	 * @param   e   The document event
	 */
	public void changedUpdate(DocumentEvent e) {
	}
	
	
	/**
	 * Calculate password strength and set icons enable attribute
	 * 
	 * <p>
	 * password strength is calculated base on following rules:
	 * <ul>
	 * <li>
	 * if the password is not longer than 5 characters, the strength is 0.
	 * </li>
	 * <li>
	 * if the password is longer than 5 characters, adds 1 to the strength.
	 * </li>
	 * <li>
	 * if it contains a character that is neither a letter nor a digit,
	 * adds 1 to the strength.
	 * </li>
	 * <li>
	 * if it contains at least one digit, adds 1 to the strength.
	 * </li>
	 * <li>
	 * if it contains both upper-case and lower-case letters, adds 1
	 * to the strength.
	 * </li>
	 * <li>
	 * if it is longer than 7 characters, adds 1 to the strength.
	 * </li>
	 * <li>
	 * if it consists of one repeated character, the strength is 0.
	 * </li>
	 * </ul>
	 * </p>
	 *
	 * @param   document   The document
	 */
	public void calculateStrength(Document document) {
		// Scores the full current text. For example, Pass12!x (8 chars) gets 1 for length over 5,
		// 1 for the punctuation, 1 for the digit, 1 for mixed case and 1 for length over 7, giving
		// 5. abc12! gets 3, and abcdef gets 1.
		int docLength = document.getLength();
		String pwd = new String();
		
		try {
			pwd = document.getText(0, docLength);
		} catch (BadLocationException ble) {
			ble.printStackTrace();
			KMFrame.errorHandler(KMAWTUtil.getFrame(this),
					KMSystem.getNLSErrString("GSKKM_ERR_CMN_INVALID_PASSWORD"));
		}

		boolean hasNumeral = false, hasPunctMark = false;
		boolean hasLower = false, hasUpper = false;
		boolean repeatedPwd = true;
		boolean byPassLengthCheck = true;
		int pwdStrength = 0;
		
		int pwdLen = pwd.length();
		
		// Text of 5 or fewer characters skips the loop, leaving every flag false and repeatedPwd
		// true, so its score is 0.
		byPassLengthCheck = (pwdLen > 5)? false: true;
		
		/* if the input password is longer than 5 characters */
		if (byPassLengthCheck == false) {
			pwdStrength += 1;

			for (int i = 0; i < pwdLen; i++) {
				char ch = pwd.charAt(i);
				
				// Each character counts in exactly one class; any letter that is not upper case,
				// including caseless letters, counts as lower.
				if (Character.isLetterOrDigit(ch) == false) {
					hasPunctMark = true;
				} else if (Character.isDigit(ch)) {
					hasNumeral = true;
				} else if (Character.isUpperCase(ch)) {
					hasUpper = true;
				} else {
					hasLower = true;
				}
			
				/*
				 * check if the input password consists of repeated 
				 * characters
				 */
				if (i > 0 && repeatedPwd == true) {
					// Each character is compared with the one before it; once two differ the text
					// is no longer one repeated character, while aaaaaaaa stays true and scores 0.
					if (pwd.charAt(i - 1) != ch)
						repeatedPwd = false;
				}
			}
		} //end bypassLengthCheck == false 

		if (hasPunctMark) {
			pwdStrength += 1;
		}

		if (hasNumeral) {
			pwdStrength += 1;
		}

		if (hasUpper && hasLower) {
			pwdStrength += 1;
		}

		byPassLengthCheck = (pwdLen > 7)? false: true;

		/* if the password is longer than 7 characters, 
		   increases the pwdStrength by 1
		*/
		if (byPassLengthCheck == false) {
			pwdStrength += 1;
		}
		
		if (repeatedPwd) {
			/* if the pwd consists of repeated characters, 
			 * disable all key icons 
			 */
			pwdStrength = 0;
		}

		/* reset the display of password strength indicator */
		for (int i = 0; i < PWD_MAX_STRENGTH; i++) {
			// All keys are cleared first so the meter can drop when characters are deleted.
			pwdStrengthKeys[i].setEnabled(false);
		}

		if (pwdStrength > PWD_MAX_STRENGTH) {
			pwdStrength = PWD_MAX_STRENGTH;
		}
		
		// Keys light from the left; a score of 3 enables keys 0, 1 and 2.
		for (int i = 0; i < pwdStrength; i++) {
			pwdStrengthKeys[i].setEnabled(true);
		}
	}

    /**
     * Makes closing the window act like Cancel: the password is nulled and the dialog hidden,
     * which releases the blocked caller.
     */
    static class DiagAdapter extends WindowAdapter {
        private final PasswordDialog dialog;

        DiagAdapter(PasswordDialog dialog)
        {
            this.dialog = dialog;
        }

        public void windowClosing(WindowEvent e)
        {
            dialog.password = null;
            dialog.setVisible(false);
        }
    }
    
    
	/**
     * Moves the focus to the password field on any focus event.
     */
	public void processFocusEvent(FocusEvent e) {
        // Any focus event on the dialog, gained or lost, sends focus to the first password field.
        pwdField.requestFocus();
	}
	
}
