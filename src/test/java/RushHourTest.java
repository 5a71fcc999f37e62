/*
 * Tests the game end to end: each test starts the applet through AppletViewer.main, finds its
 * widgets by walking the component tree, and drives them by dispatching mouse, action and item
 * events on the AWT event thread with invokeAndWait, so each handler has finished before the next
 * assertion. Results that arrive later, such as the running timer, replay animation or a solution
 * being played, are awaited by polling with waitFor. The applet and road fields are set by start
 * and read by the helpers. The move list is read through reflection on MoveList's private moves
 * field.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The game's jobs, each through the applet as the stand-in host starts it and driven as a player
 * drives it: mouse events on the road, the controls through their listeners.
 */
public class RushHourTest {

    /**
     * Set by start to the newest applet and its first Road; drag, paintRoad, layout and moves all
     * act on these.
     */
    private RushHour applet;
    private Road road;

    @AfterEach
    void closeWindows() {
        // Disposed frames are no longer displayable, so popup, which skips non-displayable frames,
        // cannot find an earlier test's dialogs.
        for(Frame f : Frame.getFrames()) f.dispose();
    }

    @Test
    void startShowsTitleBoardAndControls() throws Exception {
        start();
        assertTrue(all(applet, Label.class).stream().anyMatch(l -> l.getText().equals("Rush Hour")));
        assertTrue(road.isShowing());
        // The red car is cars[0]: horizontal and in row 2, the row the win is tested on.
        assertTrue(road.cars()[0].isHoriz);
        assertEquals(2, road.cars()[0].y());
        Choice chooser = all(applet, Choice.class).get(0);
        assertEquals(List.of("Easy Puzzle", "Hard Puzzle", "Expert Puzzle"),
                     List.of(chooser.getItem(0), chooser.getItem(1), chooser.getItem(2)));
        TextField timer = all(applet, TextField.class).get(0);
        // The clock leaving 0:00 shows the timer is running.
        waitFor(() -> !timer.getText().equals("0:00"));
        // A runtime that gives its version as one number still gets the game.
        String version = System.getProperty("java.version");
        System.setProperty("java.version", "9");
        try {
            start();
        } finally {
            // Restored in finally so later tests and the test run see the real version even if
            // start fails.
            System.setProperty("java.version", version);
        }
    }

    @Test
    void playMovesAlongLanesListsMovesAndWins() throws Exception {
        start();
        Car[] cars = road.cars();
        drag(0, 2, 3, 0);                       // the red car stops at the car in its way
        assertEquals(1, cars[0].x());
        drag(2, 4, -1, 1);                      // only along its lane
        // Each move line is the car's name, a direction letter and a distance; the red car is
        // named X.
        assertEquals(List.of("XR1", cars[8].name() + "L1"), moves());
        drag(1, 4, -5, 0);                      // stops at the edge; merges into its line
        assertEquals(0, cars[8].x());
        assertEquals(4, cars[8].y());
        assertEquals(List.of("XR1", cars[8].name() + "L2"), moves());
        drag(0, 4, 2, 0);                       // straight back removes the line
        assertEquals(List.of("XR1"), moves());
        // Each row is x, y, dx, dy for drag; these nine moves clear the red car's row on the easy
        // puzzle from the position reached above.
        int[][] solution = {{5, 2, 0, -2}, {3, 0, -1, 0}, {2, 4, -1, 0}, {3, 2, 0, 1},
                            {0, 3, 1, 0}, {0, 0, 0, 2}, {1, 1, -1, 0}, {3, 1, -1, 0}, {4, 2, 0, -2}};
        for(int[] m : solution) drag(m[0], m[1], m[2], m[3]);
        assertFalse(road.hasWon());
        // Six cells right carries the red car past the board edge. The result is XR1, the nine
        // moves and XOut, which makes 11 lines.
        drag(1, 2, 6, 0);
        assertTrue(road.hasWon());
        List<String> moves = moves();
        assertEquals(11, moves.size());
        assertEquals("XOut", moves.get(10));
        // After a win, neither replay nor giving up is offered.
        for(String label : new String[] {"<<", "<", ">", ">>", "I give up!"})
            assertFalse(button(applet, label).isEnabled(), label);
    }

