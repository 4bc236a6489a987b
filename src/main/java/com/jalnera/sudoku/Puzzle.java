package com.jalnera.sudoku;

import com.valterix.trace.ExceptionHandler;
import com.jalnera.sudoku.ui.MobileSudoku;
import com.jalnera.sudoku.util.VectorSet;

import java.util.Vector;

/**
 * This is the core of the Sudoku game. It contains the solving logic and holds the 9x9 array of Cell.
 *
 */
public final class Puzzle {

    /**
     * This is the size of a 9x9 block in a Sudoku puzzle.
     */
    public static final int BLOCK_LEN = 9;
    public static final int N = BLOCK_LEN / 3;

    /**
     * Three groups of 27 blocks. For each k = i * 3 + j, index k, index k + 9 and the 3x3 range at
     * index k + 18 are built together.
     */
    private Block[] allBlocks = new Block[3 * BLOCK_LEN];
    private Cell[][] grid = new Cell[BLOCK_LEN][BLOCK_LEN];
    private Vector steps, snaps;
    /**
     * Togo starts at 81 open cells. Potentials starts at 81 * 9 = 729 candidates. Both only ever
     * decrease, and solve() uses them to detect when a pass makes no progress.
     */
    private int togo = 9 * BLOCK_LEN; // all cells
    private int potentials = togo * BLOCK_LEN;

    /**
     * The list of cells that have an error for the user.
     */
    private VectorSet userErrorsList = new VectorSet();

    /**
     * The list of cells that have an entry by the user.
     */
    private VectorSet userEnteredList = new VectorSet();
    private boolean helpFound = false;

    private final VectorSet solvedCells = new VectorSet();
    private final Vector addedCells = new Vector();

    /**
     * Slots 1..9 count digits on the board. Slot 0 takes the updates for empty cells, such as
     * replacing an empty entry, so callers need no special case for zero.
     */
    private final int[] DIGIT_COUNTS = new int[BLOCK_LEN + 1];

    /**
     * Constructs a new Puzzle object with the given puzzle string.
     *
     * @param puzzle
     *            The string that contains the puzzle to be solved. It's a list of at most 81 characters, digits or
     *            '.' for an empty cell. For example:
     *            <pre>
     *            4.....8.5.3..........7......2.....6.....8.4......1.......6.3.7.5..2.....1.4......
     *            </pre>
     */
    public Puzzle(String puzzle) {

        for (int i = 0; i < DIGIT_COUNTS.length; i++) {
            DIGIT_COUNTS[i] = 0;
        }

        // init the numbers
        int len = puzzle.length();
        int len2 = BLOCK_LEN * BLOCK_LEN;
        // Shorter strings are allowed. Cells past the end stay empty, because of the index < len
        // check below.
        if (len > len2) {
            throw new IllegalArgumentException("Puzzle may not contain more than " + len2 + " elements [" + len
                    + "].");
        }

        for (int i = 0; i < len; i++) {
            char ch = puzzle.charAt(i);
            // All characters are checked before any block is built, so a bad string throws before
            // the grid exists.
            if (ch != '.' && !Character.isDigit(ch)) {
                throw new IllegalArgumentException("Invalid puzzle character: " + ch);
            }
        }

        // create the blocks: columns, rows and 3x3 squares
        for (int i = 0; i < N; i++) {
            for (int j = 0; j < N; j++) {
                // Puzzle never assigns grid entries itself. The blocks receive grid, and the fill
                // loop below dereferences its cells.
                allBlocks[i * N + j] = new Block(0, BLOCK_LEN - 1, i * N + j, i * N + j, grid, this);
                allBlocks[i * N + j + BLOCK_LEN] =
                    new Block((i * N + j), (i * N + j), 0, BLOCK_LEN - 1, grid, this);
                allBlocks[i * N + j + 2 * BLOCK_LEN] = new Block(i * N, i * N + N - 1, j * N, j * N + N - 1, grid,
                    this);
            }
        }

        // fill in the given digits
        for (int i = 0; i < BLOCK_LEN; i++) {
            for (int j = 0; j < BLOCK_LEN; j++) {
                int index = i * BLOCK_LEN + j;
                if (index < len) {
                    char ch = puzzle.charAt(index);
                    if (ch != '.') {
                        DIGIT_COUNTS[Character.digit(ch, 10)]++;
                        grid[i][j].setValue(Character.digit(ch, 10));
                        grid[i][j].setPartOfPuzzle(true);
                        // Givens also count as entered values. This is how isDone() can reach 81
                        // entries.
                        grid[i][j].setEnteredValue(grid[i][j].getValue(), false, false);
                        userEnteredList.add(grid[i][j]);
                        // addedCells holds givens and hints. findNextStep() never offers them as
                        // hints.
                        addedCells.addElement(grid[i][j]);
                    }
                }
            }
        }

        // Set up block intersections
        for (int i = 0, len3 = allBlocks.length; i < len3; i++) {
            // This runs only after all 27 blocks exist and the givens are placed.
            allBlocks[i].doneBlockCreation();
        }
    }

