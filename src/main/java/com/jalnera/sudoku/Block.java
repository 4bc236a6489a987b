/*
 * Holds one nine-cell group of the grid, defined as a rectangle of rows and columns, and runs
 * candidate-elimination passes over it. Blocks built over the same rowCells array share Cell
 * objects, so a cell belongs to every block whose rectangle covers it, and it registers each of
 * those blocks. cellList tracks the still-open cells and possibleValues the values not yet placed;
 * both shrink as eliminateFromPeers reacts to a cell being solved. The apply* and eliminate*
 * passes remove candidates through Cell.removeCandidate, which can solve cells and call back into
 * eliminateFromPeers in every block of that cell. Many loops stop as soon as board.canContinue()
 * turns false.
 */
package com.jalnera.sudoku;

import com.jalnera.sudoku.model.CellList;

import java.util.Enumeration;
import java.util.Vector;

final class Block {
    private int minRow;
    private int maxRow;
    private int minCol;
    private int maxCol;
    /**
     * All nine cells in row-major order over the rectangle, solved ones included; Cell.getPeers
     * and Cell.addMark read this array directly.
     */
    Cell[] cells;
    /**
     * Open cells only: a cell leaves this list when eliminateFromPeers or
     * eliminateFromPeersQuietly sees it solved, so an empty list is what isSolved reports.
     */
    private Vector cellList;
    /**
     * Values 1 to 9 not yet placed in this block, shrunk by the two peer-elimination methods and
     * by updateCandidates.
     */
    private CellList possibleValues;
    private SudokuPuzzle board;

    /**
     * Inclusive bounds test; for a one-row block (minRow == maxRow) it is true for any column
     * between minCol and maxCol.
     */
    boolean covers(int row, int col) {
        return row >= minRow && row <= maxRow && col >= minCol && col <= maxCol;
    }

    /**
     * The rectangle must hold exactly nine cells: cells has length 9, so a larger one throws
     * ArrayIndexOutOfBoundsException and a smaller one leaves null slots. Cells are created on
     * first use in the shared rowCells grid, so a second block covering (r, c) reuses the first
     * block's Cell, and both blocks end up in its block list.
     */
    Block(int minRow, int maxRow, int minCol, int maxCol, Cell[][] rowCells, SudokuPuzzle board) {
        this.minRow = minRow;
        this.maxRow = maxRow;
        this.minCol = minCol;
        this.maxCol = maxCol;
        this.board = board;
        this.cells = new Cell[9];
        this.cellList = new Vector();
        this.possibleValues = new CellList();

        int index = 0;

        for (int row = minRow; row <= maxRow; ++row) {
            for (int col = minCol; col <= maxCol; ++col) {
                if (rowCells[row][col] == null) {
                    rowCells[row][col] = new Cell(row, col, board);
                }

                this.cells[index] = rowCells[row][col];
                this.cellList.addElement(this.cells[index]);
                this.cells[index].addBlock(this);
                ++index;
            }
        }

        // Starts with all nine values; nothing is removed here even when cells are already solved,
        // updateCandidates or peer elimination does that later.
        for (int entry = 1; entry <= 9; ++entry) {
            this.possibleValues.add(entry);
        }

    }

    /**
     * Works in two passes: it first drops every solved cell's value from possibleValues, then cuts
     * each open cell's candidates down to what is left. The retainAll edits the list returned by
     * getCandidates in place, so unlike removeCandidate it neither notifies the board nor solves a
     * cell left with one candidate.
     */
    void updateCandidates() {
        for (Cell cell : cells) {
            if (cell.isSolved()) {
                possibleValues.removeElement(cell.getSolvedValue());
            }
        }

        for (Cell cell : cells) {
            if (!cell.isSolved()) {
                cell.getCandidates().retainAll(possibleValues);
            }
        }

    }

