/*
 * Connects the player to a learning management system through the browser page's JavaScript API
 * object, using SCORM data names. start finds an object named API on the applet's window or one of
 * its parents, calls LMSInitialize and returns any saved suspend data. checkpoint writes lesson
 * status, suspend data and elapsed session time, then commits. stop calls LMSFinish. All calls go
 * through the shared api field; while it is null, checkpoint and stop do nothing, and startTime is
 * only set by start.
 */
package com.melrolin.v251;

import java.applet.Applet;

import netscape.javascript.JSObject;

/**
 * SCORM implementation of ImLmsInterface, talking to the
 * LMS API object of the browser page through JavaScript.
 */
public class ImLmsScorm implements ImLmsInterface {
    JSObject api;
    /**
     * Reused argument arrays for one- and two-argument JavaScript calls; each invoke overwrites
     * their contents before calling.
     */
    Object[] p1 = new Object[1];
    Object[] p2 = new Object[2];
    String defaultValue = "";
    long startTime;
    private final String invoke(String name) {
        return invokeOne(name, "");
    }
    private final String invokeOne(String name, String param) {
        p1[0] = param;
        return (String) api.call(name, p1);
    }
    private final String invokeTwo(String name, String param1, String param2) {
        p2[0] = param1;
        p2[1] = param2;
        return (String) api.call(name, p2);
    }
    public final void checkpoint(boolean completed, String suspendData) {
        if (api != null) {
            String status;
            if (completed)
                status = "completed";
            else status = "incomplete";
            invokeTwo("LMSSetValue", "cmi.core.lesson_status", status);
            invokeTwo("LMSSetValue", "cmi.suspend_data", suspendData);
            long duration = System.currentTimeMillis() - startTime;
            // A clock that moved backwards would give a negative time, so it is reported as zero.
            if (duration < 0)
                duration = 0;
            invokeTwo("LMSSetValue", "cmi.core.session_time", formatTime(duration));
            invoke("LMSCommit");
        }
    }
    /**
     * Formats milliseconds as hh:mm:ss with whole seconds, e.g. 3725000 ms gives t = 3725, printed
     * as 01:02:05; hours are not capped, so 100 hours prints 100:00:00.
     */
    private final String formatTime(long dt) {
        StringBuffer sb = new StringBuffer();
        long t = dt/1000;
        appendPadded(sb, t/(60*60));
        sb.append(':');
        appendPadded(sb, (t/60) % 60);
        sb.append(':');
        appendPadded(sb, t % 60);
        return sb.toString();
    }
    private final void appendPadded(StringBuffer sb, long n) {
        if (n < 10) sb.append('0');
        sb.append( n );
    }
    public final String start(Applet applet) {
        String prevSessionState = "";
        try {
            if (api == null) {
                JSObject window = JSObject.getWindow(applet);
                int n = 0;
                // search the window and its parents for the API object
                for (;;) {
                    Object o = window.getMember("API");
                    if (o != null && !o.equals("undefined")) {
                        api = (JSObject) o;
                        break;
                    }
                    JSObject current = window;
                    window = (JSObject) window.getMember("parent");
                    // The top window's parent is itself, so the search ends there, or after a
                    // bounded number of steps, returning "" with api still null.
                    if (window == current || window == null || n++ > 10)
                        return defaultValue;
                }
            }
            prevSessionState = invoke("LMSInitialize");
            // LMSInitialize answers with the string "false" when it fails.
            if ( ! prevSessionState.equals("false")) {
                prevSessionState = invokeOne("LMSGetValue", "cmi.suspend_data");
            } else {
                api = null;
                prevSessionState = "";
            }
        } catch (Throwable e) {
            // As with "false", a failed initialize or read drops the API and gives no suspend
            // data.
            api = null;
            prevSessionState = "";
        }
        startTime = System.currentTimeMillis();
        return prevSessionState;
    }
    public final void stop() {
        if (api != null) {
            invoke("LMSFinish");
            api = null;
        }
    }
}