    /**
     * Updates pencil marks for all cells in the puzzle.
     */
    public void autoFillPencilMarks() {
        for (int i = 0; i < BLOCK_LEN; i++) {
            for (int j = 0; j < BLOCK_LEN; j++) {
                Cell cell = grid[i][j];
                // Only cells that are a hint and a given and have an entered value are skipped.
                if (!cell.isHint() || !cell.isPartOfPuzzle() || cell.getEnteredValue() == 0) {
                    cell.autoFillPencilMarks();
                }
            }
        }
    }

    /**
     * Flag 2 keeps the error list, the entered list and the digit counts. Any other flag rebuilds
     * them from the givens.
     */
    public void reset(int resetFlag) {
        // flag 2 keeps the digit bookkeeping
        boolean doDigits = (resetFlag != 2);
        if (doDigits) {
            userErrorsList.clear();
            userEnteredList.clear();
            addedCells.clear();
            for (int i = 0; i < DIGIT_COUNTS.length; i++) {
                DIGIT_COUNTS[i] = 0;
            }
        }

        for (int i = 0; i < BLOCK_LEN; i++) {
            for (int j = 0; j < BLOCK_LEN; j++) {
                grid[i][j].reset(resetFlag);
                if (doDigits && grid[i][j].isPartOfPuzzle()) {
                    userEnteredList.add(grid[i][j]);
                    addedCells.addElement(grid[i][j]);
                    DIGIT_COUNTS[grid[i][j].getValue()]++;
                }
            }
        }
    }

    /**
     * Format, one entry per cell: the mark digits followed by '|', or '.' for a cell with no
     * marks. For example, marks 1 and 5, then an empty cell, gives "15|.".
     */
    public String getMarks() {
        String result = "";
        for (int i = 0; i < BLOCK_LEN; i++) {
            for (int j = 0; j < BLOCK_LEN; j++) {
                if (grid[i][j].hasMarks()) {
                    final VectorSet vs = grid[i][j].getMarks();
                    final int sz = vs.size();
                    for (int k = 0; k < sz; k++) {
                        result = result + (vs.elementAt(k));
                    }
                    result += '|';
                } else {
                    result += '.';
                }
            }
        }
        return result;
    }

    private void setMarks(String marks) {
        int len = 0;
        if (marks != null) {
            len = marks.length();
        }
        int i = 0;
        int j = 0;
        for (int k = 0; k < len; k++) {
            char ch = marks.charAt(k);
            // Both separators advance one cell, so a cell's digits must come before its '|'. The
            // row advances when the column wraps back to 0.
            if (ch == '.' || ch == '|') {
                j++;
                j %= BLOCK_LEN;
                if (j == 0) {
                    i++;
                }
                continue;
            }
            grid[i][j].setMark(Character.digit(ch, 10));
        }
    }

    /**
     * Constructs a new Puzzle object with the given puzzle string and pencil marks as previously stored.
     *
     * @param puzzleAsEntered
     *            The string that contains the original puzzle.
     * @param puzzle
     *            The string that contains the values entered so far.
     * @param savedMarks
     *            The string that contains the pencil marks for each cell.
     */
    public Puzzle(String puzzleAsEntered, String puzzle, String savedMarks) {
        // Entries are restored before marks, and in the four-argument constructor hints come last,
        // after entries and marks.
        this(puzzleAsEntered, puzzle);
        setMarks(savedMarks);
    }

