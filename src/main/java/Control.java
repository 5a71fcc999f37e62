/*
 * Builds the control panel: a puzzle chooser, an elapsed-time display, the road's move list with
 * four step buttons, a give-up button, sound and label checkboxes, and a help button, forwarding
 * each setting change to the Road. The constructor reads three puzzles from "puzzles.rushHour",
 * loads the first one and starts the timer thread. Changing puzzles mid-game or giving up opens a
 * Confirm popup, which calls back confirmed(). The give-up path starts a Solver, and the solving
 * flag blocks further actions until solved() clears it. The synchronized methods and the timer
 * loop share this object's lock, and the timer waits on it.
 */
import java.applet.Applet;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedInputStream;
import java.net.URL;

/**
This class creates a panel containing the game controls.  When any control
is operated, this class passes the operation parameters along to the road.
This class also contains the array of puzzles.
*/
public class Control extends Panel
    implements ActionListener,
	       ItemListener,
	       Runnable,
	       WindowListener {

    /**
     * Filled by getPuzzles; each difficulties entry is the label for the puzzle at the same index.
     */
    private static final String[] puzzles     = new String[3];
    private static final String[] difficulties= new String[3];

    private final Road      road;
    private final Choice    gameChooser;
    private final Button    helpBut;
    private final Button    solveBut;
    private final Checkbox  soundCheck;
    private final Checkbox  labelCheck;
    /**
     * The timer loop keeps running only while this still refers to its own thread, so assigning a
     * new thread makes the old loop exit when it next wakes.
     */
    private Thread  runningThread = null;
    private long    startTime;
    private final TextField   timeOut;
    private final Applet      applet;
    /**
     * The one popup being tracked. It is disposed before being replaced and set to null by
     * windowClosed.
     */
    private Confirm confirm       = null;
    private int     curPuzzle     = 0;
    /**
     * True from the moment the user confirms giving up until solved(). Until then it blocks button
     * actions, puzzle changes and confirmations.
     */
    private boolean solving       = false;

    public synchronized void actionPerformed(ActionEvent e) {
        if(solving) return;
        Object src = e.getSource();
        if(src == helpBut) {
            try {
                applet.getAppletContext().showDocument(
                        new URL(applet.getDocumentBase(),
                                "help.html"), "RushHourHelp");
            } catch(Exception ex) {}
        } else if(src == solveBut) {
            if(confirm != null) confirm.dispose();
            // Passing this as the code is what confirmed() uses to tell a give-up apart from an
            // Integer puzzle index.
            confirm = new Confirm("Show Solution?",
                    new String[] {"If you really want to give up,",
                                  "then you can see the solution,",
                                  "but this is only a last resort!",
                                  "Really give up?"},
                    new String[] {"No", "Yes, I give up"},
                                  this, applet, this);
        }
    }

    public synchronized void itemStateChanged(ItemEvent e) {
        Object src = e.getSource();
        if(src == labelCheck) {
            road.setShowLabels(labelCheck.getState());
        } else if(src == soundCheck) {
            road.setAudioOn(soundCheck.getState());
        } else if(!solving) {
            // The puzzle is switched without asking only when the current game is won or no move
            // has been made yet.
            if(road.hasWon() || road.moveList().listSize() <= 0) {
                curPuzzle = gameChooser.getSelectedIndex();
                road.setPuzzle(puzzles[curPuzzle]);
                solveBut.setEnabled(true);
                // Resetting the start time and starting a new timer thread retires the previous
                // timer, which sees runningThread changed.
                startTime = System.currentTimeMillis();
                runningThread = new Thread(this, "Time Updater");
                runningThread.start();
            } else {
                if(confirm != null) confirm.dispose();
                confirm = new Confirm("Change Puzzles?",
                          new String[] {"If you change puzzles now, you",
                                        "will lose your work on this one.",
                                        "Really change puzzles?"},
                          new String[] {"No", "Yes, Change Puzzles"},
                          this, applet, new Integer(gameChooser.getSelectedIndex()));
                // The chooser is reverted to the current puzzle until the user confirms, and
                // confirmed() then selects the new index.
                gameChooser.select(curPuzzle);
            }
        }
    }

    public synchronized void run() {
        int mins, secs;
        long thisTime;
        Thread myThread = Thread.currentThread();
        // The loop also ends once the road reports a win, which freezes the displayed time.
        while(runningThread == myThread && !road.hasWon()) {
            thisTime = System.currentTimeMillis();
            // For example, 125300 ms elapsed gives 2 minutes and 5 seconds, shown as "2:05".
            mins     = (int)((thisTime - startTime)/(1000*60));
            secs     = (int)((thisTime - startTime)/1000%60);
            timeOut.setText(Integer.toString(mins) + ":" +
                            (secs < 10 ? "0" : "") + secs);
            try {
                // The wait lasts until the next whole second of elapsed time (700 ms for 125300
                // ms). Because wait releases the lock, the event handlers can run meanwhile.
                wait(1000 - (thisTime - startTime)%1000);
            } catch(Exception ex) {}
        }
    }

    /**
    Called from within the confirm class when the OK button is pressed.
    */
    public synchronized void confirmed(Object data) {
        if(solving) return;
        // An Integer code comes from the change-puzzle popup. Any other code comes from the
        // give-up popup.
        if(data instanceof Integer) {
            curPuzzle = ((Integer)data).intValue();
            gameChooser.select(curPuzzle);
            road.setPuzzle(puzzles[curPuzzle]);
            solveBut.setEnabled(true);
            startTime = System.currentTimeMillis();
            runningThread = new Thread(this, "Time Updater");
            runningThread.start();
        } else {
            solving = true;
            gameChooser.setEnabled(false);
            solveBut.setEnabled(false);
            // The solver receives the road's cars, its move list and this control.
            new Solver(road.cars(), road.moveList(), this);
            // Null button labels give a message-only popup with no OK button. It closes through
            // the window's close box or through almostSolved() or solved().
            confirm = new Confirm("Solving Puzzle",
                      new String[] {"The computer is now solving",
                                    "the puzzle. Please be patient,",
                                    "this may take a little while."},
                      null, this, applet, this);
        }
    }

    /**
    Closes the open confirmation popup, if any.
    */
    public synchronized void almostSolved() {
        if(confirm != null) confirm.dispose();
    }

    /**
    Called when the puzzle has been solved.
    */
    public synchronized void solved() {
        gameChooser.setEnabled(true);
        solveBut.setEnabled(true);
        solving = false;
        if(confirm != null) confirm.dispose();
    }

    // These run on the event thread and take no lock: almostSolved() and solved() hold it while
    // dispose() waits for that thread.
    public        void windowClosing(WindowEvent e) {
	((Confirm)e.getSource()).dispose();
    }
    /**
     * The reference is cleared only when the closed window is still the tracked one. An older
     * popup's close event may arrive after a new popup was assigned, and must not erase that new
     * reference.
     */
    public        void windowClosed(WindowEvent e) {
	if(e.getSource() == confirm) confirm = null;
    }
    public        void windowIconified  (WindowEvent e) {}
    public        void windowDeiconified(WindowEvent e) {}
    public        void windowActivated  (WindowEvent e) {}
    public        void windowDeactivated(WindowEvent e) {}
    public        void windowOpened     (WindowEvent e) {}

    /**
     * Reads three lines of ':'-separated fields. The puzzle text is everything before the last
     * ':', and the number after it sets the difficulty. For example, "abc:def:27" stores "abc:def"
     * and labels it Hard. Thresholds are 30 and above Expert, 23 to 29 Hard, 15 to 22 Moderate,
     * and below 15 Easy.
     */
    private void getPuzzles() {
        BufferedInputStream in = null;
        try {
            in = new BufferedInputStream(
             new URL(applet.getDocumentBase(), "puzzles.rushHour").openStream());
            int     i   = 0;
            int     val;
            StringBuffer str = new StringBuffer();
            while(i < puzzles.length) {
                val = in.read();
                if(val == -1)
                    throw new RuntimeException(
                       "Unexpected EOF on \"puzzles.rushHour\".\n");
                if(val == ':') {
                    // Each ':' snapshots the text so far without that colon. The last snapshot of
                    // a line is therefore all text before its final ':'.
                    puzzles[i] = str.toString();
                    str.append(':');
                } else if(val == '\n') {
                    val = Integer.parseInt(str.substring(str.lastIndexOf(":") + 1));
                    if(val >= 30)      difficulties[i] = "Expert";
                    else if(val > 22)  difficulties[i] = "Hard";
                    else if(val >= 15) difficulties[i] = "Moderate";
                    else               difficulties[i] = "Easy";
                    // Clears the buffer so the next line starts fresh.
                    str.setLength(0);
                    ++i;
                } else str.append((char)val);
            }
        } catch(Exception e) {
            // Any failure, including early EOF or a non-numeric difficulty, is rethrown as a
            // RuntimeException, so the constructor fails.
            throw new RuntimeException("Error " + e + " while reading " +
                 "\"puzzles.rushHour\".\n");
        } finally {
            try { if(in != null) in.close(); } catch(Exception e) {}
        }
    }

    public Control(Road road, Applet applet) {
        this.applet = applet;
        setFont(new Font("SansSerif", Font.PLAIN, 12));
        this.road = road;
        setLayout(new GridBagLayout());
        GridBagConstraints c1 = new GridBagConstraints();
        c1.fill   = c1.HORIZONTAL;
        // c2 starts as a copy of c1. c1 places labels in column 0, and c2 fills the rest of the
        // row with extra width.
        GridBagConstraints c2 = (GridBagConstraints)c1.clone();
        c1.gridx  = 0;
        c2.gridwidth = c1.REMAINDER;
        c2.weightx   = 1.0;
        add(new Label("Choose Puzzle:", Label.RIGHT), c1);
        gameChooser   = new Choice();
	// This must run before the appends below, which extend the strings it stores.
	getPuzzles();
        // Each puzzle string gets two more ':'-separated fields before it is given to the road.
        puzzles[0] += ":Now try the harder:puzzle!";
        puzzles[1] += ":But can you do the:expert puzzle?";
        puzzles[2] += ":Come back next week:for more puzzles!";
        gameChooser.add(difficulties[0] + " Puzzle");
        gameChooser.add(difficulties[1] + " Puzzle");
        gameChooser.add(difficulties[2] + " Puzzle");
        gameChooser.addItemListener(this);
        add(gameChooser, c2);
        add(new Label("Time:", Label.RIGHT), c1);
        add(timeOut = new TextField("0:00"), c2);
        timeOut.setEditable(false);
        c1.anchor = c1.NORTH;
        add(new Label("Moves:", Label.RIGHT), c1);
        c1.anchor  = c1.CENTER;
        c2.weighty = 1.0;
        c2.fill    = c2.BOTH;
        add(road.moveList(), c2);
        c2.weighty = 0.0;
        c2.fill    = c1.HORIZONTAL;
        add(new Label(), c1);
        c2.gridwidth = 1;
        Button[] buttons = new Button[] {new Button("<<"), new Button("<"),
                                         new Button(">"),  new Button(">>"),
                                         new Button("I give up!")};
        add(buttons[0],                      c2);
        // RELATIVE places each following button just after the previous one in the same row.
        c2.gridx = c2.RELATIVE;
        add(buttons[1],                      c2);
        add(buttons[2],                      c2);
        c2.gridwidth = c2.REMAINDER;
        add(buttons[3],                      c2);
        road.moveList().setDirButs(buttons);
        // The give-up button starts in column 1, under the step buttons.
        c2.gridx = 1;
        add(new Label(), c1);
        add(solveBut = buttons[4],           c2);
        solveBut.addActionListener(this);
        add(new Label("Options:", Label.RIGHT), c1);
        c2.fill      = c2.NONE;
        c2.anchor    = c2.WEST;
        add(soundCheck  = new Checkbox("Sound?", true), c2);
        soundCheck.addItemListener(this);
        add(new Label(), c1);
        add(labelCheck  = new Checkbox("Label Cars?"),  c2);
        labelCheck.addItemListener(this);
        c1.fill      = c1.NONE;
        c1.anchor    = c1.CENTER;
        c1.gridwidth = c1.REMAINDER;
        add(helpBut = new Button("Help! How do you play?"), c1);
        helpBut.setFont(new Font("SansSerif", Font.BOLD, 14));
        helpBut.addActionListener(this);
        startTime     = System.currentTimeMillis();
        // The assignment is made under the lock, like every other write of runningThread, because
        // the timer loop reads that field while holding it.
        synchronized(this) {
            runningThread = new Thread(this, "Time Updater");
            runningThread.start();
        }
        road.setPuzzle(puzzles[0]);
    }

}
