public class Solver implements Runnable
{
    /****************************************************************************
     * INTRODUCTION
     *
     * This solver performs a breadth first search for the shortest path to a
     * solution.  The algorithm runs in another thread and generates steps in
     * MoveList to solve the puzzle, reporting its progress through Control.
     *
     ***************************************************************************/

    /****************************************************************************
     * Cars holds all of the cars in the puzzle.  Cars is the "current state," as
     * used in the algorithm.  As soon as a solution is found OldCars is placed
     * back in Cars, so they have their original states, and the steps of the
     * solution are added to MoveList relative to these car objects.
     */

    private Car[] cars;
    /**
     * Holds the caller's car objects; while searching, cars holds clones that are moved freely.
     */
    private Car[] oldCars;

    /****************************************************************************
     * StartHash is the hash value of the starting board position.  One of the
     * first things done in the algorithm is add it to the hashes so no path
     * will lead back there.  It is also used in determining when to stop
     * retracing the path linking a moveSequence to the starting states when
     * finding a solution (when the hash values are retraced using parent, the
     * hash value for this initial state is reached).
     */

    private int startHash;

    /****************************************************************************
     * MoveList is the object used to pass solutions for the puzzle back to the
     * GUI (or any other object).
     */

    private MoveList moveList;

    /****************************************************************************
     * Halted is a flag used to communicate with the thread running the solver
     * as to whether it should stop computing or not.  It is not currently set
     * anywhere.
     */

    private volatile boolean halted = false;

    /****************************************************************************
     * Used to communicate information about the solution to the GUI (or
     * whatever).
     */

    private Control control;

    /****************************************************************************
     * Todos is the "to do" list.  Contains the hash values of car configurations
     * that have been found and should be considered.  The positions wrap around
     * when the list is full, the task for "expanding" the list is merely to
     * create a new list of twice the size and copy over the todos from the old
     * one.  TodoSize is zero when the list is empty.
     */

    private int[] todos = new int[1000];
    private int todoStart = 0;
    private int todoEnd = 0;
    private int todoSize = 0;

    /****************************************************************************
     * Hashes contains all of the hash values of positions the algorithm has
     * found, so that they are not added to todos more than once, thusly causing
     * duplicated effort in finding the solution.  It is implemented as a hash
     * table with linear open addressing.  -1 is used to mark an empty slot.
     */

    private int[] hashes = new int[5001];
    /**
     * Counts filled slots in hashes; it is not reset by expandHashes because the values are
     * carried over.
     */
    private int numHashes = 0;

    /****************************************************************************
     * Parents is an array parallel to hashes which contains the parent of each
     * element in hashes, thusly allowing the sequence of moves from the start to
     * the finish state to be captured when a solution is found.
     */

    private int[] parents = new int[5001];

    /***************************************************************************
     * HashShift is set in setupHashValues and used when placing hash values in
     * the table: it shifts hash values so that the largest possible value
     * reaches the top bits of an int.
     */

    private int hashShift;

    /**
     * Indexed as board[x][y]; true means a car covers that cell.
     */
    private boolean[][] board = new boolean[6][6];

    /***************************************************************************
     * The following routine is executed by the thread running this algorithm.
     * All work is done by this routine.
     */

    public void run()
    {
        // Tell MoveList the solver is running.

        moveList.setSolving(true);

        // If the red car is in the solution spot then no work is required.

        if (cars[0].offset() >= 4)
        {
            control.almostSolved(); // Tell listener this, too
            moveList.setSolving(false); // Tell MoveList not currently solving
            control.solved(); // Say solution ready
            return;
        }

        // Give every car its range of hash values.

        setupHashValues();

        // oldCars keeps the original, given list of cars.  The algorithm works
        // on clones of them, since it moves the cars while searching.  The
        // start position itself is put in startHash, so reportWin knows where
        // the solution starts.

        oldCars = cars;
        cars = new Car[oldCars.length];
        for (int i = 0; i < cars.length; i++) cars[i] = (Car) oldCars[i].clone();
        addHash( startHash = hash(), -1 );

        // The meat of the algorithm is as follows: It repeatedly calls addChildren
        // with each element returned by getTodo until either getTodo throws an
        // exception because there are no hash values to use, addChildren returns
        // something other than false (which means it found a board configuration
        // that accomplishes the goal of the puzzle), or the thread is halted.

        try { while (!addChildren( getTodo() ) && !halted) { } }
        catch (RuntimeException e) { }

        // A solution is found, there is none or the search was halted; close
        // MoveList for further additions and report that solving has finished.

        moveList.setSolving(false);
        control.solved();
    }

