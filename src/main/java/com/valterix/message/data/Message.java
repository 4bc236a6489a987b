/*
 * Holds one message as a serializable record that is filled only by its constructor. Its string
 * constants serve both as the column names of the messages table in MessageDataSetter and as the
 * XML tag names that Parser looks up. Renaming a constant therefore changes the table schema and
 * the XML that is expected.
 */
package com.valterix.message.data;

import java.io.Serializable;


public class Message implements Serializable
{
	public static final String ID   = "messid";
	public static final String TYPE   = "type";
	public static final String DATE = "date";
	public static final String EXPIRED = "expired";
	public static final String SENDER = "sender";
	public static final String BODY	= "body";	
	public static final String HTMLCODE = "html";
	public static final String MULTICHOISE = "multichoice";
	public static final String DROPDOWN = "dropdown";
	
	/**
	 * Primary key of the table. It is 0 when the XML id tag is missing or not a number.
	 */
	protected long id;	
	protected String type;
	/**
	 * Already formatted for display by Parser and stored as text. It is not parsed again.
	 */
	protected String date;
	/**
	 * Epoch milliseconds. The cleanup pass excludes 0 from its expiry test.
	 */
	protected long expired;
	protected String sender; 
	protected String body;
	protected String htmlCode;
	protected String multiChoice;
	protected String dropDown;
	
	public Message (long id, String type, String date, long expr, String sender, String body, String htmlCode, String multiChoice, String dropDown)
	{
		this.id = id;		
		this.type = type;
		this.date = date;
		this.expired = expr;
		this.sender = sender;
		this.body = body;
		this.htmlCode = htmlCode;
		this.multiChoice = multiChoice;
		this.dropDown = dropDown;
	}

	public String getDate() {
		return date;
	}

	public String getSender() {
		return sender;
	}

	public String getBody() {
		return body;
	}
	
	public String getHtmlCode() 
	{
		return htmlCode;
	}

	public String getMultiChoice() {
		return multiChoice;
	}

	public String getDropDown() {
		return dropDown;
	}
	
	/**
	 * These static getters return the constant key names, not this message's values.
	 */
	public static String getHtmlcode() {
		return HTMLCODE;
	}

	public static String getMultichoise() {
		return MULTICHOISE;
	}

	public static String getDropdown() {
		return DROPDOWN;
	}

	public long getExpired() {
		return expired;
	}
	
	public long getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public String toString() {
		return "ID-" + id + " Type-" + type + " Sender-" + sender + " [" + date + "]" + " Text-" + body + "HTML" + htmlCode + " Multi-" + multiChoice + " Answer-" + "" + " To-" + dropDown;
	}
	

}
