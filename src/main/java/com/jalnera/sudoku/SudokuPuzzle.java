/*
 * Holds a 9×9 Sudoku grid of Cell objects and 27 Block regions, tracks the player's entries and
 * digit counts, and solves the puzzle by deduction with a guessing fallback. Puzzles are read from
 * and written to 81-character row-major strings in which '.' marks an empty cell. The four
 * constructors chain, each adding one layer on top of the last: givens, then player values, then
 * pencil marks, then solver-filled cells. solve runs region passes over the shared cells and
 * watches unfilledCount and candidateCount, which markSolved and onCandidateRemoved lower, to tell
 * when a round changed nothing. findSolutions wraps solve to collect a trail of cells ending in
 * one newly solved cell.
 */
package com.jalnera.sudoku;

import com.valterix.crash.CrashReporter;
import com.jalnera.sudoku.model.CellList;
import com.jalnera.sudoku.ui.MobileSudoku;

import java.util.Vector;

public final class SudokuPuzzle {
   /**
    * Regions 0–8, 9–17 and 18–26 are built in the single-string constructor, and every one shares
    * the cells array and this puzzle.
    */
   private Block[] regions = new Block[27];
   /**
    * Indexed [row][column], so string position n maps to cells[n / 9][n % 9].
    */
   private Cell[][] cells;
   /**
    * unfilledCount starts at 81 and candidateCount at 729 (81 × 9). markSolved lowers both, and
    * onCandidateRemoved lowers candidateCount.
    */
   private int unfilledCount;
   private int candidateCount;
   private CellList wrongCells;
   private CellList filledCells;
   /**
    * Set only by markSolved while solutions is non-null, and cleared at the start of each solve.
    */
   private boolean solutionFound;
   private Vector solutions;
   private Vector solutionStrings;
   private CellList solvedCells;
   private Vector assignedCells;
   /**
    * Indexed directly by cell value, so its length of 10 covers the values 0 to 9.
    */
   private final int[] digitCounts;

   /**
    * Recomputes marks for each cell except one that is flagged, locked and has no user value all
    * at once. A cell lacking any one of those three is recomputed.
    */
   public void refreshCandidates() {
      for(int x = 0; x < 9; ++x) {
         for(int y = 0; y < 9; ++y) {
            Cell c = this.cells[x][y];
            if(!c.isFlagged() || !c.isLocked() || c.getUserValue() != 0) {
               c.computeMarks();
            }
         }
      }

   }

   /**
    * Mode 2 keeps the lists and digit counts. Every other mode rebuilds filledCells, assignedCells
    * and digitCounts from the locked cells only, and leaves wrongCells empty.
    */
   public void setMode(int mode) {
      boolean rebuild = mode != 2;
      if(rebuild) {
         this.wrongCells.clear();
         this.filledCells.clear();
         this.assignedCells.clear();

         for(int x = 0; x < this.digitCounts.length; ++x) {
            this.digitCounts[x] = 0;
         }
      }

      for(int x = 0; x < 9; ++x) {
         for(int y = 0; y < 9; ++y) {
            // resetState runs for every cell in every mode. Only the list rebuild depends on the
            // mode.
            this.cells[x][y].resetState(mode);
            if(rebuild) {
               if(this.cells[x][y].isLocked()) {
                  this.filledCells.add(this.cells[x][y]);
                  this.assignedCells.addElement(this.cells[x][y]);
                  // Locked cells are the givens, so their solved value is the digit counted.
                  this.digitCounts[this.cells[x][y].getSolvedValue()]++;
               }
            }
         }
      }

   }

   /**
    * Goes row by row. A cell with marks writes its marked digits followed by '|', and a cell
    * without marks writes '.'. For example, marks 1 and 5 give "15|". loadCandidates reads this
    * format back.
    */
   public String getCandidateString() {
      String ret = "";

      for(int y = 0; y < 9; ++y) {
         for(int x = 0; x < 9; ++x) {
            if(this.cells[y][x].hasMarks()) {
               CellList tmp = this.cells[y][x].getMarks();
               int s = tmp.size();

               for(int i = 0; i < s; ++i) {
                  ret = ret + tmp.elementAt(i);
               }

               ret = ret + "|";
            } else {
               ret = ret + ".";
            }
         }
      }

      return ret;
   }

