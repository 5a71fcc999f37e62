/*
 * Renders a Rush Hour board as an AWT component and turns mouse drags into car moves along one
 * axis, snapped to whole cells. The component is eight lanes square: a one-lane border image frame
 * around a six-by-six road grid, so grid cell c sits at pixel (c+1)*laneW. setPuzzle builds the
 * cars and picks their images, and paint draws them. Each press fixes the pixel bounds of the
 * grabbed car, drags clamp to those bounds, and each cell change is recorded in the MoveList.
 * forceMove replays a move by feeding synthetic events through the same handlers, passing the
 * forced flag so user input stays blocked.
 */
import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

public class Road extends Component implements MouseListener, MouseMotionListener, Runnable
{ private static final int NUM_CAR_IMAGES = 12;
    private static final int NUM_TRUCK_IMAGES = 4;

    private final Color roadColor = new Color(.15f,.15f,.25f);
    /**
     * Lane width in pixels, zero until the first paint sizes the board; mouse and move arithmetic
     * depend on it.
     */
    private int laneW = 0;

    private Image carImages[];

    private Image hBack = null, vBack = null;
    private Graphics hBackG = null, vBackG = null;
    private Car cars[];
    private boolean showLabels = false;
    private Car grabbedCar;
    /**
     * Pixel positions of the grabbed car's leading edge along its axis, one border lane included.
     * mouse2offset keeps the grip point so the car does not jump under the pointer.
     */
    private int mouse2offset, curOffset, minOffset, maxOffset; // offset is in pixels
    private MoveList moveList;
    private boolean forcingMoves = false;
    private Font mainWinFont, msgWinFont;
    private boolean audioOn = true;
    private Applet applet;
    /**
     * Volatile because run fills these on its own thread; until then they are null and every play
     * is skipped.
     */
    private volatile AudioClip victorySound, beepSound;
    private AudioClip clickSound, upSound;

    private String winMsgs[] = new String[2];

    private Image topImg, leftImg, rightImg;

    public void run()
    {	beepSound = getSound("beep.au");
	victorySound = getSound("victory.au");
    }

    public void setPuzzle(String puzzle)
    {	moveList.clear();
	// Seeding from the puzzle hash gives the same image choices each time a given puzzle is
	// loaded.
	Random randGen = new Random(puzzle.hashCode());

	Vector truckIds = new Vector(), carIds = new Vector();
	StringTokenizer toker = new StringTokenizer(puzzle, ":");
	// Each car takes two letters counted from 'a'. For "ab", start 0 and end 1 give new Car(2, 0,
	// 1, false).
	char posAry[] = toker.nextToken().toCharArray();
	cars = new Car[posAry.length/2];
	for (int i = 0; i < cars.length; i++)
	{   int start = posAry[i*2]-'a';
	    int end = posAry[i*2+1]-'a';
	    cars[i] = new Car(start/6+2, start%6, end%6, (end>5));
	}
	winMsgs[0] = toker.nextToken();
	winMsgs[1] = toker.nextToken();
	carImages = new Image[cars.length];

	// Car 0 always takes id 0. The others draw without repeats from pools of ids, trucks (size 3)
	// from 0 to 3 and cars from 1 to 11. An empty pool is refilled, so ids repeat only after a
	// pool runs out.
	cars[0].setId(0);
	carImages[0] = getImage(cars[0].imageName());
	for (int i = 1; i < cars.length; i++)
	{   int id;
	    if (cars[i].size == 3)
	    {   if (truckIds.size() == 0)
		    fillVector(truckIds, 0, NUM_TRUCK_IMAGES);
		// Masking the sign bit keeps the index non-negative before the modulo.
		int j = (randGen.nextInt() & 0x7fffffff) % truckIds.size();
		id = ((Integer)truckIds.elementAt(j)).intValue();
		truckIds.removeElementAt(j);
	    }
            else
	    {   if (carIds.size() == 0)
		    fillVector(carIds, 1, NUM_CAR_IMAGES);
		int j = (randGen.nextInt() & 0x7fffffff) % carIds.size();
		id = ((Integer)carIds.elementAt(j)).intValue();
		carIds.removeElementAt(j);
	    }
	    cars[i].setId(id);
	    carImages[i] = getImage(cars[i].imageName());
	}
	repaint();
    }