    /**
     * Matches on the player's userValue, not the solver's solvedValue, and returns the first such
     * cell in row-major order or null; Cell.findConflict uses it to detect duplicate entries.
     */
    Cell findCellWithValue(int value) {
        Cell matchedCell = null;

        for (int index = 0; index < this.cells.length; ++index) {
            if (this.cells[index].getUserValue() == value) {
                matchedCell = this.cells[index];
                break;
            }
        }

        return matchedCell;
    }

    /**
     * Has no effect unless solvedCell is solved. Each removeCandidate call may solve that peer and
     * recurse through the peer's own blocks, which is why the loop re-checks board.canContinue()
     * on every step.
     */
    void eliminateFromPeers(Cell solvedCell) {
        if (solvedCell.isSolved()) {
            int solvedValue = solvedCell.getSolvedValue();

            this.cellList.removeElement(solvedCell);
            this.possibleValues.removeElement(solvedValue);

            for (int index = 0; index < 9 && this.board.canContinue(); ++index) {
                if (this.cells[index] != solvedCell) {
                    this.cells[index].removeCandidate(solvedValue);
                }
            }
        }

    }

    /**
     * Same bookkeeping as eliminateFromPeers but with removeCandidateQuietly, so peers lose the
     * value without solving, board notification or a canContinue check; Cell.solve takes this path
     * when board.markSolved returns false.
     */
    void eliminateFromPeersQuietly(Cell solvedCell) {
        if (solvedCell.isSolved()) {
            int solvedValue = solvedCell.getSolvedValue();

            this.cellList.removeElement(solvedCell);
            this.possibleValues.removeElement(solvedValue);

            for (int index = 0; index < 9; ++index) {
                if (this.cells[index] != solvedCell) {
                    this.cells[index].removeCandidateQuietly(solvedValue);
                }
            }
        }

    }

    /**
     * Used to take snapshots, so that later loops walk a fixed list while candidate removals
     * shrink cellList or possibleValues.
     */
    private void copyVector(Vector source, Vector target) {
        Enumeration elements = source.elements();

        while (elements.hasMoreElements()) {
            target.addElement(elements.nextElement());
        }

    }

    private void copyVectorToSet(Vector source, CellList target) {
        Enumeration elements = source.elements();

        while (elements.hasMoreElements()) {
            target.add(elements.nextElement());
        }

    }

    /**
     * Looks for a value that is a candidate in exactly two open cells and hands that pair to
     * eliminateBetweenCellBlocks. Both the value list and the cell list are snapshots, because the
     * eliminations below can solve cells and shrink cellList and possibleValues while this loop
     * runs.
     */
    void applyHiddenSingles() {
        Vector cellSnapshot = new Vector(this.cellList.size());
        Vector valueSnapshot = new Vector(this.possibleValues.size());

        this.copyVector(this.possibleValues, valueSnapshot);
        Enumeration valueElements = valueSnapshot.elements();
        this.copyVector(this.cellList, cellSnapshot);

        while (valueElements.hasMoreElements()
            && this.board.canContinue()) {
            Object possibleValue = valueElements.nextElement();
            int entry = (Integer) possibleValue;
            Cell matchingCell = null;
            // Only a value that fits exactly two open cells of this block is handled.
            boolean insufficient = true;
            Cell cell = null;
            Cell candidateCell;

            // insufficient turns false on the second hit and back to true on a third hit, which
            // also ends the scan; for example, value 4 found only in cells A and B leaves cell=A,
            // matchingCell=B and insufficient=false.
            for (int index = 0; index < cellSnapshot.size(); ++index) {
                candidateCell = (Cell) cellSnapshot.elementAt(index);
                if (candidateCell.hasCandidate(entry)) {
                    if (cell == null) {
                        cell = candidateCell;
                    } else if (matchingCell == null) {
                        matchingCell = candidateCell;
                        insufficient = false;
                    } else {
                        insufficient = true;
                        break;
                    }
                }
            }

            if (!insufficient) {
                this.eliminateBetweenCellBlocks(cell, matchingCell, entry);
            }
        }

    }

