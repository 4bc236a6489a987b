/*
 * Pulls new messages from the server, stores them in a per-application SQLite database and
 * rebuilds the tab list that callers read. Nearly all state is static and shared. The constructor
 * must run first, because it sets the context, preferences, database name and DBAdapter that
 * readData, getListTabElement and the delete methods rely on. Construction runs in order: download
 * and insert, prune expired and superseded rows, reread everything into tabs, then save the
 * highest stored id. Each database step opens the helper, does its work and closes it again.
 */
package com.valterix.message.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valterix.message.htmlclient.ServerRequestCallback;
import com.valterix.trace.ExceptionHandler;
import com.valterix.trace.IUnhandledExceptionCallback;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;


public class MessageDataSetter implements IUnhandledExceptionCallback{

	private static final String DATABASE_TABLE = "messages";

	/**
	 * Replaced by each readData call with one TabElement per distinct type, in order of first
	 * appearance by ascending id.
	 */
	private static ArrayList<TabElement> listTabElement;
	/**
	 * Set by readData to the highest id currently stored. It is 0 when the table is empty or
	 * reading fails.
	 */
	private static long maxIDfromServer;
	/**
	 * Id kept in preferences. It is compared with maxIDfromServer to decide whether the saved
	 * value moves forward.
	 */
	private static long lastMessIDSaved;
	private static String userName;
	private static int applicationID;

	private static String databaseName;

	private static DBAdapter dbAdapter;

	private static Context myContext;

	static SharedPreferences settings;
	public static final String PREF_HAVE_EVER_READ = "haveEverRead";
	public static final String PREF_LAST_MESS_ID = "lastMessID";
	public static final String PREF_USER_NAME = "userName";
	public static final String PREF_APP_ID = "applicationID_new";
	/**
	 * Suffix added to a message type to form that tab's new-message flag key, e.g. type "poll"
	 * gives "poll_newMess".
	 */
	public static final String PREF_NEW_MESS = "_newMess";
	public static final String PREF_REPLACE_STR = "replString";
	public static final boolean DEBUG = false;
	public static final String LOG = "DATA DEBUG";
	static SharedPreferences.Editor settEditor;

	public static ServerRequestCallback servReqCall;
	
    /**
     * Refreshed after every insert or delete pass while the database is open. It is reset to true
     * if construction fails.
     */
    public static boolean isDBEmpty = true;

	/**
	 * Set to true as soon as the server reports messages, even if parsing them fails afterwards.
	 */
	public static boolean isNewMess = false;
	
	public static final String DEFAULT_TABS = "system,world,poll,feedback";
	
	public MessageDataSetter(Context context, int appID, String usrNm, long lastMess)
	{
		this(context, appID,usrNm,lastMess,-1);
	}
	
	public MessageDataSetter(Context context, int appID, String usrNm, long lastMess, int runCount) {
		isNewMess = false;
		try
		{
			myContext = context;
	        ExceptionHandler.register(myContext, this);
	        
			settings = PreferenceManager.getDefaultSharedPreferences(context);
			settEditor = settings.edit();
			applicationID = appID;
			// Stored preferences take priority. usrNm and lastMess act only as defaults until a
			// value has been saved.
			userName = settings.getString(PREF_USER_NAME, usrNm);
			lastMessIDSaved = settings.getLong(PREF_LAST_MESS_ID, lastMess);
			// Must be set before DBAdapter is built, because DBHelper passes databaseName to its
			// superclass on construction.
			databaseName = applicationID + ".db";
			settEditor.putInt(PREF_APP_ID,applicationID);
			settEditor.putString(PREF_USER_NAME, userName);
			settEditor.commit();
			dbAdapter = new DBAdapter(myContext);
			putDataFromServerToDB(runCount);
			// Pruning is skipped when nothing is stored.
			if(!isDBEmpty){
				checkAndClearDB();
			}
			readData();
			MessageDataSetter.myLog("LIST TAB after Read -" + listTabElement);
			MessageDataSetter.myLog("Last Saved Mess=" + lastMessIDSaved);
			MessageDataSetter.myLog("max Number From Server=" + maxIDfromServer);
			// Moves the saved id only forward. E.g. saved 40 with highest stored 42 writes 42,
			// while saved 42 with highest stored 40 leaves 42.
			if(lastMessIDSaved < maxIDfromServer)
			{
				settEditor.putLong(PREF_LAST_MESS_ID, maxIDfromServer);
				settEditor.commit();
				MessageDataSetter.myLog("NEW max Number=" + maxIDfromServer);
			}
			settEditor.commit();
		}
		catch (Throwable e) 
		{
			// A failure anywhere in setup reports no new messages and an empty database. Static
			// fields assigned before the failure keep their new values.
			isNewMess = false;			
			isDBEmpty = true;
		}
	}


