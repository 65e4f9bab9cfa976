/*
 * Provides the program's main Swing window and the dialogs it opens for job results, questions and
 * host choice. The constructor builds an inner nonBlockingDialog that shares this object's labels
 * and buttons, so setMessage, setSecurityMessages and doTell update the visible window directly.
 * Its four buttons start disabled and are enabled by updateInfosActivate, which also stores the
 * host information map that the Submit and See hosts handlers hand to SubmitGui or read host names
 * from. The security button flips the shared ExecSecurity instance and then refreshes the labels.
 */
package org.pellebex.swingGUI;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import org.pellebex.ExecSecurity;
import org.pellebex.GenGui;
import org.pellebex.Infofiles;
import org.pellebex.jobDescription;

public class MainGui implements GenGui {

    /**
     * Shared instance whose state decides which label and button text setSecurityMessages shows.
     */
    static ExecSecurity mySecurity = ExecSecurity.getInstance();
    private final String secIsOffText = "<html>&nbsp;Security is off, tasks will be executed<br/>&nbsp;without checking their signatures.</html>";
    private final String secIsOnText = "<html>&nbsp;Security is on, only valid, signed tasks<br/>&nbsp;will be executed.</html>";
    private final String turnSecOnButtonText = "Turn security on";
    private final String turnSecOffButtonText = "Turn security off";
    private JLabel messageLabel = new JLabel();
    private String defaultMsg = "";
    private JLabel tellLabel = new JLabel(" ");
    private JLabel secLabel = new JLabel(" ");

    private JButton secButton = null;
    private JButton submitButton = null;
    private JButton spyButton = null;
    private JButton closeButton = null;

    private String mainDir = "";
    private HashMap infos = null;

    public MainGui(String appName, String myDir) {
	// The \n breaks become <br/> in setMessage, and the &nbsp; runs show as spaces because the
	// label text is wrapped in <html>.
	String myMsg = "Program "
	    + appName
	    + " is now running in directory"
	    + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" 
	    + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\n"	
	    + myDir
	    + "\nuntil you close this application.";
	
	defaultMsg = myMsg;
	mainDir = myDir;

  try {
    // If building the window throws, the message is printed to standard output instead.
    new nonBlockingDialog("Executor", myMsg);
  } catch(Exception e) {
	e.printStackTrace();
	System.out.println(myMsg);
  }
    }

    // store the infos and activate the Close, Submit,
    // See hosts and Security buttons
    public void updateInfosActivate(HashMap hm) {
	// The buttons stay disabled until this call, so the Submit and See hosts handlers use infos as
	// set here; each button is null-checked because the dialog may not have been built.
	infos = hm;
	if (closeButton != null) { closeButton.setEnabled(true); }
	if (submitButton != null) { submitButton.setEnabled(true); }
	if (spyButton != null) { spyButton.setEnabled(true); }
	if (secButton != null) { secButton.setEnabled(true); }
    }

    public void setMessage(String msg) {
	// An empty string restores the startup message, so passing "" clears a temporary note.
	if ("".equals(msg)) { msg = defaultMsg; }
	String htmlMsg = msg.replace("\n", "<br/>");
	htmlMsg = "<html>" + htmlMsg + "</html>";
	try {
	    messageLabel.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
	    messageLabel.setText(htmlMsg);
	} catch (Exception e) { System.out.println(msg); }
    }

    public void setSecurityMessages() {
	// Exceptions are ignored, such as secButton being null before the dialog builds it; in that
	// case the label text is set but the button text is not.
	try {
	    if (mySecurity.securityOn()) {
		secLabel.setText(secIsOnText);
		secButton.setText(turnSecOffButtonText);
	    } else { 
		secLabel.setText(secIsOffText);
		secButton.setText(turnSecOnButtonText);
	    }
	} catch (Exception e2) {}
    }
    
