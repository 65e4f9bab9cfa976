package org.pellebex.swingGUI;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;

/**
 * Opens a web address in the user's browser, or a local directory in the desktop's file manager.
 */
public class BareBonesBrowserLaunch {

    public static void openURL(String url) throws Exception {
	// "://" after at least one character marks a web address; anything else is opened as a local
	// path.
	boolean isWeb = url.indexOf("://") > 0;
	try {
	    // java.awt.Desktop where it can
	    Desktop desktop = Desktop.getDesktop();
	    if (isWeb) {
		desktop.browse(new URI(url));
	    } else {
		desktop.open(new File(url));
	    }
	    return;
	} catch (Exception e) {
	    // not supported here, or it found no program: the system's own opener is asked
	}
	String osName = System.getProperty("os.name");
	String[] command = {"xdg-open", url};
	if (osName.startsWith("Mac")) {
	    command = new String[]{"open", url};
	}
	if (osName.startsWith("Windows")) {
	    // start takes the first quoted argument as a window title, so the empty "" keeps url from
	    // being taken for one.
	    command = new String[]{"cmd", "/c", "start", "\"\"", url};
	}
	// Does not wait, and the opener's result is not checked.
	Runtime.getRuntime().exec(command);
    }
}
