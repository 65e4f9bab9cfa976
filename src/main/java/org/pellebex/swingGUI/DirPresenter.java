/*
 * Shows a list of entry names in a modal dialog and records which row the user picks. The
 * constructor fills a list model from two parallel arrays, builds the widgets, then blocks on
 * setVisible until a handler hides the dialog, and the caller reads the result afterwards through
 * getSelectedIndex. The Select button stores the chosen row before hiding the dialog, while
 * clicking the instruction label hides it without storing anything.
 */
package org.pellebex.swingGUI;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Modal list picker. The constructor returns only after the dialog is hidden; getSelectedIndex
 * then gives the chosen row, or -1 if none was chosen.
 */
public class DirPresenter extends javax.swing.JDialog {
    
    /**
     * Stays -1 unless the Select button is pressed, so closing the window or clicking the label
     * reports no choice.
     */
    private int selectedIndex = -1;    
    DefaultListModel myModel = new DefaultListModel();
    
    public int getSelectedIndex(){ return selectedIndex; }
    
    /**
     * isDirArr is read at the same index as fileNames, so it needs at least as many entries; a
     * name whose flag is set is shown with " <dir>" added, so "src" becomes "src <dir>".
     */
    public DirPresenter(String[] fileNames, boolean[] isDirArr) {
	// A new hidden Frame serves as owner, and true makes the dialog modal, which is what lets the
	// setVisible call below hold the constructor until the dialog is hidden.
	super(new java.awt.Frame(), true);
	for (int i=0; i<fileNames.length; i++) {
	    String entryName = fileNames[i];
	    if (isDirArr[i]) { entryName += " <dir>"; }
	    myModel.addElement(entryName);
	}
        initComponents();	
	setVisible(true); // <-- this is blocking	
    }

    private void initComponents() {
        buttonPanel = new JPanel();
        selectButton = new JButton();
        instructions = new JLabel();
        jScrollPane1 = new JScrollPane();
        fileList = new JList();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Output");
        setMinimumSize(new java.awt.Dimension(100, 200));
        
	buttonPanel.setMaximumSize(new java.awt.Dimension(32767, 50));
        buttonPanel.setMinimumSize(new java.awt.Dimension(100, 50));
        buttonPanel.setLayout(new java.awt.BorderLayout());
        
	selectButton.setText("Select");
        // Stays disabled until the list first reports a selection change, so Select cannot be
        // pressed before the user has touched a row.
        selectButton.setEnabled(false);
        selectButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                selectButtonAction(evt);
            }
        });

        buttonPanel.add(selectButton, java.awt.BorderLayout.CENTER);

        getContentPane().add(buttonPanel, java.awt.BorderLayout.PAGE_END);

        instructions.setText("Select from the list or click here to close.");
        instructions.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                instructionsMouseClicked(evt);
            }
        });

        getContentPane().add(instructions, java.awt.BorderLayout.PAGE_START);

	fileList.setModel(myModel);
	
	fileList.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        fileList.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        fileList.setInheritsPopupMenu(true);
        fileList.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
                fileListValueChanged(evt);
            }
        });

        jScrollPane1.setViewportView(fileList);

        getContentPane().add(jScrollPane1, java.awt.BorderLayout.CENTER);

        pack();
    }

    private void selectButtonAction(java.awt.event.ActionEvent evt) {
        // Reads the list's current selection, which JList gives as -1 if the row has since been
        // deselected.
        selectedIndex = fileList.getSelectedIndex();
	setVisible(false);
    }

    private void instructionsMouseClicked(java.awt.event.MouseEvent evt) {
        setVisible(false);
    }

    private void fileListValueChanged(javax.swing.event.ListSelectionEvent evt) {
        selectButton.setEnabled(true);
    }

    private javax.swing.JPanel buttonPanel;
    private javax.swing.JList fileList;
    private javax.swing.JLabel instructions;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JButton selectButton;

}