    @Test
    void replayStepsThroughTheListedMoves() throws Exception {
        start();
        Car[] cars = road.cars();
        drag(0, 2, 1, 0);
        drag(2, 4, -2, 0);
        assertEquals(2, moves().size());
        assertFalse(button(applet, ">").isEnabled());
        // Replay animates on its own thread, so the car positions are polled rather than asserted
        // at once.
        press(button(applet, "<<"));
        waitFor(() -> cars[0].x() == 0 && cars[8].x() == 2);
        assertFalse(button(applet, "<").isEnabled());
        assertTrue(button(applet, ">>").isEnabled());
        press(button(applet, ">"));
        waitFor(() -> cars[0].x() == 1 && cars[8].x() == 2);
        press(button(applet, ">>"));
        waitFor(() -> cars[8].x() == 0);
        assertFalse(button(applet, ">>").isEnabled());
        press(button(applet, "<"));
        waitFor(() -> cars[8].x() == 2);
        assertEquals(1, cars[0].x());
        assertTrue(button(applet, "<").isEnabled() && button(applet, ">").isEnabled());
        // Waits for the "Move Animation" thread to end so the next drag does not race a running
        // animation.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                      .noneMatch(t -> t.getName().equals("Move Animation")));
        // A new move after stepping back drops the moves ahead of it.
        drag(0, 3, 1, 0);
        // cars[11] is the car at cell (0, 3).
        assertEquals(List.of("XR1", cars[11].name() + "R1"), moves());
        assertFalse(button(applet, ">").isEnabled());
    }

    @Test
    void givingUpPlaysTheShortestSolutionForEachPuzzle(@TempDir Path dir) throws Exception {
        start();
        press(button(applet, "I give up!"));
        // Answering No closes the dialog and plays nothing, so the list stays empty.
        press(button(popup("Show Solution?"), "No"));
        assertNull(popup("Show Solution?"));
        assertEquals(0, road.moveList().listSize());

        // Each record is cells, a colon and a count; the count is expected to equal the number of
        // lines the solution leaves, XOut included.
        String[] records = new String(read("puzzles.rushHour"), "US-ASCII").split("\n");
        Choice chooser = all(applet, Choice.class).get(0);
        for(int i = 0; i < records.length; i++) {
            if(i > 0) choose(chooser, i);       // a won puzzle switches without asking
            press(button(applet, "I give up!"));
            press(button(popup("Show Solution?"), "Yes, I give up"));
            // The chooser is enabled again only once the solution has finished playing.
            waitFor(() -> road.hasWon() && chooser.isEnabled());
            List<String> moves = moves();
            assertEquals("XOut", moves.get(moves.size() - 1));
            assertEquals(Integer.parseInt(records[i].split(":")[1]), moves.size(), records[i]);
        }

        // Two trucks fill the exit column: with no solution the controls come back.
        Files.writeString(dir.resolve("puzzles.rushHour"), "ailald:5\n".repeat(3));
        // The page is copied next to the written puzzle file so that the applet started from it
        // reads that file instead of the class-path one.
        Files.write(dir.resolve("RushHour.html"), read("RushHour.html"));
        start(dir.resolve("RushHour.html").toString());
        Choice unsolvable = all(applet, Choice.class).get(0);
        press(button(applet, "I give up!"));
        press(button(popup("Show Solution?"), "Yes, I give up"));
        // Both the chooser coming back and the "Solving Puzzle" window closing are required before
        // the empty list is checked.
        waitFor(() -> unsolvable.isEnabled() && popup("Solving Puzzle") == null);
        assertEquals(0, road.moveList().listSize());
    }

    @Test
    void changingPuzzleAsksOnlyWhenWorkWouldBeLost() throws Exception {
        start();
        Choice chooser = all(applet, Choice.class).get(0);
        String easy = layout();
        // With no moves made, switching puzzles happens at once and no dialog appears.
        choose(chooser, 1);
        String hard = layout();
        assertNotEquals(easy, hard);
        assertNull(popup("Change Puzzles?"));

        drag(4, 2, 0, 1);
        assertEquals(1, road.moveList().listSize());
        choose(chooser, 2);
        // Until the change is confirmed, the chooser stays on the current puzzle.
        assertEquals(1, chooser.getSelectedIndex());
        press(button(popup("Change Puzzles?"), "No"));
        assertEquals(1, road.moveList().listSize());
        choose(chooser, 2);
        press(button(popup("Change Puzzles?"), "Yes, Change Puzzles"));
        assertEquals(2, chooser.getSelectedIndex());
        assertEquals(0, road.moveList().listSize());
        assertFalse(button(applet, "<<").isEnabled());
        assertNotEquals(hard, layout());
    }