   /**
    * Digits toggle marks on the current cell, and only '.' or '|' advance to the next cell. For
    * example, "15|." toggles 1 and 5 on cell 0 and then passes over cell 1. x wraps at 9 to move
    * to the next row. Because toggleMark flips a mark, a digit repeated within one cell cancels
    * out.
    */
   private void loadCandidates(String marks) {
      int x = 0;
      int y = 0;
      int len = marks == null?0:marks.length();

      for(int i = 0; i < len; ++i) {
         char c = marks.charAt(i);
         if(c != 46 && c != 124) {
            this.cells[y][x].toggleMark(Character.digit(c, 10));
         } else {
            ++x;
            x %= 9;
            if(x == 0) {
               ++y;
            }
         }
      }

   }

   public SudokuPuzzle(String init, String values, String marks) {
      this(init, values);
      this.loadCandidates(marks);
   }

   /**
    * Stores the value as both the solved value and the user value, leaves the cell unlocked and
    * flagged, and adds it to filledCells and assignedCells. The count moves from the old user
    * value to the new one. The flag is what lets getSolvedString write the cell back later.
    */
   public void assignCell(Cell cell, int value) {
      int oldVal = cell.getUserValue();
      cell.solve(value);
      cell.setLocked(false);
      cell.setUserValue(value, false, false);
      this.wrongCells.remove(cell);
      this.filledCells.add(cell);
      this.assignedCells.addElement(cell);
      cell.setFlagged(true);
      this.digitCounts[oldVal]--;
      this.digitCounts[value]++;
   }

   /**
    * Only flagged cells write their solved value, and every other cell writes '.'. loadSolution
    * reads this format back.
    */
   public String getSolvedString() {
      String ret = "";

      for(int y = 0; y < 9; ++y) {
         for(int x = 0; x < 9; ++x) {
            if(this.cells[y][x].isFlagged()) {
               ret = ret + this.cells[y][x].getSolvedValue();
            } else {
               ret = ret + ".";
            }
         }
      }

      return ret;
   }

   /**
    * Unlike loadCandidates, every character moves one cell forward, so positions line up with
    * getSolvedString.
    */
   private void loadSolution(String solved) {
      int y = 0;
      int x = 0;
      int len = solved == null?0:solved.length();

      for(int i = 0; i < len; ++i) {
         char c = solved.charAt(i);
         if(c != 46) {
            this.assignCell(this.cells[y][x], Character.digit(c, 10));
         }

         ++x;
         x %= 9;
         if(x == 0) {
            ++y;
         }
      }

   }

   public SudokuPuzzle(String init, String values, String marks, String solved) {
      this(init, values, marks);
      this.loadSolution(solved);
   }

   /**
    * The whole values string is checked for length and characters before any value is applied.
    */
   public SudokuPuzzle(String init, String values) {
      this(init);
      int len = values.length();
      if(len > 81) {
         throw new IllegalArgumentException("Puzzle may not contain more than 81 elements [" + values.length() + "].");
      } else {
         for(int x = 0; x < len; ++x) {
            char x1 = values.charAt(x);
            if(x1 != 46 && !Character.isDigit(x1)) {
               throw new IllegalArgumentException("Invalid puzzle character: " + x1);
            }
         }

         for(int x = 0; x < 9; ++x) {
            for(int y = 0; y < 9; ++y) {
               int n = x * 9 + y;
               if(n < len) {
                  char ch = values.charAt(n);
                  if(ch != 46) {
                     // Here x is the row. Passing false for both flags restores saved entries
                     // without the checks setUserValue would otherwise apply.
                     this.setValue(x, y, Character.digit(ch, 10), false, false);
                  }
               }
            }
         }

      }
   }

