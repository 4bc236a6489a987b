/*
 * Models one grid square with two layers of state: solver state (the candidate list and
 * solvedValue), driven by Block passes, and player state (userValue, pencil marks, locked and
 * flagged), driven through the public methods. A cell learns the blocks covering it through
 * addBlock, and those blocks serve both for conflict checks against peers and for propagation.
 * Candidate removal goes through removeCandidate, which notifies the board and solves the cell
 * when one candidate remains; solve then calls back into each block to strip the value from peers,
 * so one removal can cascade across the grid. removeCandidate and notifyBlocksSolved do nothing
 * once board.canContinue() is false.
 */
package com.jalnera.sudoku;

import com.jalnera.sudoku.model.CellList;

import java.util.ArrayList;
import java.util.Enumeration;

public final class Cell {
    /**
     * Starts as 1 to 9 and is only shrunk by solver passes.
     */
    private CellList<Integer> candidates = new CellList<>(9);
    /**
     * Blocks covering this cell, filled by the Block constructor through addBlock.
     */
    private CellList<Block> blocks = new CellList<>(3);
    /**
     * Player pencil marks; the list stays null until the first mark is set, so readers must check
     * for null.
     */
    private CellList<Integer> marks;
    /**
     * The solver's answer, 0 while open; userValue below is the player's entry, 0 when empty.
     */
    private int solvedValue;
    private int userValue;
    private boolean locked = false;
    private boolean flagged = false;
    private SudokuPuzzle board;
    private int row;
    private int col;

    Cell(int row, int col, SudokuPuzzle board) {
        this.board = board;
        this.row = row;
        this.col = col;

        for (int entry = 1; entry <= 9; ++entry) {
            this.candidates.add(entry);
        }

    }

    public boolean hasMark(int mark) {
        return marks != null && marks.contains(mark);
    }

    /**
     * Collects every other unflagged, unlocked cell of each block; a cell sharing two blocks with
     * this one, such as one in the same row and box, is added once per block.
     */
    public ArrayList<Cell> getPeers() {
        ArrayList<Cell> result = new ArrayList<>(26);
        for (Block block : blocks) {
            for (Cell cell : block.cells) {
                boolean isPeer = cell != this && !cell.isFlagged() && !cell.isLocked();
                if (isPeer) {
                    result.add(cell);
                }
            }
        }
        return result;
    }

    /**
     * Returns false if the mark is already set or clashes with a peer: flagged or locked peers are
     * compared by solvedValue, others by userValue. The break leaves only the inner loop over one
     * block's cells.
     */
    public boolean addMark(int mark) {
        boolean marked;
        if (marks != null && marks.contains(mark)) {
            marked = false;
        } else {
            boolean conflict = false;
            for (Block block : blocks) {
                for (Cell peer : block.cells) {
                    if (this != peer) {
                        if (peer.isFlagged() || peer.isLocked()) {
                            if (peer.getSolvedValue() == mark) {
                                conflict = true;
                                break;
                            }
                        } else if (peer.getUserValue() == mark) {
                            conflict = true;
                        }
                    }
                }
            }
            if (conflict) {
                return false;
            }
            if (marks == null) {
                marks = new CellList<>(4);
            }
            marks.add(mark);
            marked = true;
        }
        return marked;
    }

    public boolean removeMark(int mark) {
        boolean removed;
        if (marks != null && marks.contains(mark)) {
            // Integer.valueOf selects Vector's remove(Object), so the matching element is removed
            // rather than the one at that index.
            marks.remove(Integer.valueOf(mark));
            removed = true;
        } else {
            removed = false;
        }
        return removed;
    }

    /**
     * Rebuilds marks from scratch: toggleMark(0) clears them, then an empty cell toggles 1 to 9 on
     * and removes each value shown by a cell in its blocks. Example: a row holding user values 3
     * and 8 leaves marks without 3 and 8.
     */
    public void computeMarks() {
        toggleMark(0);
        if (getUserValue() == 0) {
            for (int i = 1; i < 10; ++i) {
                toggleMark(i);
            }
            for (Block block : blocks) {
                for (Cell cell : block.cells) {
                    if (cell.isFlagged() || cell.isLocked()) {
                        marks.remove(Integer.valueOf(cell.getSolvedValue()));
                    } else if (cell.getUserValue() != 0) {
                        marks.remove(Integer.valueOf(cell.getUserValue()));
                    }
                }
            }
        }
    }

