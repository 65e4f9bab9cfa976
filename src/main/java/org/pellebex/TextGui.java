/*
 * Console implementation of GenGui: the constructor prints the program and its directory, doAsk
 * answers each question with its own text, and the other callbacks do nothing.
 */
package org.pellebex;

import java.util.HashMap;

public class TextGui implements GenGui {

    public TextGui(String prgName, String workDir) {
        System.out.println(prgName+" running in "+workDir);
    }
    public String doAsk(String myQuestion) {
        return myQuestion;
    }
    // dummy
    public void doTell(String myQuestion) {}
    public void updateInfosActivate(HashMap hm) {}
    public void showJobFinishDiag(String notif, String dirName, int exitCode) {}
    public void setMessage(String msg) {}

}