    public void setHintValue(Cell cell, int v) {
        int oldValue = cell.getEnteredValue();
        cell.setValue(v);
        cell.setPartOfPuzzle(false);
        cell.setEnteredValue(v, false, false);
        userErrorsList.remove(cell);
        userEnteredList.add(cell);
        addedCells.addElement(cell);
        cell.setHint(true);
        // The count moves from the previous entered value to the hint. An empty cell takes one
        // from slot 0.
        DIGIT_COUNTS[oldValue]--;
        DIGIT_COUNTS[v]++;
    }

    /**
     * One character per cell: the hinted solution value, or '.'.
     */
    public String getHints() {
        String result = "";
        for (int i = 0; i < BLOCK_LEN; i++) {
            for (int j = 0; j < BLOCK_LEN; j++) {
                if (grid[i][j].isHint()) {
                    int v = grid[i][j].getValue();
                    result = result + v;
                } else {
                    result = result + '.';
                }
            }
        }
        return result;
    }

    private void setHints(String hints) {
        int len = 0;
        if (hints != null) {
            len = hints.length();
        }
        int i = 0;
        int j = 0;
        for (int k = 0; k < len; k++) {
            char ch = hints.charAt(k);
            if (ch != '.') {
                // Unlike the marks format, every character here stands for exactly one cell.
                setHintValue(grid[i][j], Character.digit(ch, 10));
            }

            j++;
            j %= BLOCK_LEN;
            if (j == 0) {
                i++;
            }
        }
    }

    /**
     * Constructs a new Puzzle object with the given puzzle string, pencil marks and hints as previously stored.
     *
     * @param puzzleAsEntered
     *            The string that contains the original puzzle.
     * @param puzzle
     *            The string that contains the values entered so far.
     * @param savedMarks
     *            The string that contains the pencil marks for each cell.
     * @param hints
     *            The string that contains the hinted values.
     */
    public Puzzle(String puzzleAsEntered, String puzzle, String savedMarks, String hints) {
        this(puzzleAsEntered, puzzle, savedMarks);
        setHints(hints);
    }

    /**
     * Constructs a new Puzzle object with the given puzzle string.
     *
     * @param puzzleAsEntered The original puzzle.
     * @param puzzle The set of values to initialize the puzzle with.
     */
    public Puzzle(String puzzleAsEntered, String puzzle) {
        // Entries go through setEnteredValue() so that the digit counts and the user lists are
        // updated for each one.
        this(puzzleAsEntered);

        // init the numbers
        int len = puzzle.length();
        if (len > BLOCK_LEN * BLOCK_LEN) {
            throw new IllegalArgumentException("Puzzle may not contain more than " +
                (BLOCK_LEN * BLOCK_LEN) + " elements [" + puzzle.length() + "].");
        }

        for (int i = 0; i < len; i++) {
            char ch = puzzle.charAt(i);
            if (ch != '.' && !Character.isDigit(ch)) {
                throw new IllegalArgumentException("Invalid puzzle character: " + ch);
            }
        }

        // init the numbers on the grid
        for (int i = 0; i < BLOCK_LEN; i++) {
            for (int j = 0; j < BLOCK_LEN; j++) {
                int index = i * BLOCK_LEN + j;
                if (index < len) {
                    char ch = puzzle.charAt(index);
                    if (ch != '.') {
                        setEnteredValue(i, j, Character.digit(ch, 10), false, false);
                    }
                }
            }
        }
    }

    /**
     * Picks the open cell with the fewest candidates and tries each candidate in a fresh Puzzle
     * built from every solved value plus that guess. The search stops at two candidates, since no
     * open cell can do better.
     */
    private final boolean bruteForce() {
        boolean result = false;

        final StringBuilder puzzleString = new StringBuilder();

        Puzzle p = null;
        int triedIndex = 0;
        boolean done = false;
        int ii = 0;
        int ji = 0;
        int cnt = BLOCK_LEN;
        // find the unsolved cell with the fewest potentials (stop early at two)
        for (int i = 0; cnt > 2 && i < BLOCK_LEN; i++) {
            for (int j = 0; cnt > 2 && j < BLOCK_LEN; j++) {
                if (grid[i][j].isSolved()) {
                    continue;
                }
                int tmp = grid[i][j].getPotentials().length;
                if (tmp < cnt) {
                    cnt = tmp;
                    ii = i;
                    ji = j;
                }
            }
        }

        while (!done && triedIndex < cnt) {
            for (int i = 0; i < BLOCK_LEN; i++) {
                for (int j = 0; j < BLOCK_LEN; j++) {
                    if (grid[i][j].isSolved()) {
                        puzzleString.append(grid[i][j].getValue());
                    } else if (i == ii && j == ji) {
                        puzzleString.append(grid[i][j].getPotentials()[triedIndex]);
                    } else {
                        puzzleString.append('.');
                    }
                }
            }
            try {
                // A guess that contradicts the grid may throw, either here or inside solve(). The
                // exception is swallowed, and the next candidate is tried.
                p = new Puzzle(puzzleString.toString());

                done = p.solve();
            } catch (Exception e) {
            }
            // The builder is reused for each guess, so it must be emptied before the next
            // 81-character string is built.
            puzzleString.delete(0, puzzleString.length());
            triedIndex++;
        }

        // The loop ends either with done set or with every candidate tried, so the solution is
        // copied back only when some trial solved.
        if (done || !(triedIndex == cnt)) {
            grid[ii][ji].setValue(p.grid[ii][ji].getValue());

            // Transfer the solution to this puzzle
            for (int i = 0; i < BLOCK_LEN; i++) {
                for (int j = 0; j < BLOCK_LEN; j++) {
                    grid[i][j].setValue(p.grid[i][j].getValue());
                }
            }

            result = true;
        }
        return result;
    }

