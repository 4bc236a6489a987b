/*
 * Shows a hall-of-fame table built from intent extras and returns a result code: 4 when the extras
 * cannot be read, 2 on OK, and 3 with a set of records to submit. onCreate reads the extras, lets
 * buildTable fill and prune a prefilled row template, then sets the layout and wires the buttons.
 * buildTable returns a ScoresResult that tells the submit button whether it may be enabled and
 * which records it should send. In top mode the table lists each level's best entry plus recent
 * results, otherwise the ranked entries of one level.
 */
package com.jalnera.sudoku.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.valterix.crash.CrashReporter;
import com.jalnera.sudoku.model.HallOfFameEntry;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

public final class Scores extends AppCompatActivity
{

	/**
	 * Shared by all instances; formats entry dates in the short style of the default locale.
	 */
	private static final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);

	/** Called when the activity is first created. */
	@Override
	@SuppressWarnings("unchecked")
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		RelativeLayout scoresLayout =
		(RelativeLayout) View.inflate(this.getApplicationContext(), R.layout.scores_layout, null);
		// Relies on the layout's structure: the root's third child is a ScrollView whose first
		// child is the score table.
		TableLayout scoresTable = (TableLayout) ((ScrollView) scoresLayout.getChildAt(2)).getChildAt(0);

		boolean top;
		HashMap<String, Object[]> hallOfFame;
		String level;
		int insertionPoint;
		boolean uploadInProgress;
		// Any failure while reading or casting the extras ends the activity with result 4 before a
		// table is built.
		try
		{
			top = this.getIntent().getBooleanExtra("com.jalnera.sudoku.isTopScores", false);
			hallOfFame = (HashMap<String, Object[]>) this.getIntent().getSerializableExtra("com.jalnera.sudoku.hof");
			level = this.getIntent().getStringExtra("com.jalnera.sudoku.puzzleLevel");
			insertionPoint = this.getIntent().getIntExtra("com.jalnera.sudoku.insertionPoint", -1);
			uploadInProgress = this.getIntent().getBooleanExtra("com.jalnera.sudoku.uploadInProgress", false);
		}
		catch (final Throwable e)
		{
			CrashReporter.logException(e);
			this.setResult(4);
			finish();
			return;
		}

		// The table is filled while the inflated tree is still detached; setContentView must come
		// next so that findViewById below can find the buttons.
		final ScoresResult scores = buildTable(scoresTable, top, hallOfFame, level, insertionPoint, uploadInProgress);

		this.setContentView(scoresLayout);

		// OK
		final Button commandOk = (Button) Scores.this.findViewById(R.id.scores_ok);
		commandOk.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				Scores.this.setResult(2);
				Scores.this.finish();
			}
		});

		// Submit
		final Button commandSubmit = (Button) Scores.this.findViewById(R.id.scores_submit);
		// Submission is offered only when no upload is running and buildTable marked at least one
		// shown entry as submittable.
		commandSubmit.setEnabled(!uploadInProgress && scores.canSubmit());
		if (commandSubmit.isEnabled())
		{
			commandSubmit.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
					// A set, so an entry reached through both the top and the latest lists is sent
					// once.
					final HashSet<HallOfFameEntry> records = new HashSet<HallOfFameEntry>(12);

					// In level mode with a highlighted new entry only that entry is sent;
					// otherwise every top and latest entry that used no help and is not flagged is
					// collected.
					if (!top && scores.getSelectedRecord() != null)
					{
						records.add(scores.getSelectedRecord());
					}
					else
					{
						// topRecords is null in level mode.
						if (scores.getTopRecords() != null)
						{
							for (final HallOfFameEntry record : scores.getTopRecords())
							{
								if (record != null && !record.isHelpUsed() && !record.isFlagged())
								{
									records.add(record);
								}
							}
						}

						for (final HallOfFameEntry record : scores.getLatestRecords())
						{
							if (record != null && !record.isHelpUsed() && !record.isFlagged())
							{
								records.add(record);
							}
						}
					}

					final Intent result = new Intent();
					result.putExtra("com.jalnera.sudoku.submit.data", records);

					// Result 3 carries the collected records under the submit key.
					Scores.this.setResult(3, result);
					Scores.this.finish();
				}
			});
		}
	}

	/**
	 * Fills the prefilled rows in order and deletes the unused ones, so each removal shifts later
	 * rows down to the same index. The template has five rows before the latest section (four for
	 * top scores and one spare), eleven rows from the section's start, then an ellipsis row, an
	 * extra-entry row and two rows for the helper note.
	 */
	@SuppressWarnings({ "unchecked" })
	private ScoresResult buildTable(final TableLayout scoresTable, final boolean top,
	                                final HashMap<String, Object[]> hallOfFame, final String level,
	                                final int insertionPoint, final boolean uploadInProgress)
	{
		final StringBuilder builder = new StringBuilder(64);

		/*
		 * Load the data
		 */

		final LinkedList<HallOfFameEntry> latest = new LinkedList<HallOfFameEntry>();

		final int maxLatest;
		final HallOfFameEntry[] temp;
		final LinkedList<HallOfFameEntry> topscores;

		// Top mode sorts a copy of each level's entries and keeps the first as that level's best;
		// each of the four level keys must map to a non-empty array.
		if (top)
		{
			topscores = new LinkedList<HallOfFameEntry>();

			// Add top 4 scores (using 10 - 4 = 6 rows for latest in total)
			final String[] levels = {"easy", "medium", "hard", "very"};

			for (int i = 0; i < levels.length; i++)
			{
				final Object[] results = hallOfFame.get(levels[i]);
				final HallOfFameEntry[] bestentries = new HallOfFameEntry[results.length];
				System.arraycopy(results, 0, bestentries, 0, results.length);
				Arrays.sort(bestentries, HallOfFameEntry.COMPARATOR);

				topscores.add(bestentries[0]);
			}

			// Add the latest results
			final Object[] results = hallOfFame.get("last");

			temp = new HallOfFameEntry[results.length];
			System.arraycopy(results, 0, temp, 0, results.length);
			maxLatest = 10 - topscores.size(); // 6 in total

		}
		else
		{
			topscores = null;

			// An unknown level yields eleven null slots, so no entries are listed.
			final Object[] results = hallOfFame.get(level);
			final Object[] array =
			results == null ? new HallOfFameEntry[11] : results;

			temp = new HallOfFameEntry[array.length];
			System.arraycopy(array, 0, temp, 0, array.length);
			Arrays.sort(temp, HallOfFameEntry.COMPARATOR);
			maxLatest = 10; // 10 in total
		}

		// Copies leading entries until the first null slot or until maxLatest entries have been
		// taken.
		for (int i = 0; temp[i] != null && i < maxLatest; i++)
		{
			latest.add(temp[i]);
		}

		/*
		 * Prepare the table
		 */

		final String title;
		if (top)
		{
			title = this.getString(R.string.top_times);
		}
		else
		{
			title = this.getString(R.string.well_done);
		}
		this.setTitle(title);

		// Single-element array used as a mutable flag for whether any shown entry may be
		// submitted.
		final boolean[] submittable = {false};
		boolean helperUsed = false;
		int row = 0;

		final int color = Color.rgb(105, 105, 105);
		// Rows alternate backgrounds, the first row of each section getting the gray; the flag is
		// reset before the latest section.
		boolean zebra = true; // Start with a darker gray

		if (top)
		{
			for (final HallOfFameEntry entry : topscores)
			{
				if (entry != null)
				{
					final TableRow tablerow = (TableRow) scoresTable.getChildAt(row);
					final TextView timeCol = (TextView) tablerow.getChildAt(0);
					timeCol.setTextColor(Color.WHITE);
					if (entry.isHelpUsed())
					{
						helperUsed = true;
						// An asterisk marks entries solved with help; the note explaining it is
						// kept only when such an entry appears.
						timeCol.setText(builder.delete(0, builder.length()).append(HallOfFameEntry.getShortLabel(this, entry.getLevel())).append("*"));
					}
					else if (!entry.isFlagged())
					{
						submittable[0] = true;
						if (top && !uploadInProgress)
						{
							// In top mode, while no upload is running, a plus marks an unflagged
							// best entry that the submit button would send.
							timeCol.setText(builder.delete(0, builder.length()).append(HallOfFameEntry.getShortLabel(this, entry.getLevel())).append("+"));
						}
						else
						{
							timeCol.setText(HallOfFameEntry.getShortLabel(this, entry.getLevel()));
						}
					}
					else
					{
						timeCol.setText(HallOfFameEntry.getShortLabel(this, entry.getLevel()));
					}

					final TextView dateCol = (TextView) tablerow.getChildAt(1);
					dateCol.setTextColor(Color.WHITE);
					dateCol.setText(dateFormat.format(entry.getDate()));

					final TextView durationCol = (TextView) tablerow.getChildAt(2);
					durationCol.setTextColor(Color.WHITE);
					durationCol.setText(builder.delete(0, builder.length()).append(MobileSudoku.formatDuration(entry.getTime())).append(" "));

					if (zebra)
					{
						tablerow.setBackgroundColor(color);
					}

					row++;
					zebra = !zebra;
				}
			}
		}
		else
		{
			// Level mode drops this row and the loop below removes four more, so the latest
			// entries start at index 0.
			scoresTable.removeViewAt(0);
		}

		// Removes unfilled top-score rows; each removal shifts the next row into index row.
		for (int i = row; i < 4; i++)
		{
			scoresTable.removeViewAt(row);
		}

		if (top)
		{
			// Skips the spare row after the top scores; latestStart then points at the row that
			// becomes the heading.
			row++;
		}

		// First row of the latest results section
		final int latestStart = row;

		HallOfFameEntry selectedEntry = null;
		zebra = true;

		for (final HallOfFameEntry entry : latest)
		{
			TableRow tablerow = (TableRow) scoresTable.getChildAt(row);

			// In top mode the first latest row becomes a heading: its second and third cells are
			// removed (both at index 1, because the first removal shifts the next cell down), and
			// the first cell spans all three columns.
			if (row == latestStart && top)
			{
				((TextView) tablerow.getChildAt(0)).setText(" " + this.getString(R.string.latest_results));
				((TextView) tablerow.getChildAt(0)).setTextSize(18);
				((TextView) tablerow.getChildAt(0)).setTextColor(Color.WHITE);
				tablerow.removeViewAt(1);
				tablerow.removeViewAt(1);

				final TableRow.LayoutParams params = new TableRow.LayoutParams();
				params.span = 3;
				((TextView) tablerow.getChildAt(0)).setLayoutParams(params);

				row++;

			}

			if (entry == null)
			{
				break;
			}

			// Fetched again because row may have moved past the heading.
			tablerow = (TableRow) scoresTable.getChildAt(row);

			// insertionPoint is a table row index, so in level mode it equals rank minus one; the
			// matching row is highlighted, focused and returned as the selected entry.
			if (insertionPoint == row)
			{
				tablerow.setBackgroundColor(Color.BLUE);
				tablerow.setFocusableInTouchMode(true);
				tablerow.requestFocus();
				selectedEntry = entry;
			}
			else if (zebra)
			{
				tablerow.setBackgroundColor(color);
			}

			// Only level mode shows ranks; ranks 1 to 9 get two leading spaces to line up with 10,
			// so row 0 gives "  1. " and row 9 gives "10. ".
			final String number = top ? "" : (row > 8 ? "" + (row + 1) : "  " + (row + 1)) + ". ";

			final TextView timeCol = (TextView) tablerow.getChildAt(0);
			timeCol.setTextColor(Color.WHITE);
			if (entry.isHelpUsed())
			{
				helperUsed = true;
				timeCol.setText(builder.delete(0, builder.length()).append(number + HallOfFameEntry.getShortLabel(this, entry.getLevel())).append("*"));
			}
			else if (!entry.isFlagged())
			{
				// Groups as (not the inserted row and (level mode or a best entry)) or uploading;
				// such rows get no plus. For example, in level mode with insertionPoint 2 and no
				// upload only row 2 is marked, and in top mode latest entries that are not among
				// the best ones are marked.
				if (insertionPoint != row && (!top || topscores.contains(entry)) || uploadInProgress)
				{
					submittable[0] = true;
					timeCol.setText(builder.delete(0, builder.length()).append(number).append(HallOfFameEntry.getShortLabel(this, entry.getLevel())));
				}
				else
				{
					submittable[0] = true;
					timeCol.setText(builder.delete(0, builder.length()).append(number).append(HallOfFameEntry.getShortLabel(this, entry.getLevel())).append("+"));
				}
			}
			else
			{
				timeCol.setText(builder.delete(0, builder.length()).append(number).append(HallOfFameEntry.getShortLabel(this, entry.getLevel())));
			}

			final TextView dateCol = (TextView) tablerow.getChildAt(1);
			dateCol.setTextColor(Color.WHITE);
			dateCol.setText(dateFormat.format(entry.getDate()));

			final TextView durationCol = (TextView) tablerow.getChildAt(2);
			durationCol.setTextColor(Color.WHITE);
			durationCol.setText(builder.delete(0, builder.length()).append(MobileSudoku.formatDuration(entry.getTime())).append(" "));

			zebra = !zebra;
			row++;
		}

		// Deletes the unused rows of the eleven-row latest section; in level mode with 3 entries,
		// row is 3 and rows are removed for i = 3 to 10, eight in all.
		for (int i = row - latestStart; i <= 10; i++)
		{
			scoresTable.removeViewAt(row);
		}

		// An insertion point of 10 means the new entry ranks eleventh, outside the ten listed: one
		// row shows an ellipsis and the next shows temp[10], highlighted.
		if (insertionPoint == 10)
		{
			((TextView) ((TableRow) scoresTable.getChildAt(row)).getChildAt(0)).setText(".....");

			row++;
			final TableRow tablerow = (TableRow) scoresTable.getChildAt(row);
			tablerow.setBackgroundColor(Color.BLUE);
			selectedEntry = temp[10];

			final TextView timeCol = (TextView) tablerow.getChildAt(0);
			timeCol.setTextColor(Color.WHITE);
			if (selectedEntry.isHelpUsed())
			{
				helperUsed = true;
				timeCol.setText(builder.delete(0, builder.length())
				                       .append(HallOfFameEntry.getShortLabel(this, selectedEntry.getLevel()))
				                       .append("*"));
			}
			else
			{
				submittable[0] = true;
				if (!uploadInProgress)
				{
					timeCol.setText(builder.delete(0, builder.length())
					                       .append(HallOfFameEntry.getShortLabel(this, selectedEntry.getLevel()))
					                       .append("+"));
				}
				else
				{
					timeCol.setText(HallOfFameEntry.getShortLabel(this, selectedEntry.getLevel()));
				}
			}

			final TextView dateCol = (TextView) tablerow.getChildAt(1);
			dateCol.setTextColor(Color.WHITE);
			dateCol.setText(dateFormat.format(selectedEntry.getDate()));

			final TextView durationCol = (TextView) tablerow.getChildAt(2);
			durationCol.setTextColor(Color.WHITE);
			durationCol.setText(builder.delete(0, builder.length()).append(MobileSudoku.formatDuration(selectedEntry.getTime())).append(" "));

			tablerow.setFocusableInTouchMode(true);
			tablerow.requestFocus();
			row++;
		}
		else
		{
			// Without an eleventh entry both the ellipsis row and the extra-entry row are removed.
			scoresTable.removeViewAt(row);
			scoresTable.removeViewAt(row);
		}

		// In level mode submission is withdrawn when the newly placed entry, either temp[10] or
		// latest at insertionPoint, used help.
		if (submittable[0] && !top)
		{
			if (insertionPoint == 10 &&
			    temp[10].isHelpUsed() ||
			    insertionPoint != 10 &&
			    latest.get(insertionPoint).isHelpUsed())
			{
				submittable[0] = false;
			}
		}

		if (helperUsed)
		{
			// The note goes in the second of the two trailing rows; if no helped entry was shown,
			// both rows are removed.
			final TextView col = (TextView) scoresTable.getChildAt(row + 1);
			col.setTextColor(Color.WHITE);
			col.setText(this.getString(R.string.puzzles_solved_using_helper));
		}
		else
		{
			scoresTable.removeViewAt(row);
			scoresTable.removeViewAt(row);
		}

		// topscores is null in level mode.
		return new ScoresResult(submittable[0], topscores, latest, selectedEntry);
	}

	/**
	 * Carries buildTable's outcome to the submit click handler; its fields are set only in the
	 * constructor.
	 */
	private static class ScoresResult
	{
		private boolean submittable;
		private List<HallOfFameEntry> topRecords;
		private List<HallOfFameEntry> latestRecords;
		private HallOfFameEntry selectedRecord;

		public HallOfFameEntry getSelectedRecord()
		{
			return this.selectedRecord;
		}

		public ScoresResult(final boolean submittable, final List<HallOfFameEntry> topRecords, final List<HallOfFameEntry> latestRecords, final HallOfFameEntry selectedRecord)
		{
			this.submittable = submittable;
			this.topRecords = topRecords;
			this.latestRecords = latestRecords;
			this.selectedRecord = selectedRecord;
		}

		public boolean canSubmit()
		{
			return this.submittable;
		}

		public List<HallOfFameEntry> getTopRecords()
		{
			return this.topRecords;
		}

		public List<HallOfFameEntry> getLatestRecords()
		{
			return this.latestRecords;
		}
	}
}
