import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.util.Vector;

/**
 * Scrolling list of moves with replay. lastMoveNum counts moves applied to the road, destMoveNum
 * counts moves the road should reach; run() steps one toward the other until they match.
 */
public class MoveList extends Panel implements ActionListener, Runnable,
											   AdjustmentListener {
	private static class Move {
		public Car car;
		public int src, dest;
		public boolean solution;

		public String toString() {
			// Offsets above 5 mean the car has left the board, so the move is shown as an exit
			// rather than a distance.
			if (dest > 5) return "" + car.name() + "Out";

			char dir;
			int  dist;
			// E.g. a horizontal car going from 4 to 1 reads as L3.
			if (dest < src) {
				dist = src - dest;
				dir  = car.isHoriz ? 'L' : 'U';
			} else {
				dist = dest - src;
				dir  = car.isHoriz ? 'R' : 'D';
			}
			return "" + car.name() + dir + dist;
		}
		
		// Checks if this is the reverse of the other move
		public boolean isOpposite(Object obj) {
			Move move = (Move) obj;
			return car==move.car && src==move.dest && dest==move.src;
		}

		// Checks if this is the same car as the other move
		public boolean sameCar(Object obj) {
			return car == ((Move) obj).car;
		}

		// Assumes sameCar(obj).  Rather than adding multiple moves
		// for the same car, this accumulates them into one
		public void merge(Move move) {
			dest     = move.dest;
			solution = move.solution;
		}

		public Move(Car car, int src, int dest, boolean solution) {
			this.car = car;
			this.src = src;
			this.dest = dest;
			this.solution = solution;
		}
	}

	private static final Color doneColor  = new Color(1.0f, 0.8f, 0.8f);
	private static final Color solveColor = new Color(0.8f, 1.0f, 0.8f);

	private int    lastMoveNum = 0;
	private int    destMoveNum;
	private Vector moves = new Vector();
	private Scrollbar  scrollBar = new Scrollbar(Scrollbar.VERTICAL);
	private Button[]   dirButs   = null;
	private Road       road;
	private Thread     runningThread = null;
	private boolean    solving	     = false;
	private boolean    unitIncSet    = false;

	public synchronized void paint(Graphics g) {
		super.paint(g);

		int i,j,x,y,y1,ht,off;
		Rectangle r = g.getClipBounds();

		// Keeps drawing off the one-pixel border drawn by draw3DRect.
		if (r.x <= 0) r.x = 1;
		if (r.y <= 0) r.y = 1;

		// Vertical scroll offset of the list contents
		off = scrollBar.getValue() - 1;
		// Clip is moved into list coordinates so the row range below matches the scrolled content.
		r.y += off;
		x = scrollBar.getLocation().x;
		if (r.x + r.width > x) {
			r.width = x - r.x;
			if (r.width <= 0) return;
		}

		FontMetrics fm = g.getFontMetrics();
		ht = fm.getHeight() + 1;
		// Unit increment is set once from the first font metrics seen, so one arrow click scrolls
		// one line.
		if (! unitIncSet) {
		    unitIncSet = true;
			scrollBar.setUnitIncrement(ht);
		}

		// Numbers are right-aligned to the width of a three-digit number, and the move text starts
		// one space past that.
		j  = fm.stringWidth(" 000");
		i  = fm.stringWidth(" 000 ");

		y1 = r.y / ht;
		// Only rows within the clip are drawn; the bound rounds up so a partly visible last row is
		// included.
		for (int n=y1; n<(r.y+r.height+ht-1)/ht && n<moves.size(); ++n) {
			y = n*ht + 1;

			// Rows before destMoveNum are played or about to be, and are shaded green for solution
			// moves and pink for others.
			if (n<destMoveNum) {
				g.setColor(((Move) moves.elementAt(n)).solution ? 
												   solveColor : doneColor);
				g.fillRect(1, y - off, r.x+r.width, ht - 1);
				g.setColor(Color.black);
			}
			x = j;
			y += fm.getAscent();
			String str = Integer.toString(n+1);
			x -= fm.stringWidth(str);
			g.drawString(str, x, y - off);
			g.drawString(moves.elementAt(n).toString(), i, y - off);
		}
		g.setColor(getForeground());
		g.draw3DRect(0, 0, scrollBar.getLocation().x - 1, 
					 getSize().height-1, false);
	}

	// Associates a list of direction buttons with this list
	public void setDirButs(Button[] set) {
		dirButs = set;
		// Only the first four buttons get listeners; sync() also reads index 4, so the array needs
		// at least five entries.
		for (int i=0; i<4; ++i)
			dirButs[i].addActionListener(this);
		sync();
	}

	// Adds a move of the solution and plays it
	public void addSolution(Car car, int dest) {
		// Marks the caller's thread as the animator so run() below plays the move on this thread,
		// and addMove ignores user moves meanwhile.
		runningThread = Thread.currentThread();
		// Drops any redo entries past the current position before appending the solution step.
		moves.setSize(lastMoveNum);
		moves.addElement(new Move(car, car.offset(), dest, true));
		road.setForcingMoves(true);
		destMoveNum = lastMoveNum + 1;
		repaintLine(lastMoveNum);
		run();
	}

	// Records a move of the given car to the given offset
	public synchronized void addMove(Car car, int dest) {
		if (runningThread != null) return;
		int     i;

		i = moves.size();
		if (dest == car.offset()) return;
		Move m = new Move(car, car.offset(), dest, false);
		Move lastMove;
		// A further move of the same car folds into the previous entry, and moving it straight
		// back cancels that entry, so shuffling one car adds at most one line.
		if (lastMoveNum>0 && (lastMove=(Move) moves.elementAt(lastMoveNum-1)).sameCar(m)) {
			if (lastMove.isOpposite(m)) lastMoveNum--;
			else lastMove.merge(m);
		} else if (lastMoveNum == moves.size()) {
			moves.addElement(m);
			lastMoveNum++;
		} else {
			moves.setElementAt(m, lastMoveNum++);
		}
		// Truncates the redo tail, so a new move discards moves that were stepped back over.
		moves.setSize(lastMoveNum);
		// When the list shrank, the lines that vanished are repainted too; e.g. size 5 shrinking
		// to 3 repaints 3 lines from index 2.
		if (i>lastMoveNum) repaintLines(lastMoveNum-1, i-(lastMoveNum-1));
		else repaintLine(lastMoveNum-1);
		destMoveNum = lastMoveNum;

		sync();
	}

	// Gives the y-position of the top of the given item
	private int getItemY(int i) {
		int y = i*(getFontMetrics(getFont()).getHeight() + 1);
		return (y>=0) ? y : 0;
	}

	// Requests the repainting of one line
	private void repaintLine(int i) {
		repaintLines(i, 1);
	}

	// Requests the repainting of several lines
	private void repaintLines(int i, int n) {
		repaint(0, getItemY(i)+2 - scrollBar.getValue(), getSize().width, 
			n*(getFontMetrics(getFont()).getHeight() + 1) - 1);
	}

	// Tells this to forget all that it knows
	public synchronized void clear() {
		runningThread = null;
		lastMoveNum   = 0;
		destMoveNum   = 0;
		moves.setSize(0);
		// Wakes a setSolving(true) waiting for the animator, which this has just stopped.
		notifyAll();
		updateScroller();
		sync();
		repaint();
	}

	// Enables the direction buttons to match the current state
	public synchronized void sync() {
		boolean	 won = road.hasWon();

		if (dirButs != null) {
			// Back buttons need a move before the destination; forward buttons need one after it.
			dirButs[0].setEnabled(!won && !solving && destMoveNum>0);
			dirButs[1].setEnabled(!won && !solving && destMoveNum>0);
			dirButs[2].setEnabled(!won && !solving && destMoveNum<moves.size());
			dirButs[3].setEnabled(!won && !solving && destMoveNum<moves.size());
			if (won) dirButs[4].setEnabled(false);
		}
	}

	// Checks for clicking on directional buttons
	public synchronized void actionPerformed(ActionEvent e) {
		if (solving) return;
		// The road is put into forced mode before the animator thread exists, so it is set only
		// when no animation runs yet.
		if (runningThread == null) road.setForcingMoves(true);

		Object	source;

		source = e.getSource();
		if (source == dirButs[0]) {				// To beginning
			destMoveNum = 0;
			repaint();
		} else if (source == dirButs[1]) {		// Back
			if (--destMoveNum < 0) destMoveNum = 0;
			repaintLine(destMoveNum);
		} else if (source == dirButs[2]) {		// Forward
			if (++destMoveNum > moves.size()) destMoveNum = moves.size();
			repaintLine(destMoveNum-1);
		} else {								// To end
			destMoveNum = moves.size();
			repaint();
		}
		// A running animator picks up the new destMoveNum on its next step, so only one thread is
		// started.
		if (runningThread == null) {
			(runningThread = new Thread(this, "Move Animation")).start();
		}
		sync();
	}

	// Tells this list whether a solution is being run
	synchronized public void setSolving(boolean value) {
		solving = value;
		if (solving) {
			road.setForcingMoves(true);
			sync();
			// Waits until any animation finishes; run() calls notifyAll when it reaches the
			// destination.
			while (runningThread!=null) try { wait(); } catch (Exception e) {}
		} else {
			road.setForcingMoves(false);
			sync();
		}
	}

	// Starts the moves from current position to current destination
	public void run() {
		Car car;
		int dest;

		while (true) {
			synchronized (this) {
				// clear() resets runningThread, which makes a running animator stop at its next
				// step.
				if (runningThread != Thread.currentThread()) {
					road.setForcingMoves(false);
					return;
				}
				if (lastMoveNum == destMoveNum) {
					notifyAll();
					runningThread = null;
					road.setForcingMoves(false);
					return;
				}
				if (lastMoveNum < destMoveNum) {
					Move m = (Move) moves.elementAt(lastMoveNum);
					car  = m.car;
					dest = m.dest;
					++lastMoveNum;
				} else {
					// Stepping back undoes a move by sending its car back to the source.
					Move m = (Move) moves.elementAt(--lastMoveNum);
					car  = m.car;
					dest = m.src;
				}
			}
			// Called outside the lock so the road can move while the buttons and list stay
			// responsive.
			road.forceMove(car, dest);
		}
	}
   
   	// Returns the number of moves
   	public int listSize() {
	   return moves.size();
	}

	// Tells this something's changed
	public void moveDone() {
		updateScroller();
	}

	// Sets up scrollbar to match list
	public void updateScroller() {
		if (!isDisplayable()) return;
		int	itemHeight, val, visible, max;

		visible = getSize().height - 2;
		itemHeight = getFontMetrics(getFont()).getHeight() + 1;
		// One extra line of height keeps space below the last move.
		max = itemHeight * (moves.size() + 1); 			// Room for one more
		val = scrollBar.getValue();

		// Scrolls so the line before and the line after destMoveNum both stay in view, then clamps
		// to the valid range.
		if ((destMoveNum - 1) * itemHeight < val) val = (destMoveNum - 1)*itemHeight;
		if ((destMoveNum + 1) * itemHeight - visible  > val) val = (destMoveNum + 1)*itemHeight - visible;
		if (val < 0) val = 0;
		if ((max -= visible) < 0) max = 0;
		if (val > max) val = max;

		max += visible;

		if (val!=scrollBar.getValue() || visible!=scrollBar.getVisibleAmount() ||
			max!=scrollBar.getMaximum())
		{
			scrollBar.setBlockIncrement(visible);
			scrollBar.setValues(val, visible, 0, max);
			// Setting values programmatically fires no adjustment event, so the repaint is
			// requested directly.
			adjustmentValueChanged(null);
		}
	}

	// Repaints the list area when scrolled
	public void adjustmentValueChanged(AdjustmentEvent e) {
		repaint(1, 1, scrollBar.getLocation().x - 2, getSize().height - 2);
	}

	public MoveList(Road rd) {
		super(new BorderLayout());
		add("East", scrollBar);
		scrollBar.addAdjustmentListener(this);
		road = rd;
	}
}