    /****************************************************************************
     * SetupHashValues is called from run just before the main part of the
     * algorithm starts up.  For each car it determines the range of offsets
     * the car can take, given the parallel cars sharing its row or column, and
     * gives it a multiplier so that every configuration gets its own hash value.
     */

    private void setupHashValues()
    {
        // All buckets/slots in the array are marked invalid.
        for (int i = 0; i < hashes.length; i++) hashes[i] = -1;

        // HighestValue is the product of the ranges of all cars handled so far,
        // and is the multiplier used for the next car.

        int highestValue = 1;

        for (int i = 0; i < cars.length; i++)
        // For each car.
        {
            int top = 0;
            // A car of size n has 7 - n offsets on a six-cell line, so a two-cell car gets offsets
            // 0 to 4; parallel cars in the same line can never be passed, so their sizes shrink
            // the range from the side they are on.
            int bottom = 7 - cars[i].size;

            for (int ii = 0; ii < cars.length; ii++)
            // For each other car, except itself.
                if (ii != i && cars[i].isHoriz == cars[ii].isHoriz)
                // If the two aren't parallel, nothing to do, they will never
                // share a row or column.
                {
                    if (cars[i].isHoriz)
                    {
                        if (cars[i].y() == cars[ii].y())
                        // Same row.
                            if (cars[i].x() < cars[ii].x())
                            // The other car is to the right.
                                bottom -= cars[ii].size;
                            else
                                top += cars[ii].size;
                    }
                    else // Vertical car.
                    {
                        if (cars[i].x() == cars[ii].x())
                        {
                            if (cars[i].y() < cars[ii].y())
                                bottom -= cars[ii].size;
                            else
                                top += cars[ii].size;
                        }
                    }
                }

            // The preceding has determined the range of the key values for
            // cars[i], now simply apply them, and their increment.

            cars[i].initHash(highestValue, top, bottom);

            // Finally, move up the multiplier, so the next car's values do not
            // overlap those of the previous cars.

            highestValue *= bottom-top;
        }

        // Shift until one of the two top bits of the highest value is set.

        hashShift = 0;
        while ((highestValue & 0xc0000000) == 0) {highestValue <<= 1; hashShift++;};
    }

    /****************************************************************************
     * Hash gets called with each state of the cars to ensure that each particular
     * car configuration gets a unique key value in the hash function.
     */

    private int hash()
    {
        int value = 0;

        // What happens here is the hashValue of the car in its present state is
        // read, which is unique to that car configuration, and added to the
        // key so far.

        for (int i = 0; i < cars.length; i++) value += cars[i].hashCode();
        // The sum is unique per configuration because of the mixed-radix multipliers set up in
        // setupHashValues.
        return value;
    }

    /****************************************************************************
     * AddHash is called to put a new configuration into the hash table and the
     * todo list.  A hash value that has already been added is ignored.
     */

    private void addHash(int toAdd, int parent)
    {
        // The following piece of code expands the array if more than half are
        // filled.

        if (numHashes > hashes.length / 2) expandHashes();

        // Declare where linear probing should start in the list.

        int start = (toAdd << hashShift) % hashes.length;

        // Search for an empty spot (a -1) in which to place the value yet to be
        // added.  If the value is found on the way, get out.

        while (hashes[start] != -1)
        {

            // If the value is already in the list then there is nothing to do.

            if (hashes[start] == toAdd) return;

            // Go to next element, wraps when past end.

            start++;
            if ( start == hashes.length) start = 0;
        }
        // The slot in which to insert the new value is now found.

        numHashes++;

        // Add the new value to the list and store the values parent.

        hashes[start] = toAdd;
        parents[start] = parent;

        // Check to see if there is room in the todo list

        if ( todoSize == todos.length ) expandTodo();

        // Add value to the todo list.

        todoSize++;
        todos[todoEnd] = toAdd;
        todoEnd++;
        if (todoEnd == todos.length) todoEnd = 0;
    }

    /****************************************************************************
     * When the todo list is full, expandTodo makes it twice as large and copies
     * the pending entries to the start of the new list.
     */

