/*
 * Turns the server's XML reply into TabElements. Every tab element becomes one TabElement named by
 * its type attribute, holding a Message for each message element beneath it. All the work happens
 * in the constructor, which parses the whole stream into a DOM and fills the list that getTabs
 * returns. A malformed document makes the constructor throw. Dates arrive as yy-MM-dd and are
 * reformatted for display, while the expiry becomes epoch milliseconds.
 */
package com.valterix.message.data;

import android.content.Context;

import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Parser {

	protected Document dom;
	protected Context context;
	protected ArrayList<TabElement> listTabElement = new ArrayList<TabElement>();

	public Parser(InputStream is) throws Exception  {
		parceXMLStream(is);
	}

	private void parceXMLStream(InputStream is) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// keep external entities out of server supplied XML where the parser allows it
		try {
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
		}
		DocumentBuilder db = dbf.newDocumentBuilder();
		dom = db.parse(is);
		parseDocument();
	}
	
	public ArrayList<TabElement> getTabs() {
		return listTabElement;
	}

	private void parseDocument() {
		Element docEle = dom.getDocumentElement();

		// getElementsByTagName searches all descendants. Tabs at any depth count, and a message
		// inside an inner tab is also collected by its outer tab.
		NodeList nl = docEle.getElementsByTagName("tab");
		if (nl != null && nl.getLength() > 0) {
			for (int i = 0; i < nl.getLength(); i++) {
				ArrayList<Message> listMess = new ArrayList<Message>();
				Element tabElement = (Element) nl.item(i);
                NodeList messElementList = tabElement.getElementsByTagName("message");
                if(messElementList != null && messElementList.getLength() > 0){
                	for(int j = 0 ; j < messElementList.getLength(); j++){
                		Element messElement = (Element)messElementList.item(j);
                		// Each message takes its type from the enclosing tab's attribute. A
                		// missing attribute yields an empty string.
                		listMess.add(getMessElement(messElement, tabElement.getAttribute("type")));                		
                	}
                }                    
                listTabElement.add(new TabElement(tabElement.getAttribute("type"), listMess));
			}

		}
	}

	private Message getMessElement(Element messElement, String type) {

		long id = getLongValue(messElement, Message.ID);
		String date = getTextValue(messElement, Message.DATE);
		// Two-digit years are placed by SimpleDateFormat within 80 years before and 20 years after
		// the current time. Parsing uses the default time zone, so the result is local midnight.
		DateFormat formFrom = new SimpleDateFormat("yy-MM-dd");
		// If the date is missing or does not parse, the current time is used.
		Date dt = new Date();
		try {
			dt = formFrom.parse(date);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Day and month names come from the default locale.
		DateFormat formTo = new SimpleDateFormat("EEE, dd-MMM-yyyy");
		date = formTo.format(dt);
		
		// If this is missing or fails to parse, dt still holds the message date, so expiry falls
		// back to that day rather than 0.
		String expredString = getTextValue(messElement, Message.EXPIRED);
		try {
			dt = formFrom.parse(expredString);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The expiry is local midnight at the start of the given day. The cleanup pass removes the
		// message once that moment has passed.
		long expired = dt.getTime();
		
		String sender = getTextValue(messElement, Message.SENDER);
		String topic = getTextValue(messElement, Message.BODY);
		String htmlText = getTextValue(messElement, Message.HTMLCODE);
		String multiChoice = getTextValue(messElement, Message.MULTICHOISE);
		String dropDown = getTextValue(messElement, Message.DROPDOWN);
		return new Message(id, type, date, expired, sender, topic, htmlText, multiChoice,
				dropDown);		
	}



	private String getTextValue(Element ele, String tagName) {
		String textVal = null;
		NodeList nl = ele.getElementsByTagName(tagName);
		if (nl != null && nl.getLength() > 0) {
			Element el = (Element) nl.item(0);
			if (el != null && el.getFirstChild() != null) {
				// Only the first child node's value is used, so text broken by a child element or
				// a comment is cut short. An empty tag gives null.
				textVal = el.getFirstChild().getNodeValue();
			}
		}

		return textVal;
	}

	private long getLongValue(Element ele, String tagName) {
		long l = 0;
		try {
			// A missing or non-numeric value falls back to 0.
			l = Long.parseLong(getTextValue(ele, tagName));
		} catch (Exception e) {

		}
		return l;
	}

}