	public static ArrayList<TabElement> getListTabElement() 
	{
		// Rereads the whole table on each call, so the result reflects deletes made since the last
		// read.
		readData();
		return listTabElement;
	}

	void putDataFromServerToDB(int runCount) 
	{
		// The database stays open across the server check and the inserts, and is closed only
		// after isDBEmpty is refreshed.
		dbAdapter.open();
		servReqCall = new ServerRequestCallback();
		servReqCall.checkNewMessage(myContext, runCount);
		// Only a message-received result is parsed. Any other outcome just refreshes isDBEmpty.
		if(servReqCall.getType() == ServerRequestCallback.TYPE_MESSAGE_RECEIVED)
		{
			try {
				isNewMess = true;
				// The reply text is turned into UTF-8 bytes for the DOM parser.
				InputStream is = new ByteArrayInputStream(servReqCall.getServerCallback().getBytes("UTF-8"));
				Parser dpa = new Parser(is);
				ArrayList<TabElement> listTabEl = dpa.getTabs();
				if ((listTabEl != null) && (listTabEl.size() != 0))
				{
					String type;
					for(TabElement el : listTabEl)
					{
						for(Message ms : el.getMessage()){
							// insertRow turns a constraint error into -1, so a message whose id is
							// already stored is skipped, not replaced.
							dbAdapter.insertRow(ms);
							type = ms.getType(); 
							// The flag is set even when the insert was skipped. All flags are
							// committed once, after the loops.
							String prefName = type.concat(PREF_NEW_MESS);
							settEditor.putBoolean(prefName, true);
						}
					}
					settEditor.commit();
				}
			} catch (Throwable e) {
				// The report carries the raw server reply. Rows inserted before the failure stay
				// in the database.
				StringBuilder errMess = new StringBuilder("");
				errMess.append("[UserName=").append(userName)
				.append("]\n[ApplicationID=")
				.append(applicationID)
				.append("]\n[XML RECEIVED=")
				.append(servReqCall.getServerCallback())
				.append("]\n");
				myLog(errMess.toString());
				isDBEmpty = dbAdapter.isEmpty();
				ExceptionHandler.submitInternalErrorReport(new RuntimeException(errMess.toString(), e));
			}
		}
		isDBEmpty = dbAdapter.isEmpty();
		dbAdapter.close();
	}
	
	public static void readData()
	{
		Cursor curs = null;
		long mID = 0;
		// A new list each call, so callers holding the previous list keep their old snapshot.
		listTabElement = new ArrayList<TabElement>();

		try {
			dbAdapter.open();
			curs = dbAdapter.getAllRows();
			if(curs!=null && curs.getCount() != 0)
			{
				ArrayList<Message> allMess = new ArrayList<Message>(); 
				ArrayList<String> tabsName = new ArrayList<String>();
				if (curs.moveToFirst())
				{
					do{
						long id = curs.getLong(curs.getColumnIndex(Message.ID));
		                String type = curs.getString(curs.getColumnIndex(Message.TYPE));
		                String date = curs.getString(curs.getColumnIndex(Message.DATE));
		                long expired = curs.getLong(curs.getColumnIndex(Message.EXPIRED));
		                String sender = curs.getString(curs.getColumnIndex(Message.SENDER));
		                String body = curs.getString(curs.getColumnIndex(Message.BODY));
		                String html = curs.getString(curs.getColumnIndex(Message.HTMLCODE));
		                String multi = curs.getString(curs.getColumnIndex(Message.MULTICHOISE));
		                String drop = curs.getString(curs.getColumnIndex(Message.DROPDOWN));
		                allMess.add(new Message(id, type, date, expired, sender, body, html, multi, drop));
		                // Tab order follows first appearance by id. E.g. ids 1 world, 2 system, 3
		                // world give the tabs world, then system.
		                if(!tabsName.contains(type))
		                	tabsName.add(type);
		                if(id > mID)
		                	mID = id;
	                }while(curs.moveToNext());
				}
				curs.close();
				curs = null;

				// Groups by exact type string. Each tab rescans every message.
				for(String tn : tabsName)
				{
					ArrayList<Message> mess = new ArrayList<Message>();
					for(Message m : allMess)
					{
						if(m.type.equals(tn))
							mess.add(m);
					}						
					listTabElement.add(new TabElement(tn,mess));
				}
			}

		}
		catch (Throwable ex) {
			// On error the list is emptied and the highest id reset, so callers see no tabs rather
			// than a partial set.
			mID = 0;
			StringBuilder errMess = new StringBuilder();
			StackTraceElement[] ste = ex.getStackTrace();
	        for (int i = 0; i < ste.length; i++) {
	            errMess.append(ste[i].toString()).append("\n");
	        }
			errMess.append("[UserName=").append(userName)
					.append("]\n[ApplicationID=")
					.append(applicationID).append("]\n\n\n");
			MessageDataSetter.myLog(errMess.toString());
			ExceptionHandler.submitInternalErrorReport(new RuntimeException(errMess.toString(), ex));
			if(listTabElement != null){
				listTabElement.clear();
	        }
		} 
	    finally
	    {
			try {
				if (curs != null && !curs.isClosed()) curs.close();
			} catch (Throwable ex) {}
			try {
				dbAdapter.close();
			} catch (Throwable ex) {}
	    }
		
		// Stored even after an error as 0, which keeps the constructor from moving the saved id
		// forward.
		maxIDfromServer = mID;
	}