    private void fillVector(Vector vec, int start, int end)
    {   for (int i = start; i < end; i++)
	    vec.addElement(new Integer(i));
    }


    /**
     * Any failure returns null, and every caller checks for null before playing.
     */
    private AudioClip getSound(String name)
    {   try
	{   AudioClip sound = applet.getAudioClip(applet.getCodeBase(),
					      "sounds/" + name);
	    sound.play();
	    sound.stop();
	    return sound;
        }
        catch (Exception e) { return null; }
    }

    private Image getImage(String name)
    { return applet.getImage(applet.getCodeBase(),"images/"+name); }

    public void paint(Graphics g)
    {   Image buf = null;
	Rectangle r = g.getClipBounds();
	// Whenever the width is not eight lanes, laneW is recomputed and the one-row and one-column
	// back buffers are rebuilt to match.
	if (laneW*8 != getSize().width)
	{   laneW = getSize().width/8;
	    if (hBack != null)
	    {	hBack.flush();
		vBack.flush();
	    }
	    hBack = createImage(laneW*6, laneW);
	    vBack = createImage(laneW, laneW*6);
	}
	// Border strips inside the clip are drawn and trimmed off, leaving r inside the six-by-six
	// grid. The top image also serves as the bottom strip.
	if (r.y < laneW)
	{   g.drawImage(topImg, 0, 0, laneW*8, laneW, Color.black, this);
	    r.height -= laneW - r.y;
	    r.y = laneW;
	}
	if (r.y + r.height > laneW*7)
	{   g.drawImage(topImg, 0, laneW*7, laneW*8, laneW, Color.black, this);
	    r.height = laneW*7 - r.y;
	}
	if (r.x < laneW)
	{   g.drawImage(leftImg, 0, laneW, laneW, laneW*6, Color.black, this);
	    r.width -= laneW - r.x;
	    r.x = laneW;
	}
	if (r.x + r.width > laneW*7)
	{   g.drawImage(rightImg, laneW*7, laneW, laneW, laneW*6,
		       Color.black, this);
	    r.width = laneW*7 - r.x;
	}

	Graphics dest = g;
	// A clip one lane wide or one lane tall is drawn off screen and then copied in one step. That
	// happens only while car 0 is on the board and not dragged past column 4.
	if ((cars[0].x() <= 4) &&
	    (grabbedCar!=cars[0] || curOffset <= 4*laneW))
	{   if (r.width <= laneW)
		buf = vBack;
	    else
	    {   if (r.height <= laneW)
		    buf = hBack;
	    }
	}
	if (buf != null)
	{   dest = buf.getGraphics();
	    dest.translate(-r.x,-r.y);
	    dest.setFont(g.getFont());
	}
	dest.setColor(roadColor);
	dest.fillRect(r.x,r.y,r.width,r.height);
	// Draws one raised square in the middle of each grid cell the clip touches.
	for (int i = r.x/laneW-1; i < (r.x+r.width-1)/laneW; i++)
	    for (int j = r.y/laneW-1; j < (r.y+r.height-1)/laneW; j++)
		dest.draw3DRect(i*laneW+laneW+laneW/4,
			     j*laneW+laneW+laneW/4, laneW/2, laneW/2, true);
	for (int i = 0; i < cars.length; i++)
	{   int x = (cars[i].x()+1)*laneW;
	    int y = (cars[i].y()+1)*laneW;
	    int w = cars[i].width()*laneW;
	    int h = cars[i].height()*laneW;

	    // The grabbed car keeps a yellow outline at its snapped cell, unless a move is being
	    // forced, and is drawn at curOffset along its axis.
	    if (cars[i] == grabbedCar)
	    {	if (r.intersects(new Rectangle(x,y,w,h)) && !forcingMoves)
		{   dest.setColor(Color.yellow);
		    dest.drawRect(x, y, w-1, h-1);
		}
		dest.setColor(Color.red);
		if (grabbedCar.isHoriz)
		    x = curOffset;
		else
		    y = curOffset;
	    }

	    if (r.intersects(new Rectangle(x,y,w,h)))
	    {	dest.drawImage(carImages[i], x, y, w, h, this);
		if (showLabels)
		{   dest.setColor(Color.black);
		    FontMetrics fontMetrics = dest.getFontMetrics();
		    dest.drawString(""+cars[i].name(),
				    x+(w-fontMetrics.charWidth(cars[i].name()))/2,
				    y+(h+fontMetrics.getAscent()-
				       fontMetrics.getDescent())/2);
		}
	    }
	}
	if (hasWon())
	{   dest.setColor(Color.black);
	    // Four black copies shifted one pixel diagonally outline the message.
	    winMessage(dest, -1, -1); winMessage(dest, -1, 1);
	    winMessage(dest, 1, -1); winMessage(dest, 1, 1);
	    g.setColor(Color.white);
	    winMessage(dest, 0, 0);
	}
	if (dest != g)
	{   g.drawImage(buf, r.x, r.y, r.x+r.width, r.y+r.height,
				    0, 0, r.width, r.height, null);
	    dest.dispose();
	}
    }

