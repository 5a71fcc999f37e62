import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Label;
import java.net.URL;
import java.util.StringTokenizer;

public class RushHour extends Applet
{   public synchronized void init()
    {
    }

    public synchronized void start()
    {	StringTokenizer st = new StringTokenizer(System.getProperty("java.version"),".");
	int v = 0, r = 0;
	// A version that is not two numbers, as "9" or "17-ea", comes from a modern runtime.
	try
	{   v = Integer.parseInt((String)st.nextElement());
	    r = Integer.parseInt((String)st.nextElement());
	}
	catch (Exception e) {}
	// Java 1.0 is sent to oldJava.html beside the page and gets no game. A failed redirect is
	// ignored.
	if ((v == 1) && (r < 1))
	{   try
	    {   getAppletContext().showDocument(new URL(getDocumentBase(), "oldJava.html"), "_self");
	    }
	    catch (Exception e) {}
	    return;
	}
	// A restart, as on coming back to the page, keeps the game already built.
	if (getComponentCount() > 0) return;

	setLayout(new BorderLayout());
	setBackground(Color.white);
	setForeground(Color.black);
	Label label;
	add("North", label = new Label("Rush Hour",Label.CENTER));
	label.setFont(new Font("SansSerif",Font.BOLD|Font.ITALIC,40));
	// The Game object is not kept here.
	new Game(this);
    }

    public synchronized void stop()
    {
    }

    public String getAppletInfo()
    {   return "Rush Hour 1.0.2 Applet Copyright \u00a9 1999,2001 Alex Sample";
    }
}

// kate: replace-tabs off; indent-width 4; remove-trailing-space on; syntax java;