    public boolean isFlagged() {
        return flagged;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    /**
     * resetType 2 keeps the value and flag, 3 keeps the marks, and any other number clears both;
     * locked cells always keep their value and flag.
     */
    public void resetState(int resetType) {
        boolean resetValue = resetType == 2;
        if (!resetValue && !isLocked()) {
            setUserValue(0, false, false);
            setFlagged(false);
        }
        boolean resetMarks = resetType == 3;
        if (!resetMarks && marks != null) {
            marks.clear();
        }
    }

    /**
     * Locked cells are left unchanged; mark 0 clears all marks, and any other mark is flipped on
     * or off.
     */
    public void toggleMark(int mark) {
        if (!isLocked()) {
            boolean clearMarks = mark == 0;
            if (clearMarks) {
                if (marks != null) {
                    marks.removeAllElements();
                }
            } else {
                Integer markObj = mark;
                if (marks == null) {
                    marks = new CellList<>(4);
                }
                if (marks.contains(markObj)) {
                    marks.removeElement(markObj);
                } else {
                    marks.add(markObj);
                }
            }
        }
    }

    public boolean hasMarks() {
        return marks != null && !marks.isEmpty();
    }

    public CellList<Integer> getMarks() {
        return marks;
    }

    /**
     * A value of 0 clears the entry without checks. Otherwise validate rejects a value already
     * entered elsewhere in this cell's blocks, using the other cell's "row,col" as the message,
     * unless the value equals the current entry; protectSolved rejects a value that differs from a
     * known solvedValue, or that conflicts when there is none, with "row,col,helpUsed".
     */
    void setUserValue(int value, boolean validate, boolean protectSolved) {
        boolean clear = value == 0;
        if (clear) {
            userValue = value;
        } else {
            boolean needsValidation = validate && userValue != value;
            if (needsValidation) {
                String conflictLocation = findConflict(value);
                if (conflictLocation != null) {
                    throw new IllegalArgumentException(conflictLocation);
                }
            }
            boolean needsProtection = protectSolved && (solvedValue != 0 && solvedValue != value || solvedValue == 0 && findConflict(value) != null);
            if (needsProtection) {
                throw new IllegalArgumentException(getRow() + "," + getCol() + ",helpUsed");
            }
            userValue = value;
        }
    }

    /**
     * Asks each block for a cell whose userValue equals value and skips this cell by row and
     * column, so re-entering a value here is not reported as a conflict.
     */
    private String findConflict(int value) {
        Block[] blockArray = new Block[blocks.size()];
        blocks.copyInto(blockArray);
        for (int i = 0; i < blockArray.length; ++i) {
            Cell conflictingCell = blockArray[i].findCellWithValue(value);
            if (conflictingCell != null && (conflictingCell.row != row || conflictingCell.col != col)) {
                return conflictingCell.getRow() + "," + conflictingCell.getCol();
            }
        }
        return null;
    }

    public int getUserValue() {
        return userValue;
    }

    /**
     * True when any block of this cell covers (row, col).
     */
    public boolean isInRegion(int row, int col) {
        boolean present = false;
        Enumeration<Block> blockElements = blocks.elements();
        while (blockElements.hasMoreElements()) {
            if (blockElements.nextElement().covers(row, col)) {
                present = true;
                break;
            }
        }
        return present;
    }

    void addBlock(Block block) {
        blocks.add(block);
    }

    CellList<Block> getBlocksExcept(Block excludedBlock) {
        CellList<Block> result = new CellList<>();
        Enumeration<Block> blockElements = blocks.elements();
        while (blockElements.hasMoreElements()) {
            Block block = blockElements.nextElement();
            if (block != excludedBlock) {
                result.add(block);
            }
        }
        return result;
    }

    /**
     * True when every candidate of other is also a candidate here, so other's set is a subset of
     * this one; an other with no candidates gives true.
     */
    boolean hasCandidatesWithin(Cell other) {
        boolean subset = true;
        for (int i = 0; i < other.candidates.size(); ++i) {
            if (!candidates.contains(other.candidates.elementAt(i))) {
                subset = false;
                break;
            }
        }
        return subset;
    }

    boolean hasSameCandidates(Cell other) {
        return candidates.size() == other.candidates.size() && hasCandidatesWithin(other);
    }

    boolean isSolved() {
        return getSolvedValue() != 0;
    }

    int candidateCount() {
        return candidates.size();
    }

    /**
     * Removing the solved value throws; an actual removal is reported to the board, and an open
     * cell left with one candidate is solved, which can cascade through its peers.
     */
    void removeCandidate(int value) {
        if (board.canContinue()) {
            if (solvedValue == value) {
                throw new IllegalArgumentException("Can not remove solved value [" + row + ", " + col + ", " + value + "], " + SudokuPuzzle.describeState(board));
            }
            if (candidates.removeElement(value)) {
                board.onCandidateRemoved(this);
            }
            if (solvedValue == 0) {
                if (candidates.size() == 1) {
                    Enumeration<Integer> candidateElements = candidates.elements();
                    solve(candidateElements.nextElement());
                } else {
                    notifyBlocksSolved();
                }
            }
        }
    }

    /**
     * Drops the value without the canContinue check, board callbacks or auto-solving.
     */
    void removeCandidateQuietly(int value) {
        if (solvedValue == value) {
            throw new IllegalArgumentException("Can not remove solved value [" + row + ", " + col + ", " + value + "], " + SudokuPuzzle.describeState(board));
        }
        candidates.removeElement(value);
    }

    CellList<Integer> getCandidates() {
        return candidates;
    }

    /**
     * Returns a copy, so callers can remove candidates while iterating over it.
     */
    int[] getCandidateArray() {
        int[] candidateArray = new int[candidates.size()];
        Integer[] candidateObjects = new Integer[candidates.size()];
        candidates.copyInto(candidateObjects);
        for (int i = 0; i < candidateArray.length; ++i) {
            candidateArray[i] = candidateObjects[i];
        }
        return candidateArray;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isLocked() {
        return locked;
    }

    /**
     * solvedValue is set before the other candidates are removed, so those removals skip the
     * one-candidate auto-solve. board.markSolved then chooses between the cascading
     * notifyBlocksSolved and the quiet notifyBlocksUnsolved; solving again to the same value does
     * nothing.
     */
    void solve(int value) {
        if (solvedValue != value) {
            if (!candidates.contains(value)) {
                throw new IllegalArgumentException("Cell [" + getRow() + ", " + getCol() + "] can not contain value " + value);
            }
            solvedValue = value;
            for (int candidate = 1; candidate <= 9; ++candidate) {
                if (candidate != value) {
                    removeCandidate(candidate);
                }
            }
            if (!board.markSolved(this)) {
                notifyBlocksUnsolved();
            } else {
                notifyBlocksSolved();
            }
        }
    }

    boolean hasCandidate(int candidate) {
        return candidates.contains(candidate);
    }

    public int getSolvedValue() {
        return solvedValue;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    /**
     * Pads until the length reaches place.length() + 1; for example, "5" with a two-character
     * place becomes "5 " and then " 5 ".
     */
    String padToWidth(String place) {
        String content = toString();
        int contentLength = content.length();
        int index = 0;
        // Pads alternately on the right and the left.
        for (; contentLength < place.length() + 1; ++index) {
            if (index % 2 != 0) {
                content = " " + content;
            } else {
                content = content + " ";
            }
            ++contentLength;
        }
        return content;
    }

    /**
     * Shows the solved digit, or the open candidates run together, such as "258".
     */
    @Override
    public String toString() {
        String text = "";
        if (isSolved()) {
            text = String.valueOf(getSolvedValue());
        } else {
            Enumeration candidateElements = candidates.elements();
            while (candidateElements.hasMoreElements()) {
                Object candidate = candidateElements.nextElement();
                text = text + candidate.toString();
            }
        }
        return text;
    }

    /**
     * Cascading path: each block removes this cell's value from its peers through removeCandidate.
     */
    private void notifyBlocksSolved() {
        if (board.canContinue()) {
            Enumeration<Block> blockElements = blocks.elements();
            while (blockElements.hasMoreElements()) {
                Block block = blockElements.nextElement();
                block.eliminateFromPeers(this);
            }
        }
    }

    /**
     * Quiet path through eliminateFromPeersQuietly, with no canContinue check and no cascade.
     */
    private void notifyBlocksUnsolved() {
        Enumeration<Block> blockElements = blocks.elements();
        while (blockElements.hasMoreElements()) {
            Block block = blockElements.nextElement();
            block.eliminateFromPeersQuietly(this);
        }
    }
}
