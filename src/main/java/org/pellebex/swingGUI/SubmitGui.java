/*
 * Collects the parts of a job: a compulsory first file, an optional second file and extra
 * command-line arguments, then hands them to jobDescription. The constructor records the working
 * directory, the host information map and an optional target host, and setupGUI builds and shows
 * the frame. One actionPerformed handles every button: the file buttons run a chooser, check file
 * 1 with fileComplain, resolve a zip to the program inside it through getFileSupportedInZip, copy
 * the pick into the working directory and enable Submit. Submit calls submitJob, which writes the
 * job, reports its text and closes the frame.
 */
package org.pellebex.swingGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import org.pellebex.Infofiles;
import org.pellebex.StaticTools;
import org.pellebex.jobDescription;

public class SubmitGui extends javax.swing.JFrame implements ActionListener {
    
    private JMenu helpMenu;
    private JButton fileButton1;
    private JLabel f1Text;
    private JButton fileButton2;
    private JLabel f2Text;
    /**
     * When a zip is chosen as file 1, this names the program found inside it within workDir, while
     * zipFile holds the archive itself.
     */
    private File file1 = null;
    private File zipFile = null;
    private File file2 = null;
    private javax.swing.JTextField cLine;
    private String workDir = "";
    private HashMap infoHash = null;
    private JButton cancelButton;
    private JButton submitButton;
    /**
     * Null unless a non-empty host was given to the constructor; passed on to the job description
     * as its target.
     */
    private String submitTarget = null;
    
    public SubmitGui(String myDir, HashMap infos, String targetHost) {
	setTitle("Submit");
	// optional host as target for this submittal
	if (targetHost != null) {
	    if (!(targetHost.equals(""))) {
		setTitle("Submit to " + targetHost);
		submitTarget = targetHost;
	    }
	}
	workDir = myDir;
	infoHash = infos;
	setupGUI();
        // With EXIT_ON_CLOSE, closing this frame from its window control ends the whole
        // application, while Cancel only disposes the frame.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
    }

    void setupGUI() {

	setLayout(new java.awt.BorderLayout(10,10));

	JMenuBar menubar = new JMenuBar();
	helpMenu = new JMenu("Help and examples");
	menubar.add(helpMenu);
	setJMenuBar(menubar);
	myMenuListener mml = new myMenuListener();
	helpMenu.addMenuListener(mml);

	JPanel textAndButton1 = new JPanel();
	textAndButton1.setLayout(new java.awt.BorderLayout());
	f1Text = new JLabel();
	// Lists the extensions the host information can run; they are shown as the allowed types for
	// file 1.
	String supportedExt = Infofiles.getSupportedExt(infoHash);
	String uploadInst = 
	    "<html>Upload file 1 (compulsory)." +
	    "<br/>This file can be a binary or" +
	    "<br/>a script with a supported type:" +
	    "<br/>" + supportedExt
	    + "</html>";
	f1Text.setText(uploadInst);
	textAndButton1.add(f1Text, java.awt.BorderLayout.WEST);
	fileButton1 = new javax.swing.JButton();
	fileButton1.setText("File #1");
	fileButton1.setPreferredSize(new java.awt.Dimension(90, 20));
	textAndButton1.add(fileButton1, java.awt.BorderLayout.EAST);
        fileButton1.addActionListener(this);
	getContentPane().add(textAndButton1, java.awt.BorderLayout.PAGE_START);

	JPanel textAndButton2 = new JPanel();
	textAndButton2.setLayout(new java.awt.BorderLayout());
	f2Text = new JLabel();
	f2Text.setText(
        "<html>Upload file 2 (optional)." +
	    "<br/>This file can be a data file for" +
	    "<br/>file 1. If you need more than one" +
	    "<br/>data files, please zip them and" +
	    "<br/>upload the zip file." +
            "<br/>If your data files are already" +
            "<br/>in this directory, you do not need" +
            "<br/>to upload them.</html>");
	textAndButton2.add(f2Text, java.awt.BorderLayout.WEST);
	
	fileButton2 = new javax.swing.JButton();
	fileButton2.setPreferredSize(new java.awt.Dimension(90, 20));
	fileButton2.setText("File #2");

	textAndButton2.add(fileButton2, java.awt.BorderLayout.EAST);
        fileButton2.addActionListener(this);

	getContentPane().add(textAndButton2, java.awt.BorderLayout.CENTER);

	JPanel clAndButtons = new JPanel();
	clAndButtons.setLayout(new java.awt.BorderLayout());
	JPanel clPanel = new JPanel();
	clPanel.setLayout(new java.awt.BorderLayout());
	JLabel clText = new JLabel();
	clText.setText("Command line extra arguments (optional)");
	clPanel.add(clText, java.awt.BorderLayout.NORTH);
	cLine = new javax.swing.JTextField(30);
	cLine.setEditable(true);
	clPanel.add(cLine, java.awt.BorderLayout.SOUTH);
	clAndButtons.add(clPanel, java.awt.BorderLayout.NORTH);

	JPanel scPanel = new JPanel();
	

	submitButton = new javax.swing.JButton();
	submitButton.setText("Submit");
	// Stays disabled until a file is accepted from either file button.
	submitButton.setEnabled(false);
	scPanel.add(submitButton, java.awt.BorderLayout.EAST);
	submitButton.addActionListener(this);	

	cancelButton = new javax.swing.JButton();
	cancelButton.setText("Cancel");
	scPanel.add(cancelButton, java.awt.BorderLayout.WEST);
	cancelButton.addActionListener(this);

	clAndButtons.add(scPanel, java.awt.BorderLayout.SOUTH);
	getContentPane().add(clAndButtons, java.awt.BorderLayout.PAGE_END);
	pack();
	setVisible(true);
	setResizable(true);
    }