   // Picks the unsolved cell with the fewest candidates and tries each candidate in a fresh puzzle.
   private final boolean solveByGuessing() {
      StringBuilder guess = new StringBuilder();
      int x = 0;
      int y = 0;
      int min = 9;

      int i;
      // Once min falls to 2 or less, the scan stops, so the first such cell wins. If every
      // unsolved cell had 9 candidates, the target stays at row 0, column 0.
      for(i = 0; min > 2 && i < 9; ++i) {
         for(int n = 0; min > 2 && n < 9; ++n) {
            if(!this.cells[i][n].isSolved()) {
               int t = this.cells[i][n].getCandidateArray().length;
               if(t < min) {
                  min = t;
                  x = n;
                  y = i;
               }
            }
         }
      }

      boolean solved = false;
      i = 0;

      SudokuPuzzle tester;
      // Each attempt builds an 81-character puzzle holding only the solved values and the i-th
      // candidate of the target cell. The new puzzle therefore derives every other candidate from
      // scratch. With min 0, no attempt runs.
      for(tester = null; !solved && i < min; ++i) {
         for(int tmp = 0; tmp < 9; ++tmp) {
            for(int n = 0; n < 9; ++n) {
               if(this.cells[tmp][n].isSolved()) {
                  guess.append(this.cells[tmp][n].getSolvedValue());
               } else if(tmp == y && n == x) {
                  guess.append(this.cells[tmp][n].getCandidateArray()[i]);
               } else {
                  guess.append('.');
               }
            }
         }

         try {
            // A guess that breaks the rules may throw while the puzzle is built or solved. The
            // exception is dropped and the next candidate is tried.
            tester = new SudokuPuzzle(guess.toString());
            solved = tester.solve();
         } catch (Exception ignored) {
            // an invalid guess; the next candidate is tried
         }

         guess.delete(0, guess.length());
      }

      boolean result;
      // Fails once every candidate was tried without success. With min 0 the loop never ran, so i
      // == min == 0 gives false.
      if(!solved && i == min) {
         result = false;
      } else {
         // On success the whole grid, the guessed cell included, takes its solved values from the
         // tester.
         this.cells[y][x].solve(tester.cells[y][x].getSolvedValue());

         for(int tmp = 0; tmp < 9; ++tmp) {
            for(i = 0; i < 9; ++i) {
               this.cells[tmp][i].solve(tester.cells[tmp][i].getSolvedValue());
            }
         }

         result = true;
      }

      return result;
   }

   public Vector getSolutionStrings() {
      return this.solutionStrings;
   }

   /**
    * Draws each row as five text lines of cells 10 characters wide. The cell's own text goes on
    * the fourth line through padToWidth, and a bottom border closes the grid.
    */
   @Override
   public String toString() {
      String ret = "";

      for(int x = 0; x < 9; ++x) {
         int y;
         for(y = 0; y < 9; ++y) {
            ret = ret + "__________";
         }

         ret = ret + "\n";

         for(y = 0; y < 9; ++y) {
            ret = ret + "|         ";
         }

         ret = ret + "|\n";

         for(y = 0; y < 9; ++y) {
            ret = ret + "|         ";
         }

         ret = ret + "|\n";

         for(y = 0; y < 9; ++y) {
            ret = ret + "|" + this.cells[x][y].padToWidth("        ");
         }

         ret = ret + "|\n";

         for(y = 0; y < 9; ++y) {
            ret = ret + "|         ";
         }

         ret = ret + "|\n";
      }

      for(int i = 0; i < 9; ++i) {
         ret = ret + "__________";
      }

      return ret;
   }

   /**
    * The solutions vector is non-null only during this call, so markSolved and onCandidateRemoved
    * record cells only here. The first solved cell sets solutionFound, which ends the passes. An
    * empty vector is returned if solving failed or no cell is left empty.
    */
   public Vector findSolutions() {
      boolean success = true;
      this.solutions = new Vector();
      this.solutionStrings = new Vector();
      Cell solvedCell = null;
      // The search goes on past solved cells that the player has already filled.
      while(success && this.unfilledCount != 0 && (solvedCell == null || solvedCell.getUserValue() != 0)) {
         this.solve();
         success = this.solutionFound;
         solvedCell = success?(Cell)this.solutions.lastElement():null;
      }

      // With no unfilled cells left, one more cell is added: the first solved cell not among the
      // assigned ones that has no user value, or else the first cell with no user value.
      if(success && (solvedCell == null || solvedCell.getUserValue() != 0)) {
         solvedCell = null;
         if(this.solvedCells.size() > this.assignedCells.size()) {
            for(int i = 0; i < this.assignedCells.size(); ++i) {
               // This permanently removes the assigned cells from solvedCells.
               this.solvedCells.removeElement(this.assignedCells.elementAt(i));
            }

            for(int i = 0; solvedCell == null && i < this.solvedCells.size(); ++i) {
               if(((Cell)this.solvedCells.elementAt(i)).getUserValue() == 0) {
                  solvedCell = (Cell)this.solvedCells.elementAt(i);
               }
            }
         }

         if(solvedCell == null) {
            boolean found = false;

            for(int i = 0; !found && i < 9; ++i) {
               Thread.yield();

               for(int j = 0; !found && j < 9; ++j) {
                  if(this.cells[i][j].getUserValue() == 0) {
                     solvedCell = this.cells[i][j];
                     found = true;
                     break;
                  }
               }
            }
         }

         if(solvedCell != null) {
            this.solutions.addElement(solvedCell);
            this.solutionStrings.addElement(solvedCell.toString());
         }
      }

      Vector result = this.solutions;
      this.solutions = null;
      // The trail is returned only if the search succeeded and ended at some cell.
      return !success || solvedCell == null?new Vector():result;
   }