    private void winMessage(Graphics g, int xOffset, int yOffset)
    {   g.setFont(getFont());
	// Centered on the middle of the eight-lane square, with each extra message line one bold line
	// below.
	int x = xOffset + laneW*8/2;
	int y = yOffset + laneW*8/2;
	g.drawString("You Win!",
		     x - g.getFontMetrics().stringWidth("You Win!")/2,
		     y - g.getFontMetrics().getDescent());
	g.setFont(new Font("SansSerif",Font.BOLD,14));
	for (int k = 0; k < winMsgs.length; k++)
	{   y += g.getFontMetrics().getHeight();
	    g.drawString(winMsgs[k], x - g.getFontMetrics().stringWidth(winMsgs[k])/2, y);
	}
    }

    public void mousePressed(MouseEvent me)
    { mousePressed(me, false); }

    private void mousePressed(MouseEvent me, boolean forced)
    {   if ((forcingMoves && !forced) || grabbedCar != null || hasWon())
	    return;
	// Pixel to grid cell: at laneW 40, x 130 gives 130/40-1 = cell 2.
	int x = me.getX()/laneW - 1;
	int y = me.getY()/laneW - 1;
	for (int i = 0; i < cars.length; i++)
	{   grabbedCar = cars[i];
	    if ((x >= grabbedCar.x()) &&
		(x < grabbedCar.x()+grabbedCar.width()) &&
		 (y >= grabbedCar.y()) &&
		(y < grabbedCar.y()+grabbedCar.height()))
	    {   repaint((grabbedCar.x()+1)*laneW, (grabbedCar.y()+1)*laneW,
			    grabbedCar.width()*laneW, grabbedCar.height()*laneW);
		curOffset = grabbedCar.offset()*laneW + laneW;
		computeOffsetBounds(grabbedCar);

		// A beep means the car has no room to move (equal bounds); otherwise the up sound plays.
		if (audioOn && (beepSound != null) && (upSound != null))
		{   if (minOffset == maxOffset)
			beepSound.play();
		    else
			upSound.play();
		}
		if (grabbedCar.isHoriz)
		    mouse2offset = curOffset - me.getX();
		else
		    mouse2offset = curOffset - me.getY();
		return;
	    }
	}
	// No car covered the point, so the loop's last assignment is cleared.
	grabbedCar = null;
    }

    public void mouseClicked(MouseEvent me)
    { }

    public void mouseDragged(MouseEvent me)
    { mouseDragged(me, false); }

