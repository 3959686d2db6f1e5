package com.melrolin.v251;

import java.applet.Applet;

/**
 * This is the abstract interface to the Learning Management System.
 * Currently implemented for scorm
 */
interface ImLmsInterface {
    /**
     * In ImLmsScorm, start returns the suspend data saved by an earlier checkpoint, or an empty
     * string.
     */
    String start(Applet applet);
    void checkpoint(boolean completed, String suspendData);
    void stop();
}
