/*
 * Lets the user pick one host from a list and choose whether to submit to it or see its files. The
 * constructor fills the list from the display strings, selects the first row and shows the dialog;
 * when modal, as MainGui opens it, the call returns only after a handler hides the window.
 * getSelectedHostAndAction then gives the host key parsed from the chosen row, or null if the user
 * cancelled, together with the action "submit" or "see".
 */
package org.pellebex.swingGUI;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

public class hostSelectDialog extends JDialog {
    
    /**
     * Starts as "submit"; only seeHostAction changes it.
     */
    private String selectAction = "submit";
    private String selectedHost = null;
    private javax.swing.JList hostList;
    private JTextPane instructions;
    private JPanel jPanel1;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JButton seeFilesButton;
    private JButton submitButton;
    
    public hostSelectDialog(java.awt.Frame parent, boolean modal, String[] hostNames) {
	super(parent, modal);
	DefaultListModel hostModel = new DefaultListModel();
	for (int i=0; i<hostNames.length; i++) {
	    String hName = hostNames[i];
	    hostModel.addElement(hName);
	}
        initComponents();

	hostList.setModel(hostModel);
	// Selecting row 0 once the model is installed preselects the first host; with no hosts nothing
	// is selected.
	hostList.setSelectedIndex(0);
	setVisible(true);
    }

    public String[] getSelectedHostAndAction() 
    { return new String[]{selectedHost, selectAction}; }

    private void initComponents() {
        jScrollPane1 = new javax.swing.JScrollPane();
        hostList = new javax.swing.JList();
        jScrollPane2 = new javax.swing.JScrollPane();
        instructions = new JTextPane();
        jPanel1 = new JPanel();
        seeFilesButton = new javax.swing.JButton();
        submitButton = new javax.swing.JButton();

        setTitle("Select host");
        setMinimumSize(new java.awt.Dimension(60, 50));
        setPreferredSize(new java.awt.Dimension(270, 180));
        hostList.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        hostList.setSelectedIndex(1);
        jScrollPane1.setViewportView(hostList);

        getContentPane().add(jScrollPane1, java.awt.BorderLayout.CENTER);

        instructions.setEditable(false);
        instructions.setText("Select the host or click here to cancel");
        instructions.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                closeOnClick(evt);
            }
        });
        jScrollPane2.setViewportView(instructions);
        getContentPane().add(jScrollPane2, java.awt.BorderLayout.PAGE_START);

        jPanel1.setLayout(new java.awt.BorderLayout());

        seeFilesButton.setText("See the files in this host");
        seeFilesButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                seeHostAction(evt);
            }
        });
        jPanel1.add(seeFilesButton, java.awt.BorderLayout.CENTER);

        submitButton.setText("Submit to this host");
        submitButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                submitButtonActionPerformed(evt);
            }
        });
        jPanel1.add(submitButton, java.awt.BorderLayout.PAGE_START);

        getContentPane().add(jPanel1, java.awt.BorderLayout.PAGE_END);

        pack();
    }

    /**
     * Hides without setting selectedHost, so the caller receives null and treats it as a cancel.
     */
    private void closeOnClick(java.awt.event.MouseEvent evt) {
        setVisible(false);
    }

    // the host key is the text between the last parentheses
    private void submitButtonActionPerformed(java.awt.event.ActionEvent evt) {
        String myHost = (String) hostList.getSelectedValue();
	int leftParPos = myHost.lastIndexOf("(");
	int rightParPos = myHost.lastIndexOf(")");
	// The opening parenthesis must come before the closing one; for "alpha (k1)" they sit at 6 and
	// 9, giving the key "k1". A row without a parenthesised key leaves selectedHost null.
	if (leftParPos > -1) {
	    if (rightParPos > leftParPos) {
		selectedHost = myHost.substring(leftParPos + 1, rightParPos);
	    }
	}
        setVisible(false);
    }

    private void seeHostAction(java.awt.event.ActionEvent evt) {
	submitButtonActionPerformed(evt);
	// Set after the shared handler has hidden the dialog; this still runs within the same event,
	// so the value is in place by the time the modal constructor returns to its caller.
	selectAction = "see";
    }
}
