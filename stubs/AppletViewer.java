/*
 * Stand-in for the browser's applet host; it is not part of the game. No applet host runs on
 * Java 17, so this one opens the page (RushHour.html from the class path, or the file given as the
 * argument), reads code, width and height from its applet tag, and runs that applet in a Frame,
 * acting as its AppletStub and AppletContext. Documents it is asked to show are printed, since
 * there is no browser.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletViewer implements AppletStub, AppletContext {

    private final URL page;

    public static void main(String[] args) throws Exception {
        URL page = args.length > 0 ? new File(args[0]).toURI().toURL()
                                   : AppletViewer.class.getResource("/RushHour.html");
        String html;
        try(InputStream in = page.openStream()) {
            html = new String(in.readAllBytes(), "ISO-8859-1");
        }
        Matcher tag = Pattern.compile("(?is)<applet\\s[^>]*>").matcher(html);
        if(!tag.find()) throw new IllegalArgumentException("No applet tag in " + page);
        String code = attribute(tag.group(), "code").replaceFirst("\\.class$", "");
        int width   = Integer.parseInt(attribute(tag.group(), "width"));
        int height  = Integer.parseInt(attribute(tag.group(), "height"));

        Applet applet = (Applet)Class.forName(code).getDeclaredConstructor().newInstance();
        applet.setStub(new AppletViewer(page));
        Frame frame = new Frame(code);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) { System.exit(0); }
        });
        applet.setPreferredSize(new Dimension(width, height));
        frame.add(applet);
        frame.pack();
        frame.setVisible(true);
        applet.init();
        applet.start();
        frame.validate();
    }

    private static String attribute(String tag, String name) {
        Matcher m = Pattern.compile("(?i)\\s" + name + "\\s*=\\s*\"?([^\"\\s>]+)").matcher(tag);
        if(!m.find()) throw new IllegalArgumentException("No " + name + " in " + tag);
        return m.group(1);
    }

    private AppletViewer(URL page) { this.page = page; }

    // AppletStub
    public boolean isActive()                 { return true; }
    public URL getDocumentBase()              { return page; }
    public URL getCodeBase() {
        try {
            return new URL(page, ".");
        } catch(Exception e) {
            throw new RuntimeException(e.toString());
        }
    }
    /**
     * Every parameter gives null in this stub, unlike a browser host, which returns the value of a
     * matching param tag.
     */
    public String getParameter(String name)   { return null; }
    public AppletContext getAppletContext()   { return this; }
    /**
     * Requests to resize are ignored, unlike a browser host, which resizes the applet.
     */
    public void appletResize(int w, int h)    {}

    // AppletContext
    public AudioClip getAudioClip(URL url)    { return Applet.newAudioClip(url); }
    public Image getImage(URL url)            { return Toolkit.getDefaultToolkit().getImage(url); }
    public Applet getApplet(String name)      { return null; }
    public Enumeration<Applet> getApplets()   { return Collections.emptyEnumeration(); }
    public void showDocument(URL url)         { showDocument(url, "_self"); }
    public void showDocument(URL url, String target) {
        System.out.println("showDocument " + url + " " + target);
    }
    public void showStatus(String status)     { System.out.println(status); }
    public void setStream(String key, InputStream stream) {}
    public InputStream getStream(String key)  { return null; }
    public Iterator<String> getStreamKeys()   { return Collections.emptyIterator(); }
}
