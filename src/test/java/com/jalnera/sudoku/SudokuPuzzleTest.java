/*
 * Checks SudokuPuzzle against the puzzle bank file: setValue's conflict and solution checks, read
 * through the exception messages they raise; solve on every bank line; the hint vectors from
 * findSolutions; the four strings a puzzle is rebuilt from; and one naked-subset elimination on an
 * empty board. The helpers turn a bank line into an initial string and find an open cell with one
 * digit that clashes and one that does not. Each test builds fresh puzzles, so no state passes
 * between tests.
 */
package com.jalnera.sudoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * The rules the board jobs rest on: setValue's two checks, solve, hints, and the strings a saved game is made of.
 */
public class SudokuPuzzleTest {

	private static List<String> bank() throws Exception {
		// The path is relative, so the tests must run from the project root, where
		// src/main/res/raw lies.
		return Files.readAllLines(Paths.get("src/main/res/raw/puzzles.txt"));
	}

	private static String init(int line) throws Exception {
		// Each bank line holds space-separated fields. The second is the 81-character grid, and
		// its zeros become dots, the form the SudokuPuzzle constructor is given here.
		return bank().get(line).split(" ")[1].replace('0', '.');
	}

	/**
	 * Turns setValue's outcome into a string: null when the value is accepted, otherwise the
	 * IllegalArgumentException message. The tests read that message as "row,col" of a clashing
	 * peer or as "row,col,helpUsed".
	 */
	private static String message(SudokuPuzzle p, int r, int c, int v, boolean validate, boolean protectSolved) {
		try {
			p.setValue(r, c, v, validate, protectSolved);
			return null;
		} catch (IllegalArgumentException e) {
			return e.getMessage();
		}
	}

	/** The first cell with no given and no solved value, and a digit that a peer shows and one that none does. */
	private static int[] openCell(SudokuPuzzle p) {
		// Cells are scanned in row-major order, with i / 9 as the row and i % 9 as the column.
		for (int i = 0; i < 81; i++) {
			Cell cell = p.getCell(i / 9, i % 9);
			if (cell.getSolvedValue() == 0) {
				int shown = 0, free = 0;
				for (int d = 1; d <= 9; d++) {
					boolean seen = false;
					for (int j = 0; j < 81; j++) {
						int r = j / 9, c = j % 9;
						// A peer shares the row, the column or the 3x3 box. i / 27 is the box row
						// of cell i because (i / 9) / 3 = i / 27; for example, i = 40 is row 4,
						// box row 1, box column 1.
						if ((r == i / 9 || c == i % 9 || (r / 3 == i / 27 && c / 3 == i % 9 / 3)) && p.getCell(r, c).getUserValue() == d)
							seen = true;
					}
					// Digits are tried from 1 to 9, so shown ends as the largest digit a peer
					// holds and free as the largest digit no peer holds. Either stays 0 if no
					// digit fits.
					if (seen) shown = d; else free = d;
				}
				// Returns {row, col, shown, free}.
				return new int[] { i / 9, i % 9, shown, free };
			}
		}
		// Reached only when every cell has a solved value.
		throw new AssertionError();
	}

	@Test
	public void validateRefusesAPeerConflictAndProtectSolvedAnEntryOffTheSolution() throws Exception {
		SudokuPuzzle p = new SudokuPuzzle(init(15));
		int[] c = openCell(p);
		String peer = message(p, c[0], c[1], c[2], true, false);
		// With validate on, the refusal names the peer holding the digit as "row,col", and the
		// next line checks that this cell really holds it.
		assertEquals(2, peer.split(",").length);
		assertEquals(c[2], p.getCell(Integer.parseInt(peer.split(",")[0]), Integer.parseInt(peer.split(",")[1])).getUserValue());
		// A refused value leaves the cell empty.
		assertEquals(0, p.getCell(c[0], c[1]).getUserValue());
		assertEquals(null, message(p, c[0], c[1], c[2], false, false));

		// with no solution known, protectSolved refuses only conflicts
		SudokuPuzzle q = new SudokuPuzzle(init(15));
		// q is unsolved, so this "helpUsed" refusal comes from the shown digit clashing with a
		// peer, not from a comparison with a solution.
		assertEquals(c[0] + "," + c[1] + ",helpUsed", message(q, c[0], c[1], c[2], false, true));
		assertEquals(null, message(q, c[0], c[1], c[3], true, true));

		// once solved, it compares with the solution; 0 always clears
		SudokuPuzzle s = new SudokuPuzzle(init(15));
		assertTrue(s.solve());
		int right = s.getCell(c[0], c[1]).getSolvedValue();
		// Picks another digit cyclically: 9 maps to 1, and any other d maps to d + 1.
		int wrong = right % 9 + 1;
		assertEquals(c[0] + "," + c[1] + ",helpUsed", message(s, c[0], c[1], wrong, false, true));
		// Without protectSolved, the wrong digit is accepted.
		assertEquals(null, message(s, c[0], c[1], wrong, false, false));
		assertEquals(null, message(s, c[0], c[1], 0, true, true));
		assertEquals(null, message(s, c[0], c[1], right, true, true));
	}

