// Stand-in for a browser's Java plug-in: a minimal applet host that runs one applet in a Frame.
// This is a stand-in for local runs and tests, not the real plug-in.
package applethost;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class AppletHost implements AppletStub, AppletContext {
    public final Applet applet;
    public final Frame frame;
    private final Map<String, String> params = new HashMap<String, String>();
    private final Map<String, InputStream> streams = new HashMap<String, InputStream>();
    private volatile boolean active;
    private boolean closed;
    private boolean exitOnClose;

    public static void main(String[] args) throws Exception {
        Applet a = (Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        String[] p = new String[args.length - 1];
        System.arraycopy(args, 1, p, 0, p.length);
        AppletHost host = new AppletHost(a, p);
        host.exitOnClose = true;
        host.run();
    }

    public static AppletHost open(Applet applet, String[] params) {
        AppletHost host = new AppletHost(applet, params);
        host.run();
        return host;
    }

    private AppletHost(Applet applet, String[] p) {
        this.applet = applet;
        for (int i = 0; p != null && i < p.length; i++) {
            int eq = p[i].indexOf('=');
            String name = eq < 0 ? p[i] : p[i].substring(0, eq);
            params.put(name.toLowerCase(Locale.ENGLISH), eq < 0 ? "" : p[i].substring(eq + 1));
        }
        frame = new Frame(applet.getClass().getSimpleName());
    }

    private void run() {
        applet.setStub(this);
        frame.add(applet);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) { close(); }
        });
        frame.addNotify();
        appletResize(intParam("WIDTH", 320), intParam("HEIGHT", 240));
        frame.setVisible(true);
        applet.init();
        applet.invalidate();
        frame.validate();
        active = true;
        applet.start();
    }

    private int intParam(String name, int def) {
        try { return Integer.parseInt(getParameter(name).trim()); } catch (Exception e) { return def; }
    }

    public synchronized void close() {
        if (closed) return;
        closed = true;
        active = false;
        applet.stop();
        applet.destroy();
        frame.dispose();
        if (exitOnClose) System.exit(0);
    }

    // AppletStub
    public boolean isActive() { return active; }
    /**
     * A browser returns the URL of the HTML page here; this stub returns the code base instead,
     * the working directory as a file URL.
     */
    public URL getDocumentBase() { return getCodeBase(); }
    public URL getCodeBase() {
        try { return new File(System.getProperty("user.dir")).toURI().toURL(); }
        catch (Exception e) { return null; }
    }
    public String getParameter(String name) {
        return name == null ? null : params.get(name.toLowerCase(Locale.ENGLISH));
    }
    public AppletContext getAppletContext() { return this; }
    public void appletResize(int width, int height) {
        Insets in = frame.getInsets();
        applet.setBounds(applet.getX(), applet.getY(), width, height);
        frame.setSize(in.left + in.right + width, in.top + in.bottom + height);
        frame.validate();
    }

    // AppletContext
    public AudioClip getAudioClip(URL url) { return url == null ? null : Applet.newAudioClip(url); }
    public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
    /**
     * In a browser this finds any applet on the page by name; this stub can only return its one
     * hosted applet, and only when its NAME parameter matches.
     */
    public Applet getApplet(String name) {
        String mine = getParameter("NAME");
        return mine != null && mine.equals(name) ? applet : null;
    }
    public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.singletonList(applet)); }
    public void showDocument(URL url) { showDocument(url, "_self"); }
    /**
     * A browser opens the URL in the named frame or window; this stub only prints the URL and
     * target to standard output.
     */
    public void showDocument(URL url, String target) { System.out.println("showDocument " + url + " " + target); }
    /**
     * A browser shows the text in its status line; this stub only prints it.
     */
    public void showStatus(String status) { System.out.println("showStatus " + status); }
    public synchronized void setStream(String key, InputStream stream) {
        if (stream == null) streams.remove(key); else streams.put(key, stream);
    }
    public synchronized InputStream getStream(String key) { return streams.get(key); }
    public synchronized Iterator<String> getStreamKeys() { return new HashMap<String, InputStream>(streams).keySet().iterator(); }
}