    /**
     * Tries every pairing of the first cell's other blocks with the second cell's other blocks.
     */
    private void eliminateBetweenCellBlocks(Cell firstCell, Cell secondCell, int entry) {
        CellList firstCellBlocks = firstCell.getBlocksExcept(this);
        CellList secondCellBlocks = secondCell.getBlocksExcept(this);
        Block[] firstBlockArray = new Block[firstCellBlocks.size()];
        Block[] secondBlockArray = new Block[secondCellBlocks.size()];

        firstCellBlocks.copyInto(firstBlockArray);
        secondCellBlocks.copyInto(secondBlockArray);
        for (int i = 0; i < firstBlockArray.length; ++i) {
            for (int j = 0; j < secondBlockArray.length; ++j) {
                this.eliminateBetweenBlocks(firstBlockArray[i], secondBlockArray[j], entry);
            }
        }

    }

    /**
     * Within the two given blocks, pairs up open cells outside this block that have exactly two
     * candidates, entry among them. A pair is kept only when the corner tests below pass and one
     * block spans rows 0 to 8 while the other spans columns 0 to 8; the remaining blocks of both
     * cells then go to eliminateIntersection.
     */
    private void eliminateBetweenBlocks(Block firstBlock, Block secondBlock, int entry) {
        // Snapshots, because eliminateIntersection can shrink either block's cellList while these
        // loops run.
        Vector firstBlockCells = new Vector(firstBlock.cellList.size());
        Vector secondBlockCells = new Vector(secondBlock.cellList.size());

        this.copyVector(firstBlock.cellList, firstBlockCells);
        this.copyVector(secondBlock.cellList, secondBlockCells);

        for (int i = 0; i < firstBlockCells.size(); ++i) {
            Cell firstBlockCell = (Cell) firstBlockCells.elementAt(i);
            if (!this.cellList.contains(firstBlockCell) && firstBlockCell.candidateCount() == 2 && firstBlockCell.hasCandidate(entry)) {
                for (int j = 0; j < secondBlockCells.size(); ++j) {
                    Cell secondBlockCell = (Cell) secondBlockCells.elementAt(j);
                    if (!this.cellList.contains(secondBlockCell) && secondBlockCell.candidateCount() == 2 && secondBlockCell.hasCandidate(entry)) {
                        boolean differentCells = firstBlockCell != secondBlockCell;
                        // These four tests check whether the second block's minCol lies inside the
                        // first block's column range, whether the first block's minRow lies inside
                        // the second's row range, and the mirror pair; only starting edges are
                        // compared.
                        boolean overlappingColumns = firstBlock.minCol <= secondBlock.minCol && firstBlock.maxCol >= secondBlock.minCol;
                        boolean firstBlockBelowSecond = firstBlock.minRow >= secondBlock.minRow && firstBlock.minRow <= secondBlock.maxRow;
                        boolean firstBlockRightOfSecond = firstBlock.minCol >= secondBlock.minCol && firstBlock.minCol <= secondBlock.maxCol;
                        boolean overlappingRows = firstBlock.minRow <= secondBlock.minRow && firstBlock.maxRow >= secondBlock.minRow;
                        // differentCells applies to both alternatives.
                        if (differentCells && (overlappingColumns && firstBlockBelowSecond || firstBlockRightOfSecond && overlappingRows)) {
                            // firstIsRow is true when the first block spans rows 0 to 8, which
                            // makes it a full-height block, and secondIsColumn when the second
                            // spans columns 0 to 8.
                            boolean firstIsRow = firstBlock.minRow == 0 && firstBlock.maxRow == 8;
                            boolean secondIsColumn = secondBlock.minCol == 0 && secondBlock.maxCol == 8;
                            boolean secondIsRow = secondBlock.minRow == 0 && secondBlock.maxRow == 8;
                            boolean firstIsColumn = firstBlock.minCol == 0 && firstBlock.maxCol == 8;
                            if (firstIsRow && secondIsColumn || secondIsRow && firstIsColumn) {
                                CellList firstCellBlocks = firstBlockCell.getBlocksExcept(firstBlock);
                                CellList secondCellBlocks = secondBlockCell.getBlocksExcept(secondBlock);
                                Block[] firstBlockArray = new Block[firstCellBlocks.size()];
                                Block[] secondBlockArray = new Block[secondCellBlocks.size()];

                                firstCellBlocks.copyInto(firstBlockArray);
                                secondCellBlocks.copyInto(secondBlockArray);
                                for (int x = 0; x < firstBlockArray.length; ++x) {
                                    for (int y = 0; y < secondBlockArray.length; ++y) {
                                        this.eliminateIntersection(firstBlockArray[x], secondBlockArray[y], firstBlockCell, secondBlockCell, entry);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Acts only when one block spans rows 0 to 8 and the other columns 0 to 8 and the corner tests
     * pass. The shared cell takes the single row of whichever block has minRow == maxRow and the
     * single column of whichever has minCol == maxCol. Example: a row block at row 4 and a column
     * block at column 7 give cell (4, 7).
     */
    private void eliminateIntersection(Block firstBlock, Block secondBlock, Cell firstCell, Cell secondCell, int entry) {
        boolean overlappingColumns = firstBlock.minCol <= secondBlock.minCol && firstBlock.maxCol >= secondBlock.minCol;
        boolean firstBlockBelowSecond = firstBlock.minRow >= secondBlock.minRow && firstBlock.minRow <= secondBlock.maxRow;
        boolean firstBlockRightOfSecond = firstBlock.minCol >= secondBlock.minCol && firstBlock.minCol <= secondBlock.maxCol;
        boolean overlappingRows = firstBlock.minRow <= secondBlock.minRow && firstBlock.maxRow >= secondBlock.minRow;
        if ((overlappingColumns && firstBlockBelowSecond || firstBlockRightOfSecond && overlappingRows) && (firstBlock.minRow == 0 && firstBlock.maxRow == 8 && secondBlock.minCol == 0 && secondBlock.maxCol == 8 || secondBlock.minRow == 0 && secondBlock.maxRow == 8 && firstBlock.minCol == 0 && firstBlock.maxCol == 8)) {
            int intersectionRow = firstBlock.minRow == firstBlock.maxRow ? firstBlock.minRow : secondBlock.minRow;
            int intersectionCol = firstBlock.minCol == firstBlock.maxCol ? firstBlock.minCol : secondBlock.minCol;
            Cell intersectionCell = this.board.getCell(intersectionRow, intersectionCol);
            // All three cells must still have exactly two candidates, and the shared cell must be
            // open and hold entry.
            if (intersectionCell != null && !intersectionCell.isSolved() && intersectionCell.hasCandidate(entry) && intersectionCell.candidateCount() == 2 && firstCell.candidateCount() == 2 && secondCell.candidateCount() == 2) {
                // With two candidates on both sides, hasCandidatesWithin means the sets are equal;
                // for example, firstCell {3,6} and a shared cell {3,6} remove entry from
                // secondCell.
                if (firstCell.hasCandidatesWithin(intersectionCell)) {
                    secondCell.removeCandidate(entry);
                } else if (secondCell.hasCandidatesWithin(intersectionCell)) {
                    firstCell.removeCandidate(entry);
                }

            }
        }
    }

    /**
     * Hidden-subset search over the open cells; it needs at least three of them, and setSize, the
     * open-cell count, bounds the recursion depth.
     */
    void eliminateSubsets() {
        int setSize = this.cellList.size();
        if (setSize >= 3) {
            Vector possibleValuesCopy = new Vector(this.possibleValues.size());
            Vector cellListCopy = new Vector(this.cellList.size());

            this.copyVector(this.possibleValues, possibleValuesCopy);
            this.copyVector(this.cellList, cellListCopy);
            this.findSubsetCombination(setSize, 0, possibleValuesCopy, cellListCopy, new Vector());
        }

    }

    /**
     * depth is the number of values already chosen. cellPool shrinks to the cells lacking every
     * chosen value. A match at depth ≥ 1 needs the pool to hold setSize − (depth+1) cells, so the
     * chosen values occupy exactly depth+1 cells. Example: 5 open cells, values {3,7}, and 3 cells
     * lacking both, so 2 cells hold them.
     */
    private boolean findSubsetCombination(int setSize, int depth, Vector possibleValues, Vector cellPool, Vector currentSubset) {
        boolean foundCombination = false;

        if (depth != setSize) {
            for (int candidateIndex = 0; candidateIndex < possibleValues.size() && this.board.canContinue(); ++candidateIndex) {
                Integer candidateEntry = (Integer) possibleValues.elementAt(candidateIndex);
                if (!currentSubset.contains(candidateEntry)) {
                    Vector remainingCells = this.cellsWithoutValue(candidateEntry, cellPool);
                    // When every cell of the pool holds the value, remainingCells is empty, and
                    // this break ends the whole loop at this depth, not just this iteration.
                    if (remainingCells.isEmpty()) {
                        break;
                    }

                    currentSubset.addElement(candidateEntry);
                    // On a match, the cells outside remainingCells are the only ones holding the
                    // chosen values, so removeValuesOutside strips every other value from those
                    // cells.
                    if (depth + 1 > 1 && remainingCells.size() == setSize - depth - 1) {
                        foundCombination = true;
                        CellList subsetValues = new CellList(currentSubset.size());

                        this.copyVectorToSet(currentSubset, subsetValues);
                        this.removeValuesOutside(remainingCells, subsetValues);
                        break;
                    }

                    // The recursion gets the value list minus this index; earlier values stay
                    // available, and the currentSubset check keeps a value from being chosen
                    // twice.
                    Vector remainingValues = new Vector(possibleValues.size());

                    this.copyVector(possibleValues, remainingValues);
                    remainingValues.removeElementAt(candidateIndex);
                    // When the deeper call reports a match, the value stays in currentSubset;
                    // otherwise it is popped, so the next candidate starts from the same subset.
                    if (!this.findSubsetCombination(setSize, depth + 1, remainingValues, remainingCells, currentSubset)) {
                        currentSubset.removeElementAt(currentSubset.size() - 1);
                    }
                }
            }
        }

        return foundCombination;
    }

    /**
     * Iterates a snapshot of cellList and a copy of each cell's candidates, because
     * removeCandidate may solve a cell, and eliminateFromPeers then edits cellList and candidate
     * lists during the loop.
     */
    private void removeValuesOutside(Vector insideGroup, CellList values) {
        Vector snapshot = new Vector(this.cellList.size());

        this.copyVector(this.cellList, snapshot);
        for (int i = 0; i < snapshot.size(); ++i) {
            Cell cell = (Cell) snapshot.elementAt(i);
            if (!insideGroup.contains(cell)) {
                int[] candidates = cell.getCandidateArray();

                for (int index = 0; index < candidates.length && this.board.canContinue(); ++index) {
                    int value = candidates[index];
                    if (!values.contains(value)) {
                        cell.removeCandidate(value);
                    }
                }
            }
        }

    }

    /**
     * Open cells leave cellList only when a peer-elimination method sees them solved, so true
     * means every cell here has been solved.
     */
    public boolean isSolved() {
        return this.cellList.isEmpty();
    }

    private Vector cellsWithoutValue(int value, Vector candidateCells) {
        Vector result = new Vector();

        for (int index = 0; index < candidateCells.size(); ++index) {
            if (!((Cell) candidateCells.elementAt(index)).hasCandidate(value)) {
                result.addElement(candidateCells.elementAt(index));
            }
        }

        return result;
    }

    /**
     * Lists the open cells of this block that still hold value and, as a side effect, solves the
     * cell when it is the only one. Example: if only (2, 5) can still take 7, it is solved to 7
     * and a one-element list is returned.
     */
    private Vector cellsWithCandidate(int value) {
        Vector result = new Vector();

        for (int i = 0; i < 9; ++i) {
            if (!this.cells[i].isSolved() && this.cells[i].hasCandidate(value)) {
                result.addElement(this.cells[i]);
            }
        }

        if (result.size() == 1) {
            ((Cell) result.elementAt(0)).solve(value);
        }

        return result;
    }

    /**
     * exceptCells.contains relies on equals, which Cell does not override, so cells are compared
     * by identity.
     */
    private void removeCandidateFromOthers(Vector exceptCells, int value) {
        for (int i = 0; i < 9 && this.board.canContinue(); ++i) {
            if (!exceptCells.contains(this.cells[i]) && this.cells[i].hasCandidate(value)) {
                this.cells[i].removeCandidate(value);
            }
        }

    }

    /**
     * Removes every listed value from every cell of this block outside exceptCells, one value at a
     * time.
     */
    private void removeCandidatesFromOthers(Vector exceptCells, int[] values) {
        for (int valueIndex = 0; valueIndex < values.length; ++valueIndex) {
            for (int cellIndex = 0; cellIndex < 9 && this.board.canContinue(); ++cellIndex) {
                if (!exceptCells.contains(this.cells[cellIndex]) && this.cells[cellIndex].hasCandidate(values[valueIndex])) {
                    this.cells[cellIndex].removeCandidate(values[valueIndex]);
                }
            }
        }

    }

    /**
     * Matches by identity against this block's nine cells; an empty input returns true.
     */
    private boolean containsAllCells(Vector cells) {
        boolean allPresent = true;
        Enumeration cellElements = cells.elements();

        while (cellElements.hasMoreElements()) {
            Cell cell = (Cell) cellElements.nextElement();
            boolean foundMatch = false;

            for (int index = 0; index < 9; ++index) {
                if (cell == this.cells[index]) {
                    foundMatch = true;
                    break;
                }
            }

            if (!foundMatch) {
                allPresent = false;
                break;
            }
        }

        return allPresent;
    }

    /**
     * Naked subset: a start cell with k candidates plus k−1 other cells whose candidates all lie
     * within that set lock those k values into those k cells. Example: {2,5,8} with {2,5} and
     * {5,8} clears 2, 5 and 8 from every other cell of this block and of any other block holding
     * all three cells.
     */
    void applyNakedSubsets() {
        Vector cellSnapshot = new Vector(this.cellList.size());
        Vector matchingCells = new Vector();

        this.copyVector(this.cellList, cellSnapshot);
        for (int startIndex = 0; startIndex < cellSnapshot.size() && this.board.canContinue(); ++startIndex) {
            Cell startCell = (Cell) cellSnapshot.elementAt(startIndex);
            // A cell with one candidate needs no partners and is used at once; a cell with none
            // gets -1 and is skipped.
            int neededMatches = startCell.candidateCount() - 1;

            matchingCells.removeAllElements();
            matchingCells.addElement(startCell);

            // Scanning stops once fewer cells remain than matches still needed; the first
            // qualifying cells in snapshot order are the ones taken.
            for (int searchIndex = 0; neededMatches > 0 && cellSnapshot.size() - searchIndex >= neededMatches; ++searchIndex) {
                if (searchIndex != startIndex) {
                    Cell otherCell = (Cell) cellSnapshot.elementAt(searchIndex);
                    if (startCell.hasCandidatesWithin(otherCell)) {
                        matchingCells.addElement(otherCell);
                        --neededMatches;
                    }
                }
            }

            if (neededMatches == 0) {
                Enumeration otherBlocks = startCell.getBlocksExcept(this).elements();

                while (otherBlocks.hasMoreElements() && this.board.canContinue()) {
                    Block peerBlock = (Block) otherBlocks.nextElement();
                    if (peerBlock.containsAllCells(matchingCells)) {
                        peerBlock.removeCandidatesFromOthers(matchingCells, startCell.getCandidateArray());
                    }
                }

                if (this.board.canContinue()) {
                    this.removeCandidatesFromOthers(matchingCells, startCell.getCandidateArray());
                }
            }
        }

    }

    /**
     * Same scan as applyNakedSubsets, but partners must have exactly the start cell's candidates;
     * for example, two cells both {4, 9} remove 4 and 9 from the rest of every block they share.
     */
    void applyNakedGroups() {
        Vector cellSnapshot = new Vector(this.cellList.size());
        Vector matchingCells = new Vector();

        this.copyVector(this.cellList, cellSnapshot);
        for (int startIndex = 0; startIndex < cellSnapshot.size() && this.board.canContinue(); ++startIndex) {
            Cell startCell = (Cell) cellSnapshot.elementAt(startIndex);
            int neededMatches = startCell.candidateCount() - 1;

            matchingCells.removeAllElements();
            matchingCells.addElement(startCell);

            for (int searchIndex = 0; neededMatches > 0 && cellSnapshot.size() - searchIndex >= neededMatches; ++searchIndex) {
                if (searchIndex != startIndex) {
                    Cell otherCell = (Cell) cellSnapshot.elementAt(searchIndex);
                    if (startCell.hasSameCandidates(otherCell)) {
                        matchingCells.addElement(otherCell);
                        --neededMatches;
                    }
                }
            }

            if (neededMatches == 0) {
                Enumeration otherBlocks = startCell.getBlocksExcept(this).elements();

                while (otherBlocks.hasMoreElements() && this.board.canContinue()) {
                    Block peerBlock = (Block) otherBlocks.nextElement();
                    if (peerBlock.containsAllCells(matchingCells)) {
                        peerBlock.removeCandidatesFromOthers(matchingCells, startCell.getCandidateArray());
                    }
                }

                if (this.board.canContinue()) {
                    this.removeCandidatesFromOthers(matchingCells, startCell.getCandidateArray());
                }
            }
        }

    }

    /**
     * For each value still needed, if its open cells here all fall inside another block of the
     * first such cell, the value is removed from that block's other cells. Example: if 6 fits only
     * two cells of a box and both lie in row 3, 6 leaves the rest of row 3. A value confined to
     * one cell is solved by cellsWithCandidate instead.
     */
    void applyPointingValues() {
        for (int value = 1; value <= 9 && this.board.canContinue(); ++value) {
            if (this.possibleValues.contains(value)) {
                Vector valueCells = this.cellsWithCandidate(value);
                if (valueCells.size() > 1) {
                    Cell firstCell = (Cell) valueCells.elementAt(0);
                    Enumeration otherBlocks = firstCell.getBlocksExcept(this).elements();

                    while (otherBlocks.hasMoreElements() && this.board.canContinue()) {
                        Block peerBlock = (Block) otherBlocks.nextElement();
                        if (peerBlock.containsAllCells(valueCells)) {
                            peerBlock.removeCandidateFromOthers(valueCells, value);
                        }
                    }
                }
            }
        }

    }

    /**
     * Called only for its side effect: cellsWithCandidate solves each value that fits exactly one
     * open cell.
     */
    void placeForcedValues() {
        for (int value = 1; value <= 9 && this.board.canContinue(); ++value) {
            if (this.possibleValues.contains(value)) {
                this.cellsWithCandidate(value);
            }
        }

    }
}