    private void mouseDragged(MouseEvent me, boolean forced)
    {   if (forcingMoves && !forced) return;
	if (grabbedCar==null) return;
	int tmpOffset;
	if (grabbedCar.isHoriz)
	    tmpOffset = me.getX() + mouse2offset;
	else
	    tmpOffset = me.getY() + mouse2offset;
	// Clamping to the bounds from computeOffsetBounds stops the car at its neighbours.
	if (tmpOffset < minOffset) tmpOffset = minOffset;
	if (tmpOffset > maxOffset) tmpOffset = maxOffset;
	moveCar(tmpOffset);
    }

    public void mouseMoved(MouseEvent me)
    { }

    public void mouseReleased(MouseEvent me)
    { mouseReleased(me, false); }

    private void mouseReleased(MouseEvent me, boolean forced)
    {   if (forcingMoves && !forced) return;
	if (grabbedCar == null) return;
	if (audioOn && (clickSound != null) && (minOffset != maxOffset))
	    clickSound.play();
	// Snaps to the nearest cell. At laneW 40, curOffset 100 gives 120, which becomes 120/40*40-1 =
	// 119, and moveCar maps 119 back to cell (119+20)/40-1 = 2.
	int tmpOffset = curOffset+laneW/2;
	if (tmpOffset > maxOffset)
	    tmpOffset = maxOffset;
	moveCar(tmpOffset/laneW*laneW-1);
	if ((grabbedCar == cars[0]) && (hasWon()))
	    repaint();
	Car temp = grabbedCar;
	grabbedCar = null;
	// moveDone runs only after the car is let go, once the whole drag is over.
	moveList.moveDone();
	repaint((temp.x()+1)*laneW, (temp.y()+1)*laneW,
		temp.width()*laneW, temp.height()*laneW);
    }

    public void mouseEntered(MouseEvent me)
    { }

    public void mouseExited(MouseEvent me)
    { }


    /**
     * Works in cells first. The limits are 0 to 6, or 8 for car 0, which lets it leave the board
     * on the right. Each other car that crosses this car's row or column lowers the limit ahead of
     * it or raises the limit behind it.
     */
    private void computeOffsetBounds(Car car)
    {	minOffset = 0;
	maxOffset = 6;

	if (car == cars[0]) maxOffset = 8;
	for (int k = 0; k < cars.length; k++)
	    if (cars[k] != car)
	    {	if (car.isHoriz)
		{   if ((cars[k].y() <= car.y()) &&
		       (cars[k].y()+cars[k].height() > car.y()))
			if (cars[k].x() > car.x())
			{  if (cars[k].x() < maxOffset)
				maxOffset = cars[k].x();
			}
			else
			{   if (cars[k].x() >= minOffset)
				 minOffset = cars[k].x()+cars[k].width();
			}
		}
		else
		{   if ((cars[k].x() <= car.x()) &&
		       (cars[k].x()+cars[k].width() > car.x()))
			if (cars[k].y() > car.y())
			{   if (cars[k].y() < maxOffset)
				maxOffset = cars[k].y();
			}
			else
			{   if (cars[k].y() >= minOffset)
				 minOffset = cars[k].y()+cars[k].height();
			}
		}
	    }
	// To pixels: maxOffset is where the leading edge may go, so the car size is taken off. At
	// laneW 40, size 2 and a blocker at cell 4 give (4-2)*40+40 = 120.
	minOffset = minOffset*laneW + laneW;
	maxOffset = (maxOffset - car.size)*laneW + laneW;
    }


