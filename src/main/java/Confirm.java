import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
This class creates a popup frame asking for confirmation of an action.
If the OK button is clicked the control is notified and the popup frame
closed.  If any other button is clicked the popup frame is simply closed.
*/
public class Confirm extends Frame
    implements ActionListener {

    private Button  okBut;
    private Control parent;
    private Object  code;

    /**
     * Every button closes the popup, but only the OK button reports the code back to the control.
     */
    public void actionPerformed(ActionEvent e) {
        if(e.getSource() == okBut) parent.confirmed(code);
        dispose();
    }

    /**
    Creates a frame with the given labels and buttons, centered over the
    given component.  When any button is pressed, the frame is closed.
    If the OK (second) button is pressed, the given control's confirmed
    method is called with the given code.
    */
    public Confirm(String title,      String[] labels,    String[] buttonLabels,
                   Control control,   Component centerOn, Object   code) {
        super(title);
	// Control listens so the window-close box disposes this frame and clears its confirm
	// reference.
	addWindowListener(control);
        parent     = control;
        this.code  = code;
        setLayout(new BorderLayout());
        setFont(control.getFont());
        setBackground(control.getBackground());
        setForeground(control.getForeground());

        Container panel = new Panel();
        add("Center", panel);
        panel.setLayout(new GridLayout(0, 1));
        for(int i = 0; i < labels.length; i++)
            panel.add(new Label(labels[i]));

        // With null buttonLabels no buttons are added and okBut stays null, so only the close box
        // can dismiss the frame; otherwise at least two labels are read.
        if(buttonLabels != null) {
            Container butPn = new Panel();
            butPn.setLayout(new GridLayout(1, 0));
            add("South", butPn);
            Button but = new Button(buttonLabels[0]);
            but.addActionListener(this);
            butPn.add(but);
            okBut = new Button(buttonLabels[1]);
            okBut.addActionListener(this);
            butPn.add(okBut);
        }

        // Pack before reading getSize, since the centering below needs the packed size.
        pack();
        setResizable(false);
        // getLocationOnScreen throws if centerOn is not showing on screen.
        Point  loc  = centerOn.getLocationOnScreen();
        Dimension s1 = centerOn.getSize();
        Dimension s2 = getSize();
        // A popup larger than centerOn gets a negative offset and overhangs it equally on both
        // sides.
        setLocation(loc.x + (s1.width  - s2.width) /2,
                    loc.y + (s1.height - s2.height)/2);
	setVisible(true);
    }
}