    private void expandTodo()
    {
        int[] newTodo = new int[todos.length * 2];

        for (int i = 0; i < todoSize; i++)
        {
            newTodo[i] = todos[todoStart];
            todoStart++;
            if (todoStart == todos.length) todoStart = 0;
        }

        todoStart = 0;
        todoEnd = todoSize;

        todos = newTodo;
    }

    /****************************************************************************
     * When more than half of the hash table is filled, expandHashes makes a new
     * table of about twice the size and rehashes all of the existing values
     * into it.
     */

    private void expandHashes()
    {
        // The new length is odd, as the initial 5001 is.
        int[] newHashes = new int[hashes.length * 2 + 1];
        int[] newParents = new int[parents.length * 2 + 1];

        // Mark all element to invalid.

        for (int i = 0; i < newHashes.length; i++) newHashes[i] = -1;

        // Copy all the values from hashes to the newly expanded newHashes array.

        for (int i = 0; i < hashes.length; i++)
            if (hashes[i] != -1)
            {
                // Determine the element in which this hash value should be placed.

                int start = (hashes[i] << hashShift) % newHashes.length;

                // Search for an available spot.  Perform linear probing on the
                // hash table looking for a -1 in which to place the value.

                while (newHashes[start] != -1)
                {
                    start++;
                    if ( start == newHashes.length ) start = 0;
                }

                // Copy values of hashes and parents to new arrays.

                newHashes[start] = hashes[i];
                newParents[start] = parents[i];
            }

        hashes = newHashes;
        parents = newParents;
    }

    /****************************************************************************
     * This routine is called with each hashValue which is removed from the TODO
     * list, and re-creates the overall configuration of cars.  This is done by
     * setting the car positions in cars as well as marking them on board.
     */

    private void buildBoard(int hashValue)
    {
        // Clear the board of old values.

        for (int i = 0; i < 6; i++)
            for (int j = 0; j < 6; j++)
                board[i][j] = false;

        // For each car in the configuration, modify board to reflect their
        // current locations.

        for (int i = 0; i < cars.length; i++)
        {
            // Every car reads its own digit from the same combined value.
            cars[i].setHash(hashValue); // Put car location in cars[i].

            int x = cars[i].x(), y = cars[i].y();
            int xIncr = cars[i].isHoriz ? 1 : 0;
            int yIncr = cars[i].isHoriz ? 0 : 1;

            // Two cars on one cell means the value decodes to an impossible configuration, and the
            // search stops with an exception.
            if ( board[x][y] ) throw new RuntimeException();
            board[x][y] = true;

            if ( board[x + xIncr][y + yIncr] ) throw new RuntimeException();
            board[x + xIncr][y + yIncr] = true;

            // Only sizes 2 and 3 are marked: every car gets two cells, and a third only for size
            // 3.
            if ( cars[i].size == 3 )
            {

                if ( board[x + xIncr*2][y + yIncr*2] ) throw new RuntimeException();
                board[x + xIncr*2][y + yIncr*2] = true;
            }
        }
    }

    /****************************************************************************
     * Is win returns true if board represents a win, that is if nothing stands
     * between the red car and the exit, false otherwise.
     */

    private boolean isWin()
    {
        // The scan starts two cells right of the red car's x, the first cell past a two-cell car,
        // and checks only the exit row, index 2.
        for (int i = cars[0].x()+2; i < 6; i++)
            if (board[i][2])
                return false;

        return true;
    }

    /****************************************************************************
     * This method is called by AddChildren when one of its configurations is
     * found to solve the puzzle.  The real work done here is to add the
     * necessary moves to MoveList to produce the puzzle solution.
     */

    private void reportWin(int toAdd)
    {
        // Let the listener know the solution is almost complete.

        control.almostSolved();

        // Go back to the cars in their original positions.

        cars = oldCars;

        // The hash value toAdd is a part of the solution that should be added
        // to the list (along with all other previous ones since getParent is
        // used obtain the hash value of the one it was added from).  AddMoves
        // handles adding all previous solution spots.

        addMoves(toAdd);

        // Finally the red car is driven out to the exit.

        moveList.addSolution(cars[0], 6);
    }

    /****************************************************************************
     * AddMoves is a recursive routine used to add all of the moves that led from
     * the starting point to the state toAdd.  The parents are followed back to
     * startHash first, so the moves are added in order from the start.
     */

