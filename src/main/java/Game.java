/*
 * Holds the Road and acts as its own layout manager, keeping the road square and centered at the
 * largest size that fits. It paints the background only in parts of the clip outside the road and
 * delegates the rest to the road's paint. The constructor puts itself in the applet's West region
 * and a Control for the same road in Center.
 */
import java.applet.Applet;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.LayoutManager;
import java.awt.Panel;
import java.awt.Rectangle;

/**
This class defines the game panel which holds the road and lays it out
as a square centered in the panel.
*/
public class Game extends Panel
    implements LayoutManager {

    private Road road;

    /**
     * The clip is handled in three horizontal bands: above the road, level with it (left margin,
     * road, right margin) and below it. Each band is filled with the background and then removed
     * from the clip rectangle.
     */
    public void paint(Graphics graphics) {
        Rectangle bnds = graphics.getClipBounds();
        Rectangle roadBnds = road.getBounds();
        graphics.setColor(getBackground());
        if(bnds.y < roadBnds.y) {
            int h = bnds.height;
            if(bnds.y + h > roadBnds.y) h = roadBnds.y - bnds.y;
            if(bnds.y < roadBnds.y)
               graphics.fillRect(bnds.x,           bnds.y,  bnds.width,
                                 roadBnds.y - bnds.y);
            bnds.height -= h;
            bnds.y      += h;
        }
        if(bnds.y < roadBnds.y + roadBnds.height  &&  bnds.height > 0) {
            int h = bnds.height;
            if(bnds.y + h > roadBnds.y + roadBnds.height)
                h = roadBnds.y + roadBnds.height - bnds.y;
            if(bnds.x < roadBnds.x) {
                int w = bnds.width;
                if(bnds.x + w > roadBnds.x) w = roadBnds.x - bnds.x;
                graphics.fillRect(bnds.x, bnds.y, w, h);
            }
            // The road is painted only when the clip overlaps it horizontally, through a graphics
            // context translated and clipped to the road's bounds.
            if(bnds.x < roadBnds.x + roadBnds.width  &&  bnds.x + bnds.width > roadBnds.x) {
               Graphics roadGraphics = graphics.create(roadBnds.x,     roadBnds.y,
                                                      roadBnds.width, roadBnds.height);
               road.paint(roadGraphics);
               roadGraphics.dispose();
            }
            if(bnds.x + bnds.width > roadBnds.x + roadBnds.width) {
                int x = bnds.x, w = bnds.width;
                if(x < roadBnds.x + roadBnds.width) {
                   // Trims the strip to start at the road's right edge. For a road at x 50, width
                   // 200, and a clip at x 100, width 300, this gives x 250 and width 150.
                   w -= (roadBnds.x + roadBnds.width - x);
                   x = roadBnds.x + roadBnds.width;
                }
                graphics.fillRect(x, bnds.y,  w, h);
            }
            bnds.height -= h;
            bnds.y      += h;
        }
        if(bnds.height > 0)
            graphics.fillRect(bnds.x, bnds.y, bnds.width, bnds.height);
    }

    /**
     * Painting goes straight to paint without clearing, since paint fills every part of the clip
     * itself.
     */
    public void update(Graphics graphics) { paint(graphics); }

    public void addLayoutComponent(String name, Component c) {}
    public void removeLayoutComponent(Component c) {}
    public Dimension preferredLayoutSize(Container parent) {
        return(road.getPreferredSize());
    }
  
    public Dimension minimumLayoutSize(Container parent) {
        return(road.getMinimumSize());
    }

    public void layoutContainer(Container parent) {
        Dimension size = parent.getSize();
        int w = size.width;
        if(size.height < w) w = size.height;
        Dimension m = road.getMinimumSize();
        // For a minimum width of 300 and a 400x420 panel, w is 400, which is below 450, so w drops
        // to 300. At 450 or more, the full size is used.
        if(w > m.width    &&
           w < m.width*3/2)
            w = m.width;  //stay at the minimum size until there's room for half again as much
        // Continuing that example, the road is placed at (50, 60) with size 300x300.
        road.setBounds((size.width  - w)/2, (size.height - w)/2, w, w);
    }

    public Game(Applet applet) {
        super();
        road = new Road(applet);
        setFont(new Font("SansSerif", Font.BOLD | Font.ITALIC, 24));
        setLayout(this);
        add(road);
        applet.add("West",   this);
        applet.add("Center", new Control(road, applet));
    }

}