    public Vector getSnaps() {
        return snaps;
    }

    /**
     * Returns this Puzzle as a string.
     *
     * @return This Puzzle as a string.
     */
    @Override
    public String toString() {

        String text = "";
        for (int i = 0; i < BLOCK_LEN; i++) {
            for (int j = 0; j < BLOCK_LEN; j++) {
                text += "__________";
            }
            text += '\n';

            for (int j = 0; j < BLOCK_LEN; j++) {
                text += "|         ";
            }
            text += '|';
            text += '\n';

            for (int j = 0; j < BLOCK_LEN; j++) {
                text += "|         ";
            }
            text += '|';
            text += '\n';

            for (int j = 0; j < BLOCK_LEN; j++) {
                text += "|";
                text += grid[i][j].toString("        ");
            }
            text += '|';
            text += '\n';

            for (int j = 0; j < BLOCK_LEN; j++) {
                text += "|         ";
            }
            text += '|';
            text += '\n';
        }

        for (int j = 0; j < BLOCK_LEN; j++) {
            text += "__________";
        }
        return text;
    }

    /**
     * While solving, steps is non-null. oneSolved() then records the first deduced cell and sets
     * helpFound, which ends the solve loops early. The result is that cell, or an empty Vector if
     * none was found.
     */
    public Vector findNextStep() {
        boolean gotHelp = true;
        steps = new Vector();
        snaps = new Vector();

        if (togo == 0) {
            Cell cell = null;

            // Once the grid is fully solved, the hint is a solved cell that was not a given or a
            // hint. Removing addedCells from solvedCells is permanent.
            if (solvedCells.size() > addedCells.size()) {
                // purge solved cells list of the cells that were added
                for (int k = 0; k < addedCells.size(); k++) {
                    solvedCells.removeElement(addedCells.elementAt(k));
                }
                cell = (Cell) solvedCells.elementAt(0);
            } else {
                // pick the first cell without an entered value
                boolean found = false;
                for (int i = 0; !found && i < BLOCK_LEN; i++) {
                    Thread.yield();
                    for (int j = 0; !found && j < BLOCK_LEN; j++) {
                        cell = grid[i][j];
                        if (cell.getEnteredValue() == 0) {
                            found = true;
                        }
                    }
                }
            }

            if (cell != null) {
                steps.addElement(cell);
                snaps.addElement(cell.toString());
            }
        } else {
            solve();
            gotHelp = helpFound;
        }

        Vector hint = steps;

        // clean up
        steps = null;
        if (!gotHelp) {
            hint = new Vector();
        }

        return hint;
    }