	@Test
	public void solveFindsAValidGridKeepingTheGivensAtEveryLevel() throws Exception {
		// Runs over every line of the bank, so any bank puzzle that solve cannot finish fails this
		// test.
		for (String line : bank()) {
			String init = line.split(" ")[1].replace('0', '.');
			SudokuPuzzle p = new SudokuPuzzle(init);
			assertTrue(line, p.solve());
			String all = p.getAllValuesString();
			for (int i = 0; i < 81; i++)
				assertTrue(init.charAt(i) == '.' || init.charAt(i) == all.charAt(i));
			for (int u = 0; u < 9; u++) {
				Set<Character> row = new HashSet<>(), col = new HashSet<>(), box = new HashSet<>();
				for (int k = 0; k < 9; k++) {
					row.add(all.charAt(u * 9 + k));
					col.add(all.charAt(k * 9 + u));
					box.add(all.charAt((u / 3 * 3 + k / 3) * 9 + u % 3 * 3 + k % 3));
				}
				// A total of 27 means row, column and box u each hold nine distinct characters.
				// Box u starts at row u / 3 * 3 and column u % 3 * 3.
				assertEquals(line, 27, row.size() + col.size() + box.size());
				assertTrue(!row.contains('.') && !row.contains('0'));
			}
		}
	}

	@Test
	public void aHintEndsWithACellAndItsSolvedValue() throws Exception {
		SudokuPuzzle solved = new SudokuPuzzle(init(15));
		solved.solve();
		SudokuPuzzle p = new SudokuPuzzle(init(15));
		// findSolutions returns the hint cells and getSolutionStrings the matching texts, and the
		// test relies on both having the same length.
		Vector cells = p.findSolutions();
		Vector strings = p.getSolutionStrings();
		assertTrue(cells.size() > 0);
		assertEquals(cells.size(), strings.size());
		Cell last = (Cell) cells.lastElement();
		// The last string of the hint is the digit that solve puts in the hint's last cell.
		assertEquals(String.valueOf(solved.getCell(last.getRow(), last.getCol()).getSolvedValue()), strings.lastElement());

		// on a board solved through, the hint is one cell still empty
		p.solve();
		Vector one = p.findSolutions();
		assertEquals(1, one.size());
		assertEquals(0, ((Cell) one.get(0)).getUserValue());
	}

	@Test
	public void theSavedStringsRebuildThePuzzle() throws Exception {
		SudokuPuzzle p = new SudokuPuzzle(init(15));
		p.refreshCandidates();
		int[] c = openCell(p);
		p.setValue(c[0], c[1], c[3], false, false);
		// assignCell is given the hint's last cell and its solved value. Since q is built only
		// from the four strings, the flag on that cell must travel through them.
		Cell hinted = (Cell) p.findSolutions().lastElement();
		p.assignCell(hinted, hinted.getSolvedValue());
		SudokuPuzzle q = new SudokuPuzzle(p.getInitialString(), p.getValueString(), p.getCandidateString(), p.getSolvedString());
		assertEquals(p.getInitialString(), q.getInitialString());
		assertEquals(p.getValueString(), q.getValueString());
		assertEquals(p.getCandidateString(), q.getCandidateString());
		assertEquals(p.getSolvedString(), q.getSolvedString());
		assertTrue(q.getCell(hinted.getRow(), hinted.getCol()).isFlagged());
	}

	@Test
	public void aNakedSubsetWithItsPartnersLastInTheRowClearsTheRest() {
		// The test treats "" as a board with no givens, where every cell starts with all nine
		// candidates.
		SudokuPuzzle p = new SudokuPuzzle("");
		// Row 0 cells 0, 7 and 8 are cut down to {2,5,8}, {2,5} and {5,8}. Their union is three
		// digits, a naked triple with two of its cells at the end of the row.
		int[][] keep = { { 2, 5, 8 }, { 2, 5 }, { 5, 8 } };
		int[] cols = { 0, 7, 8 };
		for (int k = 0; k < 3; k++)
			for (int d = 1; d <= 9; d++)
				if (java.util.Arrays.binarySearch(keep[k], d) < 0)
					p.getCell(0, cols[k]).removeCandidateQuietly(d);
		// getBlocksExcept(null) yields the blocks holding cell (0,0); the one that also covers
		// (0,8) is row 0.
		for (Block b : p.getCell(0, 0).getBlocksExcept(null))
			if (b.covers(0, 8))
				b.applyNakedSubsets();
		for (int c = 1; c < 7; c++)
			assertFalse(p.getCell(0, c).hasCandidate(2) || p.getCell(0, c).hasCandidate(5) || p.getCell(0, c).hasCandidate(8));
		// The triple's own cells keep their digits.
		assertTrue(p.getCell(0, 7).hasCandidate(2) && p.getCell(0, 8).hasCandidate(8));
	}
}