    @Test
    void labelCarsDrawsTheLetters() throws Exception {
        start();
        Checkbox labels = all(applet, Checkbox.class).stream()
                          .filter(c -> c.getLabel().equals("Label Cars?")).findFirst().get();
        BufferedImage plain = paintRoad();
        labels.setState(true);
        // setState alone does not notify item listeners, so the change event is dispatched by
        // hand.
        onEdt(() -> labels.dispatchEvent(new ItemEvent(labels, ItemEvent.ITEM_STATE_CHANGED,
                                                       labels, ItemEvent.SELECTED)));
        BufferedImage labelled = paintRoad();
        assertFalse(Arrays.equals(pixels(plain), pixels(labelled)));
    }

    @Test
    void helpAsksTheHostForTheHelpPage() throws Exception {
        start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        // AppletViewer prints each showDocument call, so standard output is captured to see what
        // the applet asked for; the old stream is restored in finally.
        System.setOut(new PrintStream(out, true));
        try {
            press(button(applet, "Help! How do you play?"));
        } finally {
            System.setOut(old);
        }
        URL help = new URL(applet.getDocumentBase(), "help.html");
        // The help page is resolved against the document base and opened in a window named
        // RushHourHelp.
        assertEquals("showDocument " + help + " RushHourHelp", out.toString().trim());
        assertTrue(read("help.html").length > 0);
    }

    @Test
    void puzzleFileCountsGiveTheDifficultiesAndTooFewRecordsFail(@TempDir Path dir) throws Exception {
        // The cells of the first record, reused so that only the counts differ between the files
        // written below.
        String cells = new String(read("puzzles.rushHour"), "US-ASCII").split(":")[0];
        Path page = dir.resolve("RushHour.html");
        Files.write(page, read("RushHour.html"));
        Path file = dir.resolve("puzzles.rushHour");
        // The labels follow each record's count and not its position: 15 and 22 both give
        // Moderate, 23 and 29 both give Hard, and 30 gives Expert.
        int[][] counts = {{14, 15, 22}, {23, 29, 30}};
        String[][] labels = {{"Easy", "Moderate", "Moderate"}, {"Hard", "Hard", "Expert"}};
        for(int k = 0; k < counts.length; k++) {
            Files.writeString(file, cells + ":" + counts[k][0] + "\n" + cells + ":" + counts[k][1]
                                    + "\n" + cells + ":" + counts[k][2] + "\n");
            start(page.toString());
            Choice chooser = all(applet, Choice.class).get(0);
            for(int i = 0; i < 3; i++) assertEquals(labels[k][i] + " Puzzle", chooser.getItem(i));
        }
        String plain = layout();
        // A record with an extra middle part still gives the same layout, and its last part, 14,
        // still gives Easy.
        Files.writeString(file, (cells + ":Parked:14\n").repeat(3));   // more than one text part
        start(page.toString());
        assertEquals(plain, layout());
        assertEquals("Easy Puzzle", all(applet, Choice.class).get(0).getItem(0));
        // With only two records for three puzzles, loading fails.
        Files.writeString(file, cells + ":14\n" + cells + ":15\n");
        RuntimeException e = assertThrows(RuntimeException.class,
                                          () -> AppletViewer.main(new String[] {page.toString()}));
        assertTrue(e.getMessage().contains("Unexpected EOF"), e.getMessage());
    }

    // The applet that the stand-in host starts, as the README starts it; painting the road once
    // sets its lane width, which the mouse handling reads.
    private void start(String... page) throws Exception {
        // With no argument, main opens RushHour.html from the class path.
        AppletViewer.main(page);
        Frame[] frames = Frame.getFrames();
        // The newest frame is taken as the one this call opened; the applet is its first
        // component.
        applet = (RushHour)frames[frames.length - 1].getComponent(0);
        road = all(applet, Road.class).get(0);
        waitFor(road::isShowing);
        paintRoad();
    }