    public void actionPerformed(ActionEvent e) {
	if (e.getSource() == helpMenu) {
	    System.out.println("help");
	}
	if (e.getSource() == submitButton) {
	    String cLineExtra = "";
	    if (cLine != null) {
		cLineExtra = cLine.getText();
	    }
	    // submitTarget is null for a general submit, otherwise the host picked in the host dialog.
	    submitJob(cLineExtra, submitTarget);
	}
        if (e.getSource() == (fileButton1) || 
	    e.getSource() == (fileButton2)) {
            JFileChooser fc = new JFileChooser(workDir);
            int rVal = fc.showOpenDialog(SubmitGui.this);
            if (rVal == JFileChooser.APPROVE_OPTION) {
		File selFile = fc.getSelectedFile();
		String fullFname = selFile.getAbsolutePath();
		// Only file 1 is checked; file 2 is accepted with any type.
		if (e.getSource() == fileButton1) {
		    // we complain if we do not understand
		    // this kind of file program or zip
		    String complaint = fileComplain(selFile);
		    // Any non-empty complaint rejects the pick before file1, the copy or the Submit button
		    // are touched.
		    if (!("".equals(complaint))) {
			javax.swing.JOptionPane.showMessageDialog
			    (null, "Sorry, unsupported extension.");
			return;
		    }
		    file1 = selFile;
		    // For a zip, file1 points at the program's expected place in workDir rather than at
		    // the archive: choosing job.zip that holds job.py gives workDir/job.py, with zipFile
		    // keeping job.zip.
		    if (fullFname.toLowerCase().endsWith(".zip")) {
			String inZipNm = getFileSupportedInZip(fullFname);
			zipFile = selFile;
			file1 = new File(workDir + "/" + inZipNm);
		    }
		}
		else { file2 = selFile; }
		// Runs for both buttons, so the chosen file itself, a zip included, goes to
		// copyFileIfNeeded with workDir as the target.
		StaticTools.copyFileIfNeeded(selFile, workDir);
		submitButton.setEnabled(true);
            }
        }
	if (e.getSource() == (cancelButton)) {
	    System.out.println("cancel");
	    setVisible(false);
	    dispose();
	}
    }

    // accept elf, if extension ok, if it has an association
    // and if it is a zip file with the same name and
    // a supported extension inside

    String fileComplain(File myFile) {
	if (StaticTools.fileIsELF(myFile)) { return ""; }
	String fname = myFile.getName();
	String myExt = StaticTools.getFileExt(fname);
	if (myExt == null) { return "File has no extension."; }
	if (".zip".equals(myExt.toLowerCase())) {
	    // is there a matching file inside?
	    String fullName = myFile.getAbsolutePath();
	    if (!(getFileSupportedInZip(fullName).equals(""))) { return ""; }
	}
	String myPrg = Infofiles.getPrgForExt(myExt, infoHash);
	if ("".equals(myPrg)) { 
	    return "Could not find the program for extension " + myExt;
	}
	return "";
    }

    // returns name of file with the same name as the zip file,
    // with a supported extension, or "" if there is none
    
    String getFileSupportedInZip(String fullZipName) {

	File myFile = new File(fullZipName);
	String shortName = myFile.getName();

	String[] filesInZip = StaticTools.unZip(fullZipName, true);
	String allExtsStr = Infofiles.getSupportedExt(infoHash);
	String[] allExts = allExtsStr.split(" ");
	// Drops the last four characters, which callers reach only for names ending in ".zip".
	String myNoExt = shortName.substring(0, (shortName.length() - 4));

	for (int i=0; i<filesInZip.length; i++) {
	    String inZip = filesInZip[i];
	    for (int j=0; j<allExts.length; j++) {
		String candFn = myNoExt + allExts[j];
		if (candFn.equals(inZip)) { return inZip; }
	    }
	}
	return ""; 
    }

    void submitJob(String clineExtra, String targetHost) {
	// writeJobDescription returns diagnostic text, which is shown to the user before the frame
	// closes.
	jobDescription myJd = new jobDescription(workDir);

	String diags = 
	    myJd.writeJobDescription(file1, file2, zipFile, infoHash, clineExtra, targetHost);

	javax.swing.JOptionPane.showMessageDialog(null, diags);

	setVisible(false);
	dispose();
    }

    class myMenuListener implements MenuListener {
	public void menuCanceled (MenuEvent e) {}
	public void menuDeselected (MenuEvent e) {}
	public void menuSelected (MenuEvent e) {
	    try {
		String toPage = "http://www.nongnu.org/executor/";
		BareBonesBrowserLaunch.openURL(toPage);
	    } catch (Exception ex) { ex.printStackTrace(); }
	}
    }

    
    /**
     * Not named main, so it is not a Java entry point; it loads host information from the current
     * directory and opens a general Submit frame.
     */
    public static void nomain(String[] args) {
	String myDir = System.getProperty("user.dir");
	HashMap myHm = Infofiles.checkInfoFiles(myDir, "", 300);
	new SubmitGui(myDir, myHm, "");
    }

}