    public void showJobFinishDiag(String notif, String dirName, int exitCode) 
    {
	int optionType = javax.swing.JOptionPane.OK_CANCEL_OPTION;
	int res = javax.swing.JOptionPane.showConfirmDialog
	    (null, "Task finished, code: " + exitCode + "." + "\n" + notif
	     + "\n" + "Press OK to see the files", 
	     "Your task", optionType);
	// Cancel or closing the dialog skips opening the directory.
	if (res == javax.swing.JOptionPane.OK_OPTION) {
	    try {
		BareBonesBrowserLaunch.openURL(dirName);
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	}
    }

    // Main window with Submit, See hosts, Security and Close
    // buttons; it is made non-modal so it does not block.
    public class nonBlockingDialog extends javax.swing.JDialog implements ActionListener {
	
	public nonBlockingDialog(String title, String message) {
	    super(new JFrame(), title, true); // <-- modal
	    JMenuBar menubar = new JMenuBar();
	    JMenu helpMenu = new JMenu("Help and examples");
	    menubar.add(helpMenu);
	    setJMenuBar(menubar);
	    myMenuListener mml = new myMenuListener();
	    helpMenu.addMenuListener(mml);
	    
	    JPanel messagePane = new JPanel();
	    getContentPane().add(messagePane, BorderLayout.NORTH);
	    messagePane.add(messageLabel);
	    setMessage(message);	    
	    JPanel discPane = new JPanel(new BorderLayout());
	    
	    discPane.add(secLabel, BorderLayout.WEST);
	    // Created before setSecurityMessages is called, so that first call can set the button's
	    // text.
	    secButton = new JButton("");
	    secButton.addActionListener(this);
	    setSecurityMessages();
	    discPane.add(secButton, BorderLayout.EAST);
	    discPane.add(tellLabel, BorderLayout.SOUTH);

	    getContentPane().add(discPane, BorderLayout.CENTER);
	    
	    JPanel buttonPane = new JPanel();

	    closeButton = new JButton("Close"); 
	    spyButton = new JButton("See hosts");
	    JLabel empty = new JLabel(
            "<html>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</html>");

	    submitButton = new JButton("Submit");

	    // Must happen before setVisible below; left modal, the dialog would keep the MainGui
	    // constructor blocked until the window closed.
	    setModal(false);
	    
	    buttonPane.add(submitButton);
	    buttonPane.add(spyButton);
	    buttonPane.add(empty);
	    buttonPane.add(closeButton); 

	    submitButton.addActionListener(this);
	    spyButton.addActionListener(this);
	    closeButton.addActionListener(this);

	    // activate when infos arrive
	    submitButton.setEnabled(false);
	    closeButton.setEnabled(false);
	    secButton.setEnabled(false);
	    spyButton.setEnabled(false);


	    getContentPane().add(buttonPane, BorderLayout.SOUTH);
	    // The window's close control does nothing; the Close button, which calls System.exit, is
	    // how this window ends the program.
	    setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
	    pack();
	    setVisible(true);
	}
	
	public void actionPerformed(ActionEvent actEv) {	
	    // Stays empty when security is being turned off, so only turnOn can produce an alert.
	    String alertMsg = "";
	    // The checks are separate ifs rather than else-ifs; the Close branch cannot fall into the
	    // others because System.exit does not return.
	    if (actEv.getSource() == closeButton) {
		setVisible(false);
		dispose();
		System.exit(0);
	    }
	    if (actEv.getSource() == secButton) {
		if (mySecurity.securityOn()) {
		    mySecurity.turnOff();
		} else {
		    // turnOn returns a message to show, and the empty-string check below skips the dialog
		    // when it has nothing.
		    alertMsg=mySecurity.turnOn();
		    String signers = mySecurity.getSigners();
		    if (!(signers.equals(""))) {
			javax.swing.JOptionPane.showMessageDialog
			    (null, "Accepting tasks from:" + "\n" + signers);
		    }
		}
		if (!("".equals(alertMsg))) {
		    javax.swing.JOptionPane.showMessageDialog(null, alertMsg);
		}
		javax.swing.JOptionPane.showMessageDialog
		    (null,"Please make sure you\nunderstand " + 
		     "how this works by checking\nHelp and Examples " +
		     "in the menu.");
		// Refreshes label and button text after the toggle so they match the new state.
		setSecurityMessages();
	    }
	    if (actEv.getSource() == submitButton) {
		new SubmitGui(mainDir, infos, "");
	    }
	    if (actEv.getSource() == spyButton) {
		// Each host key becomes a display row "name (key)", with the name taken from that host's
		// properties; for key k1 named alpha the row reads "alpha (k1)", and hostSelectDialog
		// later cuts the key back out of the last parentheses.
		Set keys = infos.keySet();
		Object[] keyObjVals = keys.toArray();
		String[] keyVals = new String[keyObjVals.length];
		for (int i=0; i<keyObjVals.length; i++) {
		    String hostInfoKey = keyObjVals[i].toString();
		    String n = 
			Infofiles.getHostProperty(infos, hostInfoKey, "name");
		    keyVals[i] = n + " (" + hostInfoKey + ")";
		}
		hostSelectDialog hSel;
		// modal dialog, blocks until the user finishes
		hSel = new hostSelectDialog(null, true, keyVals);
		String[] hostAction = hSel.getSelectedHostAndAction();
		String toHost = hostAction[0];
		String toAction = hostAction[1];
		// A null host means the dialog was closed without a choice, so nothing further happens.
		if (toHost != null) {
		    // "see" writes an internal XMLLS command with argument $HOME for that host into a job
		    // description in mainDir; any other action opens a Submit window aimed at that host.
		    if (toAction.equals("see")) {
			jobDescription jDesc = new jobDescription(mainDir);
			jDesc.writeInternalCommand("XMLLS", "$HOME", toHost);
		    } else {
			new SubmitGui(mainDir, infos, toHost);
		    }
		    
		}
	    }
	}
    }

    /**
     * Wraps the question by adding a line break after the word that pushes the running letter
     * count past 40, spaces not counted, then asks through an input dialog. For words of 20, 15
     * and 10 letters the count reaches 45 at the third word, so the break follows it and the count
     * restarts at 0. Every word gets a leading space, so the text starts with one. Returns the
     * typed text, or null if the dialog is cancelled.
     */
    public String doAsk(String myQuestion) {

	// convert question, so not too wide
	int okLen = 40;
	String[] parts = myQuestion.split(" ");
	String tmp = "";
	int thisLineLen = 0;
	for (int i=0; i<parts.length; i++) {
	    int thisPartLen = parts[i].length();
	    tmp += " " + parts[i];
	    thisLineLen += thisPartLen;
	    if (thisLineLen > okLen) {
		tmp += "\n"; thisLineLen = 0;
	    }
	}
	
	String s = javax.swing.JOptionPane.showInputDialog
	    (null, tmp);
	return s;
    }

    public void doTell(String myNote) {
	// Shows the note in the line under the security controls.
	tellLabel.setText(" " + myNote);
    }

    class myMenuListener implements MenuListener {
	public void menuCanceled (MenuEvent e) {}
	public void menuDeselected (MenuEvent e) {}
	/**
	 * The menu has no items; opening it launches the project's help page in the browser, and any
	 * failure is only printed.
	 */
	public void menuSelected (MenuEvent e) {
	    try {
		String toPage = "http://www.nongnu.org/executor/";
		BareBonesBrowserLaunch.openURL(toPage);
	    } catch (Exception ex) { ex.printStackTrace(); }
	}
    }


}
