/*
 * Keeps a per-application local SQLite store of server messages and exposes them grouped by type.
 * Constructing a MessageManager does the setup in order: it reads and writes preferences, names
 * the database after the application id, pulls new messages from the server, prunes old ones,
 * loads the groups and records the highest message id. All state lives in static fields, so the
 * later static calls work on whatever the latest construction set up and need one to have run
 * first. Errors go to CrashReporter instead of being thrown.
 */
package com.valterix.message.core;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valterix.crash.CrashReporter;
import com.valterix.message.data.Message;
import com.valterix.message.data.Parser;
import com.valterix.message.data.TabElement;
import com.valterix.message.htmlclient.ServerRequestCallback;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class MessageManager
{

	/**
	 * One preferences object and one editor are reused for every write in this class; values reach
	 * storage only on commit.
	 */
	static SharedPreferences prefs;
	static SharedPreferences.Editor prefsEditor;
	/**
	 * Set true only when the server reply has the received type, and reset to false by each
	 * construction and by a failed one.
	 */
	public static boolean serverResponseOk;
	/**
	 * Refreshed from the table after each fetch, prune and delete; the constructor skips pruning
	 * while it is true.
	 */
	public static boolean databaseEmpty = true;
	public static ServerRequestCallback messageClient;

	private static String userName;
	private static int applicationId;

	// Last saved message from the local database
	private static long lastSavedMessageId;

	// Array list from the local database members
	private static ArrayList<TabElement> messageGroups;

	private static Context context;
	private static MessageDatabase database;
	private static String databaseName;

	// This is the highest ID found in the local message database
	private static long maxServerMessageId;

	/**
	 * Constructor of MessageManager
	 */
	public MessageManager(Context context, int applicationId, String userName, long lastSavedMessageId, int runCount)
	{
		serverResponseOk = false;
		try
		{
			MessageManager.context = context;
			prefs = PreferenceManager.getDefaultSharedPreferences(context);
			prefsEditor = prefs.edit();

			// read the stored user name and last message id
			MessageManager.applicationId = applicationId;
			// A given name (the player's nick) replaces the stored one, which stays when none is
			// given. The last message id stored wins; the argument is only a default for the first run.
			MessageManager.userName = (userName == null || userName.length() == 0) ? prefs.getString("userName", "") : userName;
			MessageManager.lastSavedMessageId = prefs.getLong("lastMessID", lastSavedMessageId);
			// Set before MessageDatabase is built below because DatabaseHelper reads it;
			// application id 42 gives the file 42.db.
			databaseName = MessageManager.applicationId + ".db";

			// Store the current settings in the preferences
			prefsEditor.putInt("applicationID_new", MessageManager.applicationId);
			prefsEditor.putString("userName", MessageManager.userName);
			prefsEditor.commit();

			database = new MessageDatabase(MessageManager.context);

			// fetch from the web server the messages
			fetchFromServer(runCount);

			// Pruning only runs when the fetch left rows in the table.
			if(!databaseEmpty)
			{
				deleteExpired();
			}

			// Loading after pruning keeps deleted messages out of both the groups and the highest
			// id.
			loadFromDatabase();
			logDebug("LIST TAB after Read -" + messageGroups);

			logDebug("Last Saved Mess=" + lastSavedMessageId);
			logDebug("max Number From Server=" + maxServerMessageId);

			// With 10 stored and a highest local id of 14, 14 is written; a local id that is not
			// higher leaves the stored value alone.
			if(MessageManager.lastSavedMessageId < MessageManager.maxServerMessageId)
			{
				// if the highest stored message id is greater than the last saved one, update it to the new value
				prefsEditor.putLong("lastMessID", MessageManager.maxServerMessageId);
				prefsEditor.commit();

				logDebug("NEW max Number=" + MessageManager.maxServerMessageId);
			}

			prefsEditor.commit();
		}
		catch(Throwable t)
		{
			// Any failure is logged and leaves the manager reporting no server response and an empty database.
			CrashReporter.logException(t);
			serverResponseOk = false;
			databaseEmpty = true;
		}
	}

	/**
	 * Has an empty body, so the debug text built throughout this class is dropped.
	 */
	static void logDebug(String debugString)
	{

	}

	/**
	 * Reloads from the table on every call and returns the freshly built list.
	 */
	public static ArrayList<TabElement> getMessageGroups()
	{
		loadFromDatabase();
		return messageGroups;
	}

	void fetchFromServer(int runCount)
	{
		// The database stays open through the request and the parse so the inserts and the
		// emptiness check can use it; it is closed at the end.
		database.open();
		messageClient = new ServerRequestCallback();
		messageClient.checkNewMessage(context, runCount);

		// status 3 marks a successful request
		if(messageClient.getType() == ServerRequestCallback.TYPE_MESSAGE_RECEIVED)
		{
			try
			{
				// Set before parsing, so it stays true even when the reply cannot be parsed.
				serverResponseOk = true;

				// The reply text is turned back into UTF-8 bytes because Parser reads from a
				// stream.
				InputStream stream = new ByteArrayInputStream(messageClient.getServerCallback().getBytes("UTF-8"));
				Parser parser = new Parser(stream);
				ArrayList<TabElement> messageGroups = parser.getTabs();

				if(messageGroups != null && messageGroups.size() != 0)
				{
					//save to the prefs that this message is not yet seen
					for(TabElement mgs : messageGroups)
					{
						for(Message m : mgs.getMessage())
						{
							// A message whose id is already stored fails the primary key and is
							// skipped inside insertMessage, but its type's flag below is still
							// set.
							database.insertMessage(m);
							// The flag key is the type plus "_newMess", so type poll gives
							// "poll_newMess".
							String prefMess = m.getType().concat("_newMess");
							prefsEditor.putBoolean(prefMess, true);
						}
					}

					prefsEditor.commit();
				}
			}
			catch(Throwable t)
			{
				StringBuilder message = new StringBuilder();
				message.append("");
				// The failure report carries the user name, the application id and the raw reply
				// text.
				message.append("[UserName=").append(userName).append("]\n[ApplicationID=").append(applicationId).append("]\n[XML RECEIVED=").append(messageClient.getServerCallback()).append("]\n");
				logDebug(message.toString());

				databaseEmpty = database.isEmpty();
				CrashReporter.logException(new RuntimeException(message.toString(), t));
			}
		}

		databaseEmpty = database.isEmpty();
		database.close();
	}

	/**
	 * Query the database for all the saved messages and load them in the ArrayList member
	 */
	public static void loadFromDatabase()
	{
		Cursor c = null;
		long maxId = 0;

		try
		{
			// The list is replaced rather than cleared, so a list handed out by an earlier call
			// keeps its contents.
			messageGroups = new ArrayList<TabElement>();

			database.open();
			c = database.queryAll();

			// For an empty or unreadable table the groups stay empty and the highest id becomes 0;
			// the finally block still closes the database.
			if((c == null) || (c.getCount() == 0))
			{
				// The database is empty
				maxServerMessageId = 0;
				return;
			}

			ArrayList<Message> messagesTemp = new ArrayList<Message>();
			ArrayList<String> messagesTypes = new ArrayList<String>();
			// The outer loop runs exactly once and only wraps the row walk.
			do
			{
				c.moveToFirst();

				do
				{
					// Get the parameters of the current message
					long messID = c.getLong(c.getColumnIndex("messid"));
					String type = c.getString(c.getColumnIndex("type"));
					String date = c.getString(c.getColumnIndex("date"));
					long expired = c.getLong(c.getColumnIndex("expired"));
					String sender = c.getString(c.getColumnIndex("sender"));
					String body = c.getString(c.getColumnIndex("body"));
					String html = c.getString(c.getColumnIndex("html"));
					String multichoice = c.getString(c.getColumnIndex("multichoice"));
					String dropDown = c.getString(c.getColumnIndex("dropdown"));

					// Add the current message to the messages
					messagesTemp.add(new Message(messID, type, date, expired, sender, body, html, multichoice, dropDown));

					// Types are kept in the order they first appear, which becomes the order of
					// the groups.
					if(!messagesTypes.contains(type))
					{
						messagesTypes.add(type);
					}

					if(messID > maxId)
					{
						maxId = messID;
					}
				}
				while(c.moveToNext());
			}
			while(false);

			// close cursor
			c.close();
			c = null;

			// Create The MessageGroup array
			for(String messageType : messagesTypes)
			{
				// Each type's messages are gathered by a pass over all rows: rows poll 5, news 7,
				// poll 9 give groups poll [5, 9] and news [7], with a highest id of 9.
				ArrayList<Message> messagesGroupTemp = new ArrayList<Message>();
				for(Message m : messagesTemp)
				{
					if(m.getType().equals(messageType))
					{
						messagesGroupTemp.add(m);
					}
				}
				messageGroups.add(new TabElement(messageType, messagesGroupTemp));
			}
		}
		catch(Throwable t)
		{
			StringBuilder message = new StringBuilder();
			StackTraceElement[] trace = t.getStackTrace();
			for(int i = 0; i < trace.length; i++)
			{
				message.append(trace[i].toString()).append("\n");
			}
			message.append("[UserName=").append(userName).append("]\n[ApplicationID=").append(applicationId).append("]\n\n\n");
			logDebug(message.toString());

			CrashReporter.logException(new RuntimeException(message.toString(), t));
			// On failure the groups are emptied, and the highest id is reset to 0 below.
			if(messageGroups != null)
			{
				messageGroups.clear();
			}
			maxId = 0;
		}
		finally
		{
			if(c != null && !c.isClosed())
			{
				try
				{
					c.close();
				}
				catch(Throwable t)
				{
					// Do nothing
				}
			}
			try
			{
				database.close();
			}
			catch(Throwable t)
			{
				// Do nothing
			}
		}

		// Reached after success or a caught failure, but not by the early return for an empty
		// table, which sets the id itself.
		maxServerMessageId = maxId;
	}

	void deleteExpired()
	{
		Cursor c = null;

		// Expiry values are compared with this millisecond clock; an expiry of 0 means the message
		// never expires.
		long currentTime = System.currentTimeMillis();
		ArrayList<Long> IdsToDelete = new ArrayList<Long>();

		try
		{
			database.open();
			c = database.queryAll();

			long tempPollMessID = 0;
			// Hold the last feedback and poll ids seen so far; 0 means none yet.
			long tempFbID = 0;

			if(c != null && c.moveToFirst())
			{
				do
				{
					long expiredDate = c.getLong(c.getColumnIndex("expired"));
					if((expiredDate != 0) && (expiredDate < currentTime))
					{
						long id = c.getLong(c.getColumnIndex("messid"));
						IdsToDelete.add(id);
					}

					// only the last feedback and the last poll message are kept
					String type = c.getString(c.getColumnIndex("type"));
					// A later row of the same type queues the earlier one, so the last one in
					// query order survives: polls 3, 8, 12 queue 3 and 8. The type match ignores
					// case.
					if(type.equalsIgnoreCase("feedback"))
					{
						if(tempFbID != 0)
						{
							IdsToDelete.add(tempFbID);
						}
						tempFbID = c.getLong(c.getColumnIndex("messid"));
					}

					if(type.equalsIgnoreCase("poll"))
					{
						if(tempPollMessID != 0)
						{
							IdsToDelete.add(tempPollMessID);
						}
						tempPollMessID = c.getLong(c.getColumnIndex("messid"));
					}
				}
				while(c.moveToNext());

				c.close();
			}

			logDebug("Delete Expired Message-" + IdsToDelete.toString());

			// A message can be queued twice, as expired and as superseded; the second delete
			// simply matches nothing.
			for(Long eachid : IdsToDelete)
			{
				database.deleteById(eachid);
			}
		}
		catch(Throwable t)
		{
			CrashReporter.logException(t);
		}
		finally
		{
			if(c != null && !c.isClosed())
			{
				try
				{
					c.close();
				}
				catch(Throwable t)
				{}
			}
			// Recomputed before closing, since isEmpty needs the open handle.
			databaseEmpty = database.isEmpty();
			try
			{
				database.close();
			}
			catch(Throwable t)
			{}
		}
	}

	/**
	 * Needs the database set up by a construction; like deleteMessagesOfType, it refreshes
	 * databaseEmpty before closing.
	 */
	public static void deleteMessage(long messageId)
	{
		database.open();
		database.deleteById(messageId);
		databaseEmpty = database.isEmpty();
		database.close();
	}

	public static void deleteMessagesOfType(String messageType)
	{
		database.open();
		database.deleteByType(messageType);
		databaseEmpty = database.isEmpty();
		database.close();
	}

	/**************************************************************************
	 * MessageDatabase : Inner Class
	 ***************************************************************************/

	static class MessageDatabase
	{
		private DatabaseHelper dbHelper;
		/**
		 * Static and set by the constructor; onCreate only runs later from open(), by which time
		 * it holds the statement.
		 */
		private static String createTableSql;
		private SQLiteDatabase db;
		private final Context ctx;

		private static class DatabaseHelper extends SQLiteOpenHelper
		{
			DatabaseHelper(Context context)
			{
				// Version 1 under the file name derived from the application id.
				super(context, databaseName, null, 1);
			}

			@Override
			public void onCreate(SQLiteDatabase db)
			{
				db.execSQL(createTableSql);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
			{
				Log.w("DBAdapter", "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
				// Drops the table, and every stored message with it, before recreating it.
				db.execSQL("DROP TABLE IF EXISTS messages");
				onCreate(db);
			}
		}

		// ---creates the database helper---
		public MessageDatabase (Context ctx)
		{
			this.ctx = ctx;
			dbHelper = new DatabaseHelper(this.ctx);

			// Only messid has a declared type and it is the primary key, so inserting the same id
			// a second time fails.
			createTableSql = "create table messages (messid long primary key, type, date, expired, sender, body, html, multichoice, dropdown);";
		}

		// ---opens the database---
		public MessageDatabase open()
		{
			// Creates the table through onCreate the first time the file is opened.
			db = dbHelper.getWritableDatabase();
			return this;
		}

		// ---closes the database---
		public void close()
		{
			// Closing the helper closes the handle returned by open(); db keeps pointing to it
			// until the next open().
			dbHelper.close();
		}

		// ---insert a message into the database---
		public long insertMessage(Message message)
		{
			ContentValues initialValues = new ContentValues();
			initialValues.put("messid", message.getId());
			initialValues.put("type", message.getType());
			initialValues.put("date", message.getDate());
			initialValues.put("expired", message.getExpired());
			initialValues.put("sender", message.getSender());
			initialValues.put("body", message.getBody());
			initialValues.put("html", message.getHtmlCode());
			initialValues.put("multichoice", message.getMultiChoice());
			initialValues.put("dropdown", message.getDropDown());

			long returnValue = -1;
			try
			{
				// insertOrThrow fails on a repeated id; that exception is swallowed and -1
				// returned.
				returnValue = db.insertOrThrow("messages", null, initialValues);
			}
			catch(SQLException sqle)
			{}
			return returnValue;
		}

		// ---deletes a particular message---
		public boolean deleteById(long messID)
		{
			// True only if at least one row with that id was removed.
			return db.delete("messages", "messid=" + messID, null) > 0;
		}

		public boolean deleteByType(String messageType)
		{
			// The type is passed as a bound argument; true when at least one row was removed.
			return db.delete("messages", "type = ?", new String[] { messageType }) > 0;
		}

		// ---retrieves all the messages---
		private Cursor queryAll()
		{
			// Null when open() has not been called or the handle was closed; callers treat null as
			// an empty table.
			if(db == null || !db.isOpen())
			{
				return null;
			}
			return db.query("messages", null, null, null, null, null, null);
		}

		/**
		 * Counts all rows through a fresh cursor; a failed query, such as one on a closed handle,
		 * reports empty.
		 */
		public boolean isEmpty()
		{
			Cursor testcursor = null;
			boolean returnedValue;

			try
			{
				testcursor = db.query("messages", null, null, null, null, null, null);
				if(testcursor == null || testcursor.getCount() == 0)
				{
					returnedValue = true;
				}
				else
				{
					returnedValue = false;
				}
			}
			catch(Exception e)
			{
				returnedValue = true;
			}
			finally
			{
				if(testcursor != null && !testcursor.isClosed())
				{
					try
					{
						testcursor.close();
					}
					catch(Throwable t)
					{}
				}
			}
			return returnedValue;
		}
	}
}