	/**
	 * Deletes rows whose nonzero expiry is already past. For each of the feedback and poll types,
	 * it also deletes every row except the one read last from the cursor, the one with the highest ID.
	 */
	void checkAndClearDB() {
		Cursor curs = null;
		// Compared against the stored expired column in epoch milliseconds.
		long now = System.currentTimeMillis();
		ArrayList<Long> expMess = new ArrayList<Long>();
		try {
			dbAdapter.open();
			curs = dbAdapter.getAllRows();
			
			long prevIDfeed = 0;
			long prevIDpoll = 0;
			if (curs != null && curs.moveToFirst()) {
                do {
               	     long exp = curs.getLong(curs.getColumnIndex(Message.EXPIRED));                	  
                	  if ((exp != 0) && (exp < now))
                		  expMess.add(curs.getLong(curs.getColumnIndex(Message.ID)));        		
                	  
                	  // only the newest feedback and poll messages are kept
                	  String tabType = curs.getString(curs.getColumnIndex(Message.TYPE));
                	  if(tabType.equalsIgnoreCase("feedback"))
                	  {
                		  // Rows arrive in ascending id order, so each new feedback row marks the
                		  // one before it. E.g. feedback ids 5, 9 and 12 delete 5 and 9 and keep
                		  // 12. A stored id of 0 counts as "none yet", so it is never marked this
                		  // way.
                		  if(prevIDfeed != 0)
                			  expMess.add(prevIDfeed);
                		  prevIDfeed = curs.getLong(curs.getColumnIndex(Message.ID));
                	  }
                	  
                	  if(tabType.equalsIgnoreCase("poll"))
                	  {
                		  if(prevIDpoll != 0)
                			  expMess.add(prevIDpoll);
                		  prevIDpoll = curs.getLong(curs.getColumnIndex(Message.ID));
                	  }
                	        
                } while (curs.moveToNext());
                curs.close();
              }
			MessageDataSetter.myLog("Delete Expired Message-" + expMess.toString());
			// Deletes run after the cursor is closed, one statement per id. An id listed twice, as
			// both expired and superseded, simply deletes nothing the second time.
			for(long ex : expMess)
				dbAdapter.deleteRow(ex);
		}
		catch (Throwable e) {

            // An error before this loop deletes nothing, while one inside it keeps the deletes
            // already done.
            ExceptionHandler.submitInternalErrorReport(e);
		} 
		finally {
			try {
				if (curs != null && !curs.isClosed()) {
					curs.close();
				}
			} catch (Throwable ex) {
			}
			// Runs before close because isEmpty queries the open database.
			isDBEmpty = dbAdapter.isEmpty();
			try {
				dbAdapter.close();
			} catch (Throwable ex) {
			}
		}	
	}

	
	public static void deleteMessage(long messID)
	{
		dbAdapter.open();
		dbAdapter.deleteRow(messID);
		// Refreshed while the database is still open.
		isDBEmpty = dbAdapter.isEmpty();
		dbAdapter.close();	
		
	}
	
	public static void deleteAllMessage(String type)
	{	
		dbAdapter.open();
		// Removes every row whose type matches exactly. That tab's new-message flag in preferences
		// is not touched.
		dbAdapter.deleteTab(type);
		isDBEmpty = dbAdapter.isEmpty();
		dbAdapter.close();			
	}


	static void myLog(String mess)
	{
	}

	
	/**
	 * Wraps the messages table. Methods that touch sqliteDB expect open() to have run first.
	 * close() closes the helper's database, while sqliteDB still holds the old reference.
	 */
	static class DBAdapter {

		private static final String TAG = "DBAdapter";


		private static final int DATABASE_VERSION = 1;
		/**
		 * Static, rebuilt by each DBAdapter constructor and read by onCreate when the database
		 * file is first created.
		 */
		private static String DB_Create_Mess;
		private final Context context;
		private DBHelper dbHelper;
		private SQLiteDatabase sqliteDB;

