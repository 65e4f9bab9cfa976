package org.pellebex;

import java.util.HashMap;

/**
 * Interface for communication between the program and the user.
 * Classes (classes that implement this interface) perform communication to the user by means of 
 * their implementation of this interface.
 * The idea is to have two independent implementation of this interface. 
 * One implementation operates with the command line.
 * The other implementation uses some GUI library or framework.
 */
public interface GenGui {
	/**
	 * Default message.
	 */	
	String defMsg = "";
	/**
	 * Writes a message about the general status of the program.
	 * This may, typically, be the currently performed operation.
	 */	
	void setMessage(String str);
	/**
	 * Tell to a user that a job has finished or failed.
	 * @param jobName name of this job
	 * @param resultText results of this job
	 * @param exitCode internal exit code
	 */
	void showJobFinishDiag(String jobName, String resultText, int exitCode);
	/**
	 * Update the list of infofiles.
	 * Infofiles store information about hosts.
	 * This call may update the user interface or a data store with the names of target hosts.
	 * @param newinfos a HashMap that goes host name -> keys-values strings.
	 */
	void updateInfosActivate(HashMap newinfos);
	/**
	 * Ask something to the user.
	 * @param question question to ask.
	 * @return the answer of the user.
	 */
	String doAsk(String question);
    
    /**
    * Tell message.
    * @param message to tell
    */
	void doTell(String message);
}