   /**
    * Returns true only when all 81 cells are filled and every unlocked cell's user value equals
    * its solved value. Locked givens are not compared.
    */
   public boolean isSolvedCorrectly() {
      boolean ret = false;
      if(this.filledCells.size() == 81) {
         for(int y = 0; y < 9; ++y) {
            for(int x = 0; x < 9; ++x) {
               Cell cell = this.cells[y][x];
               if(!cell.isLocked()) {
                  int i = cell.getUserValue();
                  int s = cell.getSolvedValue();
                  // A solved value outside 1..9 means no solution is stored for this cell, so
                  // solve is rerun and the state is logged if that fails or still leaves the cell
                  // without a value. The check below then returns false, because any entry differs
                  // from an invalid solved value.
                  if(s == 0 || s < 1 || s > 9) {
                     if(!this.solve()) {
                        CrashReporter.logException(new RuntimeException(describeState(this)));
                     } else {
                        s = cell.getSolvedValue();
                        if(s == 0 || s < 1 || s > 9) {
                           CrashReporter.logException(new RuntimeException(describeState(this)));
                        }
                     }
                  }

                  if(i == 0 || i != s) {
                     return ret;
                  }
               }
            }
         }

         ret = true;
      }

      return ret;
   }

   /**
    * Builds a message from the givens, the current entries and all solved values. When an active
    * game with a history exists, its history and position are appended too.
    */
   static String describeState(SudokuPuzzle puzzle) {
      StringBuilder msgBuilder = new StringBuilder("puzzle init: ").append(puzzle.getInitialString()).append(", puzzle now: ").append(puzzle.getValueString()).append(", puzzle init all: ").append(puzzle.getAllValuesString());
      if(MobileSudoku.activeInstance != null && MobileSudoku.activeInstance.history != null) {
         msgBuilder.append(", history: ").append(MobileSudoku.activeInstance.history.toString()).append(", history index: ").append(MobileSudoku.activeInstance.historyIndex);
      }

      return msgBuilder.toString();
   }