		public DBAdapter(Context ctx) {
			this.context = ctx;
			dbHelper = new DBHelper(context);
			// Only the id column declares a type. The other columns store values as given, so
			// expired keeps the long written by insertRow and compares numerically.
			DB_Create_Mess = "create table " + DATABASE_TABLE
					+ " (" + Message.ID + " long primary key, "
					+ Message.TYPE + ", "
					+ Message.DATE + ", "
					+ Message.EXPIRED + ", "
					+ Message.SENDER + ", "
					+ Message.BODY + ", "
					+ Message.HTMLCODE + ", "
					+ Message.MULTICHOISE + ", "
					+ Message.DROPDOWN + ");";
		}

		public DBAdapter open() throws SQLException {
			// On first use this creates the file, and onCreate builds the table.
			sqliteDB = dbHelper.getWritableDatabase();
			return this;
		}

		public void close() {
			dbHelper.close();
		}

		public long insertRow(Message rowMess) {
			ContentValues values = new ContentValues();
			values.put(Message.ID, rowMess.getId());
			values.put(Message.TYPE, rowMess.getType());
			values.put(Message.DATE, rowMess.getDate());
			values.put(Message.EXPIRED, rowMess.getExpired());
			values.put(Message.SENDER, rowMess.getSender());
			values.put(Message.BODY, rowMess.getBody());
			values.put(Message.HTMLCODE, rowMess.getHtmlCode());
			values.put(Message.MULTICHOISE, rowMess.getMultiChoice());
			values.put(Message.DROPDOWN, rowMess.getDropDown());
			long res = -1;
			try {
				// A duplicate id or other constraint failure becomes -1 here instead of an
				// exception.
				res = sqliteDB.insertOrThrow(DATABASE_TABLE, null, values);
			} catch (SQLException ex) {
				res = -1;
			}
			return res;
		}

		public boolean deleteRow(long rowId) {
			return sqliteDB.delete(DATABASE_TABLE, Message.ID + "=" + rowId,
					null) > 0;
		}

		public boolean deleteRow(Message rowMess) {
			return this.deleteRow(rowMess.getId());
		}
		
		public boolean deleteTab(String tabType) {
			// The type is passed as a bound argument, not joined into the SQL.
			return sqliteDB.delete(DATABASE_TABLE, Message.TYPE + " = ?",
					new String[] { String.valueOf(tabType) }) > 0;
		}
		
		public boolean deleteExpired() {
			long now = System.currentTimeMillis();
			// Same rule as the expiry test in checkAndClearDB, done in one statement. A zero
			// expiry is left alone.
			return sqliteDB.delete(DATABASE_TABLE, Message.EXPIRED + " <> 0 AND "
					+ Message.EXPIRED + " < " + now,
					null) > 0;
		}


		/**
		 * Rows in message ID order. Null when the database is not open. Callers check for null.
		 */
		private Cursor getAllRows() {			
			return (null != sqliteDB && sqliteDB.isOpen() ? sqliteDB.query(DATABASE_TABLE, null,
					null, null, null, null, Message.ID) : null);
		}

		public boolean updateRow(Message rowMess) throws SQLException {
			ContentValues values = new ContentValues();
			values.put(Message.ID, rowMess.getId());
			values.put(Message.TYPE, rowMess.getType());
			values.put(Message.DATE, rowMess.getDate());
			values.put(Message.SENDER, rowMess.getSender());
			values.put(Message.BODY, rowMess.getBody());
			values.put(Message.HTMLCODE, rowMess.getHtmlCode());
			values.put(Message.MULTICHOISE, rowMess.getMultiChoice());
			values.put(Message.DROPDOWN, rowMess.getDropDown());
			return sqliteDB.update(DATABASE_TABLE, values, Message.ID + "='"
					+ rowMess.getId() + "'", null) > 0;
		}
		
		/**
		 * Returns true both for an empty table and for any query error. A failed query therefore
		 * also makes the constructor skip pruning.
		 */
		public boolean isEmpty()
		{
			Cursor c = null;
			try {
				c = sqliteDB.query(DATABASE_TABLE, null, null, null, null, null, null);
				if (c != null && c.getCount() != 0) {
					return false;
				}
				else 
					return true;
			} catch (Exception e) {
				return true;
			} finally {
				try {
					if (c != null && !c.isClosed())
						c.close();
				} catch (Throwable ex2) {
				}
			}

		}

		private static class DBHelper extends SQLiteOpenHelper {

			DBHelper(Context cont) {
				// Reads the static databaseName here, giving one database file per application id.
				super(cont, databaseName, null, DATABASE_VERSION);
			}

			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL(DB_Create_Mess);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion,
					int newVersion) {
				Log.w(TAG, "Upgrading database from version " + oldVersion
						+ " to " + newVersion
						+ ", which will destroy all old data");
				// Any version change drops the table and all stored messages before recreating it.
				db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
				onCreate(db);
			}
		}

	}

	@Override
	public void aboutToCallUnhandledException() {
		
	}

	
}