    /**
     * Determines whether the puzzle is done, that is, the user has entered all of the entries complete and correct.
     *
     * @return True if the puzzle is done, otherwise false.
     */
    public boolean isDone() {
        boolean result = false;

        // Checking cells is skipped unless all 81 cells have an entry. Givens are not compared.
        if (userEnteredList.size() == BLOCK_LEN * BLOCK_LEN) {
            for (int i = 0; i < BLOCK_LEN; i++) {
                for (int j = 0; j < BLOCK_LEN; j++) {
                    // don't double-check the puzzle
                    if (!grid[i][j].isPartOfPuzzle()) {
                        int v = grid[i][j].getEnteredValue();
                        int sv = grid[i][j].getValue();

                        // the solution value is missing: try solving again and report the state
                        if (sv == 0 || sv < 1 || sv > BLOCK_LEN) {
                            if (!solve()) {
                                ExceptionHandler.submitInternalErrorReport(new RuntimeException(
                                    getPuzzleStringForError(this)));
                            } else {
                                sv = grid[i][j].getValue();
                                if (sv == 0 || sv < 1 || sv > BLOCK_LEN) {
                                    ExceptionHandler.submitInternalErrorReport(new RuntimeException(
                                        getPuzzleStringForError(this)));
                                }
                            }
                        }
                        if (v == 0 || v != sv) {
                            return result;
                        }
                    }
                }
            }
            result = true;
        }
        return result;
    }

    static String getPuzzleStringForError(Puzzle p) {
        final StringBuilder b = new StringBuilder("puzzle init: ").append(p.getPuzzleInitString()).append(
            ", puzzle now: ").append(p.getPuzzleAsString()).append(", puzzle init all: ").append(
            p.getPuzzleInitStringAll());
        if (MobileSudoku.midlet != null && MobileSudoku.midlet.history != null) {
            b.append(", history: ").append(MobileSudoku.midlet.history.toString()).append(", history index: ").
                append(MobileSudoku.midlet.historyIndex);
        }
        return b.toString();
    }

    /**
     * Solves the puzzle, falling back to brute force when the logic gets stuck.
     *
     * @return False only if brute force was needed and failed, otherwise true.
     */
    public synchronized boolean solve() {
        boolean solved = false;
        int cntTOGO = 0;
        int cntPotentials = 0;

        helpFound = false;

        // Each pass is repeated only while it changed something: it stops once the grid is solved,
        // when togo and potentials are both unchanged since the previous pass, or as soon as a
        // hint has been recorded.
        while (!solved && !(cntTOGO == togo && cntPotentials == potentials) && !helpFound) {
            Thread.yield();
            solved = true;
            cntTOGO = togo;
            cntPotentials = potentials;

            int len = allBlocks.length;

            // Elimination

            for (int i = 0; i < len && !helpFound; i++) {
                if (!allBlocks[i].isSolved()) {
                    solved = false;
                    allBlocks[i].processCantBeAnywhereElse();
                }
            }

            for (int i = 0; !solved && i < len && !helpFound; i++) {
                if (!allBlocks[i].isSolved()) {
                    solved = false;
                    allBlocks[i].processNinEachOfN();
                }
            }

            for (int i = 0; !solved && i < len && !helpFound; i++) {
                if (!allBlocks[i].isSolved()) {
                    solved = false;
                    allBlocks[i].processNinN();
                }
            }

            for (int i = 0; !solved && i < len && !helpFound; i++) {
                if (!allBlocks[i].isSolved()) {
                    solved = false;
                    allBlocks[i].processSingleCanOnlyBeInThisBlockThusExcludingOtherBlocks();
                }
            }

            for (int i = 0; !solved && i < len && !helpFound; i++) {
                if (!allBlocks[i].isSolved()) {
                    solved = false;
                    allBlocks[i].processMultipleCanNotBeHereSoItsThere();
                }
            }

            for (int i = 0; !solved && i < len && !helpFound; i++) {
                if (!allBlocks[i].isSolved()) {
                    solved = false;
                    allBlocks[i].doIntersectionLogic();
                }
            }

            for (int i = 0; !solved && i < len && !helpFound; i++) {
                if (!allBlocks[i].isSolved()) {
                    solved = false;
                }
            }
        }
        // Brute force is used only when the logic has stalled with cells still open and no hint
        // was found. In every other case the result is true, even if the loop stopped early.
        if (!solved && !helpFound && togo != 0) {
            return bruteForce();
        }

        return true;
    }

    /**
     * Entered values, including givens, with '.' for empty cells.
     */
    public String getPuzzleAsString() {
        String text = "";
        for (int i = 0; i < BLOCK_LEN; i++) {
            for (int j = 0; j < BLOCK_LEN; j++) {
                int value = grid[i][j].getEnteredValue();
                text = text + (value == 0 ? "." : String.valueOf(value));
            }
        }

        return text;
    }