   // Runs the deduction passes until nothing changes, then falls back to guessing.
   public synchronized boolean solve() {
      this.solutionFound = false;
      int prevCandidateCount = 0;
      int prevUnfilledCount = 0;
      boolean stuck = false;

      // Both previous counts start at 0, so the first round runs whenever a count is non-zero.
      // After that, a round in which neither count changed ends the loop.
      while(!stuck && (prevUnfilledCount != this.unfilledCount || prevCandidateCount != this.candidateCount) && !this.solutionFound) {
         Thread.yield();
         prevUnfilledCount = this.unfilledCount;
         prevCandidateCount = this.candidateCount;
         // stuck stays true only if every region is already solved. In that case the later passes
         // and guessing are skipped.
         stuck = true;

         int tmp;
         // Each pass visits only unsolved regions and stops as soon as solutionFound is set. The
         // six passes run in this fixed order every round.
         for(tmp = 0; tmp < this.regions.length && !this.solutionFound; ++tmp) {
            if(!this.regions[tmp].isSolved()) {
               this.regions[tmp].placeForcedValues();
               stuck = false;
            }
         }

         for(tmp = 0; !stuck && tmp < this.regions.length && !this.solutionFound; ++tmp) {
            if(!this.regions[tmp].isSolved()) {
               this.regions[tmp].applyNakedGroups();
               stuck = false;
            }
         }

         for(tmp = 0; !stuck && tmp < this.regions.length && !this.solutionFound; ++tmp) {
            if(!this.regions[tmp].isSolved()) {
               this.regions[tmp].applyNakedSubsets();
               stuck = false;
            }
         }

         for(tmp = 0; !stuck && tmp < this.regions.length && !this.solutionFound; ++tmp) {
            if(!this.regions[tmp].isSolved()) {
               this.regions[tmp].applyPointingValues();
               stuck = false;
            }
         }

         for(tmp = 0; !stuck && tmp < this.regions.length && !this.solutionFound; ++tmp) {
            if(!this.regions[tmp].isSolved()) {
               this.regions[tmp].eliminateSubsets();
               stuck = false;
            }
         }

         for(tmp = 0; !stuck && tmp < this.regions.length && !this.solutionFound; ++tmp) {
            if(!this.regions[tmp].isSolved()) {
               this.regions[tmp].applyHiddenSingles();
               stuck = false;
            }
         }
      }

      boolean result;
      // Guessing is the fallback when deduction stalls with cells still unfilled. Ending because
      // every region is solved or because a solution was recorded counts as success.
      if(!stuck && !this.solutionFound && this.unfilledCount != 0) {
         result = this.solveByGuessing();
      } else {
         result = true;
      }

      return result;
   }

   public String getValueString() {
      String ret = "";

      for(int y = 0; y < 9; ++y) {
         for(int x = 0; x < 9; ++x) {
            int val = this.cells[y][x].getUserValue();
            ret = ret + (val == 0?".":String.valueOf(val));
         }
      }

      return ret;
   }

   /**
    * Writes only the givens, and '.' everywhere else.
    */
   public String getInitialString() {
      String ret = "";

      for(int y = 0; y < 9; ++y) {
         for(int x = 0; x < 9; ++x) {
            Cell cell = this.cells[y][x];
            int val = cell.getSolvedValue();
            ret = ret + (cell.isLocked()?String.valueOf(val):".");
         }
      }

      return ret;
   }

   /**
    * Writes every known solved value, whether it came from a given, from deduction or from
    * guessing.
    */
   public String getAllValuesString() {
      String ret = "";

      for(int y = 0; y < 9; ++y) {
         for(int x = 0; x < 9; ++x) {
            int val = this.cells[y][x].getSolvedValue();
            ret = ret + (val == 0?".":String.valueOf(val));
         }
      }

      return ret;
   }

   /**
    * Lists unlocked cells whose non-zero entry differs from the solved value at the same position
    * in the other puzzle. Empty cells and givens are left out.
    */
   public Vector findMismatches(SudokuPuzzle solved) {
      Vector ret = new Vector();

      for(int y = 0; y < 9; ++y) {
         for(int x = 0; x < 9; ++x) {
            Cell cell = this.cells[y][x];
            int val = cell.getUserValue();
            if(!cell.isLocked() && val != 0) {
               Cell c = solved.getCell(y, x);
               if(val != c.getSolvedValue()) {
                  ret.add(cell);
               }
            }
         }
      }

      return ret;
   }

   public Cell getCell(int row, int col) {
      return this.cells[row][col];
   }

   public CellList getSolvedCells() {
      return this.solvedCells;
   }

   /**
    * Returns false only during findSolutions, after the first solved cell has been recorded.
    */
   boolean canContinue() {
      return this.solutions == null || !this.solutionFound;
   }

   /**
    * Counts a newly solved cell and adds it to solvedCells. During findSolutions, the first such
    * cell is also appended to the trail and sets solutionFound, and false is returned. Every other
    * call returns true.
    */
   boolean markSolved(Cell c) {
      boolean keepGoing = true;
      --this.unfilledCount;
      --this.candidateCount;
      this.solvedCells.add(c);
      if(this.solutions != null && !this.solutionFound) {
         this.solutions.addElement(c);
         this.solutionStrings.addElement(c.toString());
         this.solutionFound = true;
         keepGoing = false;
      }

      return keepGoing;
   }

   /**
    * During findSolutions, and until a cell is solved, each call appends its cell to the trail, so
    * a cell can appear more than once.
    */
   void onCandidateRemoved(Cell c) {
      --this.candidateCount;
      if(this.solutions != null && !this.solutionFound) {
         this.solutions.addElement(c);
         this.solutionStrings.addElement(c.toString());
      }

   }

