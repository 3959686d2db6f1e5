// Stand-in for netscape.javascript.JSObject as seen from an applet: the web page holding the
// LMS's SCORM API object. This is a stand-in, loaded only with --limit-modules java.desktop.
// With -Dlms.file=PATH the data model is loaded from / saved to PATH (java.util.Properties).
package netscape.javascript;

import java.applet.Applet;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class JSObject {
    /** The page the applets live on; made on first use by getWindow. */
    public static JSObject page;

    private final boolean isApi;
    private JSObject api;
    private final Properties data = new Properties();

    public JSObject() { this(false); }

    private JSObject(boolean isApi) { this.isApi = isApi; }

    /**
     * The real method returns the window of the given applet's page; this stub ignores the applet
     * and gives every caller one shared page.
     */
    public static synchronized JSObject getWindow(Applet applet) {
        if (page == null) page = new JSObject();
        return page;
    }

    public Object getMember(String name) {
        if (isApi) return "undefined";
        if ("API".equals(name)) {
            synchronized (this) { if (api == null) api = new JSObject(true); }
            return api;
        }
        if ("parent".equals(name)) return this;
        return "undefined";
    }

    /**
     * The real call runs a page function; here only the API object answers, from its own map, and
     * each call is printed.
     */
    public Object call(String name, Object[] args) {
        String result = isApi ? answer(name, args) : "undefined";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; args != null && i < args.length; i++) sb.append(i > 0 ? ", " : "").append(args[i]);
        System.out.println("LMS " + name + "(" + sb + ") = " + result);
        return result;
    }

    private synchronized String answer(String name, Object[] args) {
        String file = System.getProperty("lms.file");
        if ("LMSInitialize".equals(name)) {
            if (file != null && new File(file).isFile()) {
                data.clear();
                try (InputStream in = new FileInputStream(file)) { data.load(in); } catch (Exception e) { }
            }
            return "true";
        }
        if ("LMSGetValue".equals(name)) return data.getProperty(arg(args, 0), "");
        if ("LMSSetValue".equals(name)) { data.setProperty(arg(args, 0), arg(args, 1)); return "true"; }
        if ("LMSCommit".equals(name) || "LMSFinish".equals(name)) {
            if (file == null) return "true";
            try (OutputStream out = new FileOutputStream(file)) { data.store(out, "LMS data model"); return "true"; }
            catch (Exception e) { return "false"; }
        }
        return "false";
    }

    private static String arg(Object[] args, int i) {
        return args != null && i < args.length && args[i] != null ? String.valueOf(args[i]) : "";
    }
}