    private BufferedImage paintRoad() throws Exception {
        // The image matches the road's current size, so every lane that paint draws falls inside
        // it.
        BufferedImage image = new BufferedImage(road.getWidth(), road.getHeight(),
                                                BufferedImage.TYPE_INT_RGB);
        onEdt(() -> {
            Graphics g = image.getGraphics();
            g.setClip(0, 0, image.getWidth(), image.getHeight());
            road.paint(g);
        });
        return image;
    }

    private static int[] pixels(BufferedImage image) {
        // All pixels in row order, so two paintings can be compared with Arrays.equals.
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }

    // Presses the vehicle on cell (x, y), drags it by (dx, dy) cells and lets it go.
    private void drag(int x, int y, int dx, int dy) throws Exception {
        // The cell centre is found by allowing one lane of border before the first cell. For
        // example, a road 400 wide gives lane 50, so cell (0, 2) is pressed at (75, 175), and a
        // drag of dx 3 is released at (225, 175).
        int lane = road.getWidth() / 8;
        int px = (x + 1) * lane + lane / 2, py = (y + 1) * lane + lane / 2;
        onEdt(() -> {
            mouse(MouseEvent.MOUSE_PRESSED, px, py);
            mouse(MouseEvent.MOUSE_DRAGGED, px + dx * lane, py + dy * lane);
            mouse(MouseEvent.MOUSE_RELEASED, px + dx * lane, py + dy * lane);
        });
    }

    private void mouse(int id, int x, int y) {
        // No modifiers, a click count of 1 and no popup trigger, as a plain left press would give.
        road.dispatchEvent(new MouseEvent(road, id, System.currentTimeMillis(), 0, x, y, 1, false));
    }

    private String layout() {
        StringBuilder s = new StringBuilder();
        // Size, x and y of every car, concatenated, so two puzzles or two loads can be compared as
        // strings.
        for(Car car : road.cars()) s.append(car.size).append(car.x()).append(car.y()).append(' ');
        return s.toString();
    }

    private List<String> moves() throws Exception {
        Field field = MoveList.class.getDeclaredField("moves");
        field.setAccessible(true);
        List<String> lines = new ArrayList<>();
        // The private Vector is read directly; each entry's toString gives the line as listed.
        for(Object move : (Vector<?>)field.get(road.moveList())) lines.add(move.toString());
        return lines;
    }

    private static void press(Button button) throws Exception {
        // The label is passed as the action command, so listeners see what a real click would
        // send.
        onEdt(() -> button.dispatchEvent(new ActionEvent(button, ActionEvent.ACTION_PERFORMED,
                                                         button.getLabel())));
    }

    private static void choose(Choice chooser, int index) throws Exception {
        onEdt(() -> {
            // select does not fire item events, so the event the listener expects is dispatched
            // after it.
            chooser.select(index);
            chooser.dispatchEvent(new ItemEvent(chooser, ItemEvent.ITEM_STATE_CHANGED,
                                                chooser.getItem(index), ItemEvent.SELECTED));
        });
    }

    private static Frame popup(String title) {
        // Returns the first displayable frame with this exact title, or null if there is none.
        for(Frame f : Frame.getFrames())
            if(f.isDisplayable() && f.getTitle().equals(title)) return f;
        return null;
    }

    private static Button button(Container c, String label) {
        // Fails with NoSuchElementException if no button has this label.
        return all(c, Button.class).stream().filter(b -> b.getLabel().equals(label))
               .findFirst().get();
    }

    /**
     * Depth-first: a matching container is added before whatever matches inside it.
     */
    private static <T> List<T> all(Container c, Class<T> type) {
        List<T> found = new ArrayList<>();
        for(Component child : c.getComponents()) {
            if(type.isInstance(child)) found.add(type.cast(child));
            if(child instanceof Container) found.addAll(all((Container)child, type));
        }
        return found;
    }

    private static byte[] read(String name) throws Exception {
        // Looked up from the root of the class path.
        try(InputStream in = RushHourTest.class.getResourceAsStream("/" + name)) {
            return in.readAllBytes();
        }
    }

    private static void onEdt(Runnable r) throws Exception {
        // Blocks until r has run on the event thread; an exception thrown in r comes back wrapped
        // and fails the test.
        EventQueue.invokeAndWait(r);
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        // Polls every 20 ms and fails with "timed out" after 60 seconds.
        long end = System.currentTimeMillis() + 60000;
        while(!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(20);
        }
    }
}