   public SudokuPuzzle(String init) {
      this.wrongCells = new CellList();
      this.filledCells = new CellList();
      this.solutionFound = false;
      this.solvedCells = new CellList();
      this.assignedCells = new Vector();
      this.digitCounts = new int[10];

      int len;
      for(len = 0; len < this.digitCounts.length; ++len) {
         this.digitCounts[len] = 0;
      }

      this.cells = new Cell[9][9];
      this.unfilledCount = 81;
      // Every cell starts with all 9 digits as candidates, giving 729.
      this.candidateCount = this.unfilledCount * 9;
      len = init.length();
      if(len > 81) {
         throw new IllegalArgumentException("Puzzle may not contain more than 81 elements [" + len + "].");
      } else {
         int i;
         int n;
         int x;
         int y;
         char c;
         for(i = 0; i < len; ++i) {
            c = init.charAt(i);
            if(c != 46 && !Character.isDigit(c)) {
               throw new IllegalArgumentException("Invalid puzzle character: " + c);
            }
         }

         // 9 columns, 9 rows and 9 boxes
         for(i = 0; i < 3; ++i) {
            for(n = 0; n < 3; ++n) {
               x = i * 3 + n;
               y = x + 9;
               int d = y + 9;
               // For example, x = 5 fills regions 5, 14 and 23. Its box spans 5 / 3 * 3 = 3 to 5
               // and 5 % 3 * 3 = 6 to 8.
               this.regions[x] = new Block(0, 8, x, x, this.cells, this);
               this.regions[y] = new Block(x, x, 0, 8, this.cells, this);
               this.regions[d] = new Block(x / 3 * 3, x / 3 * 3 + 2, x % 3 * 3, x % 3 * 3 + 2, this.cells, this);
            }
         }

         for(i = 0; i < 9; ++i) {
            for(n = 0; n < 9; ++n) {
               x = i * 9 + n;
               if(x < len) {
                  c = init.charAt(x);
                  // Each given is solved, locked, copied to the user value, counted and added to
                  // both lists.
                  if(c != 46) {
                     y = Character.digit(c, 10);
                     this.digitCounts[y]++;
                     this.cells[i][n].solve(y);
                     this.cells[i][n].setLocked(true);
                     this.cells[i][n].setUserValue(this.cells[i][n].getSolvedValue(), false, false);
                     this.filledCells.add(this.cells[i][n]);
                     this.assignedCells.addElement(this.cells[i][n]);
                  }
               }
            }
         }

         int regionCount = this.regions.length;

         for(int r = 0; r < regionCount; ++r) {
            // Candidates are derived only after all givens are placed.
            this.regions[r].updateCandidates();
         }

      }
   }

   public int getDigitCount(int val) {
      return this.digitCounts[val];
   }

   /**
    * Sets the value n at row y, column x.
    */
   public void setValue(int y, int x, int n, boolean validate, boolean protectSolved) {
      IllegalArgumentException ex = null;

      try {
         int oldVal = this.cells[y][x].getUserValue();
         this.cells[y][x].setUserValue(n, validate, protectSolved);
         // Counts change only for unlocked cells, so givens keep their share of digitCounts.
         if(!this.cells[y][x].isLocked()) {
            this.digitCounts[oldVal]--;
            this.digitCounts[n]++;
         }
      } catch (IllegalArgumentException caught) {
         // The exception is held back so the lists below are updated even when setUserValue
         // rejects the value. It is then rethrown at the end.
         ex = caught;
      }

      // wrongCells collects cells whose non-zero entry disagrees with the solved value. Clearing
      // the cell or entering the matching value removes it.
      if(this.cells[y][x].getSolvedValue() != n && n != 0) {
         this.wrongCells.add(this.cells[y][x]);
      } else {
         this.wrongCells.removeElement(this.cells[y][x]);
      }

      // Entering 0 clears the cell, so it leaves filledCells. Any other value adds it.
      if(n == 0) {
         this.filledCells.removeElement(this.cells[y][x]);
      } else {
         this.filledCells.add(this.cells[y][x]);
      }

      if(ex != null) {
         throw ex;
      }
   }
}