    private void moveCar(int newOffset)
    {   if (newOffset == curOffset)
	    return;

	int dmin, dmax;
	dmin = newOffset;
	dmax = newOffset;
	if (curOffset < dmin) dmin = curOffset;
	if (curOffset > dmax) dmax = curOffset;
	// Rounds the pixel offset to the nearest cell: at laneW 40, 130 gives (150/40)-1 = 2.
	int newInt = ((newOffset + laneW / 2) / laneW) - 1;
	int oldInt = grabbedCar.offset();

	// The MoveList sees only cell changes, not every pixel step. The repaint span widens to cover
	// both the old and the new cell.
	if (newInt != oldInt)
	{   moveList.addMove(grabbedCar, newInt);
	    grabbedCar.setOffset(newInt);

	    if ((newInt+1)*laneW < dmin) dmin = (newInt + 1) * laneW;
	    if ((newInt+1)*laneW > dmax) dmax = (newInt + 1) * laneW;
	    if ((oldInt+1)*laneW < dmin) dmin = (oldInt + 1) * laneW;
	    if ((oldInt+1)*laneW > dmax) dmax = (oldInt + 1) * laneW;
	}

	curOffset = newOffset;
	// dmax becomes the span length, so only the strip the car swept is repainted.
	dmax = dmax - dmin;

	// A win ends the drag here: full repaint, sync, victory sound, and the car is released.
	if (hasWon())
	{   repaint();
	    moveList.sync();
	    if (audioOn && (victorySound != null))
		victorySound.play();

	    grabbedCar = null;
	    moveList.moveDone();
	}
	else
	    if (grabbedCar.isHoriz)
		 repaint(dmin, (grabbedCar.y()+1)*laneW, dmax+grabbedCar.width()*laneW,
			grabbedCar.height()*laneW);
	    else
		repaint((grabbedCar.x()+1)*laneW, dmin, grabbedCar.width()*laneW,
			dmax+grabbedCar.height()*laneW);
    }

    public final boolean hasWon()
    { return (cars != null) && (cars[0].x() > 5); }

    public Dimension getMinimumSize()
    { return new Dimension(320, 320); }

    public Dimension getPreferredSize()
    { return getMinimumSize(); }

    public MoveList moveList()
    { return moveList; }

    public Car[] cars()
    { return cars; }

    public void setShowLabels(boolean s)
    {   if (s != showLabels)
	{   showLabels = s;
	    repaint();
	}
    }

    /**
     * Synchronized because wait needs the monitor. The move takes 150 ms per cell and is driven
     * from the centre of the car's first cell to the centre of the target cell.
     */
    public synchronized void forceMove(Car car, int offset)
    {   long t2, t1 = System.currentTimeMillis();//150 ms per unit
	long delta = 150L * (offset - car.offset());
	if (delta < 0) delta = -delta;
	int x1 = (car.x()+1)*laneW + laneW/2;
	int y1 = (car.y()+1)*laneW + laneW/2;
	int x2 = x1;
	int y2 = y1;
	if (car.isHoriz)
	    x2 = (offset+1)*laneW + laneW/2;
	else
	    y2 = (offset+1)*laneW + laneW/2;
	mousePressed(new MouseEvent(this, MouseEvent.MOUSE_PRESSED,
				    t1, 0, x1, y1, 0,false),true);
	do
	{   try { wait(20); } catch (Exception e) { }
	    t2 = System.currentTimeMillis();
	    if (t2 > t1 + delta) t2 = t1 + delta;
	    // Linear interpolation over the elapsed time, capped at delta, so the last event lands
	    // exactly on the target.
	    mouseDragged(new MouseEvent(this,MouseEvent.MOUSE_RELEASED,t2,0,
					x1+(int)((x2-x1)*(t2-t1)/delta),
					y1+(int)((y2-y1)*(t2-t1)/delta),
					0,false), true);
	} while (t2 < t1 + delta);
	mouseReleased(null, true);
    }

    public void setForcingMoves(boolean f)
    {   if (f != forcingMoves)
	{   forcingMoves = f;
	    // A car still held when the mode changes is dropped through the normal release path.
	    if (grabbedCar != null)
		mouseReleased(null, true);
	}
    }

    public void setAudioOn(boolean f)
    {   audioOn = f; }

    public Road(Applet applet)
    {   this.applet = applet;
	topImg = getImage("top.gif");
	leftImg = getImage("left.gif");
	rightImg = getImage("right.gif");
	moveList = new MoveList(this);
	addMouseListener(this);
	addMouseMotionListener(this);
	clickSound = getSound("click.au");
	upSound = getSound("up.au");
	// The remaining two sounds load on a separate thread through run.
	new Thread(this).start();
    }
}

// kate: replace-tabs off; indent-width 4; remove-trailing-space on; syntax java;