    /**
     * Givens only. Every other cell is shown as '.'.
     */
    public String getPuzzleInitString() {
        String text = "";
        for (int i = 0; i < BLOCK_LEN; i++) {
            for (int j = 0; j < BLOCK_LEN; j++) {
                Cell cell = grid[i][j];
                int value = cell.getValue();
                text = text + (cell.isPartOfPuzzle() ? String.valueOf(value) : ".");
            }
        }

        return text;
    }

    /**
     * Every cell with a known value, whether given or solved.
     */
    public String getPuzzleInitStringAll() {
        String text = "";
        for (int i = 0; i < BLOCK_LEN; i++) {
            for (int j = 0; j < BLOCK_LEN; j++) {
                int value = grid[i][j].getValue();
                text = text + (value != 0 ? String.valueOf(value) : ".");
            }
        }

        return text;
    }

    /**
     * Returns the filled, non-given cells whose entered value differs from the other puzzle's
     * solution value.
     */
    public Vector diff(Puzzle other) {
        Vector result = new Vector();

        for (int i = 0; i < BLOCK_LEN; i++) {
            for (int j = 0; j < BLOCK_LEN; j++) {
                Cell cell = grid[i][j];
                int v = cell.getEnteredValue();
                if (cell.isPartOfPuzzle() /* puzzle hit */|| v == 0 /* not set yet */) { // not found
                } else if (v != other.getCell(i, j).getValue()) { // found
                    result.add(cell);
                }
            }
        }

        return result;
    }

    public Cell getCell(int row, int col) {
        return grid[row][col];
    }

    /**
     * @return true if no steps are being collected or help was not found yet, false otherwise
     */
    boolean goOn() {
        return (steps == null || !helpFound);
    }

    public VectorSet getSolvedCells() {
        return solvedCells;
    }

    /**
     * Each solved cell takes one from togo and one from potentials. While steps are being
     * collected, the first solved cell becomes the hint, and false asks the caller to stop.
     */
    boolean oneSolved(Cell cell) {
        // A track of the elimination steps is maintained and a snapshot of this Cell as well.
        boolean keepGoing = true;
        togo--;
        potentials--;
        solvedCells.add(cell);

        if (steps != null && !helpFound) {
            steps.addElement(cell);
            snaps.addElement(cell.toString());
            helpFound = true;
            // hence stop
            keepGoing = false;
        }

        // return OK to keep going
        return keepGoing;
    }

    /**
     * While collecting, cleared candidates are recorded as steps but do not end the search. Only a
     * solved cell does that.
     */
    void potentialCleared(Cell cell) {
        potentials--;
        if (steps != null && !helpFound) {
            steps.addElement(cell);
            snaps.addElement(cell.toString());
        }
    }

    public int getCountForDigit(int digit) {
        return DIGIT_COUNTS[digit];
    }

    /**
     * Digit counts change only for non-given cells. A non-zero entry that differs from the cell's
     * value is listed as an error, and zero removes the cell from both lists.
     */
    public void setEnteredValue(int row, int col, int value, boolean flagIllegal, boolean flagInvalid) {
        // the exception is rethrown only after the error and entered lists are updated
        IllegalArgumentException iae = null;
        // An IllegalArgumentException from the cell is held until both lists are updated, then
        // rethrown.
        try {
            int oldValue = grid[row][col].getEnteredValue();
            grid[row][col].setEnteredValue(value, flagIllegal, flagInvalid);
            if (!grid[row][col].isPartOfPuzzle()) {
                DIGIT_COUNTS[oldValue]--;
                DIGIT_COUNTS[value]++;
            }
        } catch (IllegalArgumentException e) {
            iae = e;
        }

        if (grid[row][col].getValue() != value && value != 0) {
            userErrorsList.add(grid[row][col]);
        } else {
            userErrorsList.removeElement(grid[row][col]);
        }

        if (value == 0) {
            userEnteredList.removeElement(grid[row][col]);
        } else {
            userEnteredList.add(grid[row][col]);
        }

        if (iae != null) {
            throw iae;
        }
    }

    /**
     * The main method constructs a new Puzzle object with a built-in puzzle string, solves it, and writes the
     * puzzle to the console.
     */
    public static void main(String[] args) {
        try {
            Puzzle p = new Puzzle(".2.1.....18..6..433..2..56..6.3.......2...1.......9.3..58..7..994..5..78.....1.5.");

            p.solve();

            System.out.println(p.toString());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