    private void addMoves(int toAdd)
    {
        // Recursion ends at the start position, so the -1 parent stored for it is never looked up.
        if (toAdd == startHash) return;

        // Parents are recorded only on first discovery, because addHash returns early for a known
        // value, and the search is breadth first, so this chain is a shortest one; the recursion
        // depth equals the number of moves.
        addMoves(getParent(toAdd));

        // Find the car whose offset differs in state toAdd and add its move.

        for (int i = 0; i < cars.length; i++)
        {
            // The clone is given the state toAdd so cars[i] itself is left alone for the
            // comparison; the first car whose offset differs is the one moved in that step.
            Car old = (Car) cars[i].clone();
            old.setHash(toAdd);

            if (old.offset() != cars[i].offset())
            {
                moveList.addSolution(cars[i], old.offset());
                return;
            }
        }
    }

    /****************************************************************************
     * Get parent is used to determine the parent of toAdd so that moves of the
     * solution can be added.  ToAdd must be in the table.
     */

    private int getParent(int toAdd)
    {
        // Search hashes list for the toAdd value to get its parent.

        int start = (toAdd << hashShift) % hashes.length;

        // While whatever is in table position start, is not toAdd.

        while (hashes[start] != toAdd)
        {
            start++;
            if ( start == hashes.length ) start = 0;
        }

        // The correct position is found, return the corresponding parent
        // value.

        return parents[start];
    }

    /***************************************************************************
     * Get from the todo list the next configuration from which the next step to
     * solve the puzzle should be taken.  Throws a RuntimeException when the list
     * is empty, meaning there is no solution.
     */

    private int getTodo()
    {
        // An empty list means every reachable configuration was expanded without a win.
        if (todoSize == 0) throw new RuntimeException();

        int value = todos[todoStart];

        todoSize--;
        todoStart++;
        if (todoStart == todos.length) todoStart = 0;

        return value;
    }

    /****************************************************************************
     * Take one configuration at a time, called a partial solution, and add all
     * its legal children (states found by moving one car).  If the partial
     * solution itself solves the puzzle, report it and return true.
     */

    private boolean addChildren(int partial)
    {
        // The board and the car offsets both reflect partial from here on; the child loops depend
        // on that.
        buildBoard(partial);

        if ( isWin() )
        {
            reportWin(partial);

            return true;
        }

        // Each car is moved to every free position along its line, and then
        // restored.

        for (int i = 0; i < cars.length; i++)
        // For all the cars
        {
            Car car = cars[i];
            int  x = car.x();
            int  y = car.y();

            int xIncr = car.isHoriz ? 1 : 0;
            int yIncr = car.isHoriz ? 0 : 1;

            int offset = car.offset();

            // Both loops stop at the first occupied cell or the edge, so a car never jumps over
            // another one; each free cell passed gives one child state.
            for (int distance = 1; offset - distance >= 0 && !board[x - xIncr*distance][y - yIncr*distance]; distance++)
            // Until we fail at getting to the left or over some other car.
            // Step 1 at a time to the beginning
            {
                car.setOffset(offset - distance);
                addHash(hash(), partial);
            }

            // Distance starts at size because cells offset through offset+size-1 are the car
            // itself, and offset+size is the first cell past its end.
            for (int distance = car.size; offset + distance < 6 && !board[x + xIncr*distance][y + yIncr*distance]; distance++)
            // Until we fail at getting to the right or over some other car.
            // Step 1 at a time to the end.
            {
                // The new offset is the index of the freed cell minus size plus one, so the car's
                // far end lands on that cell; a two-cell car at offset 1 with distance 2 checks
                // cell 3 and moves to offset 2.
                car.setOffset(offset + distance + 1 - car.size);
                addHash(hash(), partial);
            }

            // The offset must be restored before the next car is tried, since hash() reads every
            // car's current state and the later children must differ from the parent by one car
            // only.
            car.setOffset(offset); // Reclaim the car state.
        }

        // false returns, coast is not clear yet.

        return false;
    }

    /****************************************************************************
     * Provides the algorithm with the set of cars from which the puzzle is
     * constructed, the record of the solution steps, and the control object
     * through which progress is reported.  A thread running this solver is
     * started up right away.
     */

    public Solver( Car cars[], MoveList movelist, Control control )
    {
        // Set up some global references.

        this.cars = cars;
        this.moveList = movelist;
        this.control = control;

        // Start the thread that searches for the solution.

        new Thread( this, "Solver" ).start();
    }
}
