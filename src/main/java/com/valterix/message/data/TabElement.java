/*
 * Pairs a tab type with its messages. The list is kept as passed, not copied, so the caller's
 * later changes show through.
 */
package com.valterix.message.data;

import java.io.Serializable;
import java.util.ArrayList;

public class TabElement implements Serializable
{
	private String type;
	private ArrayList<Message> message;

	public TabElement(String type, ArrayList<Message> mess)
	{
		this.type = type;	
		message = mess;		
	}

	public String getType() {
		return type;
	}

	public ArrayList<Message> getMessage() {
		return message;
	}
	
	public String toString() {
		return "TYPE-" + type + " MESSAGE -" + message;		
	}
}
