package com.valterix.message.view;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valterix.message.data.Message;
import com.valterix.message.data.TabElement;
import com.valterix.message.htmlclient.ServerRequestCallback;
import com.valterix.message.core.MessageManager;

import java.util.ArrayList;

public class ListTabActivity extends ListActivity
{
	ArrayList<Message> messageList;
	Message[] messageArray;
	String tabName;
	//the tab element is passed through the intent as a serializable extra
	TabElement tabElement;  
	
	EditText messageInput;
	ProgressDialog progressDialog;
	String receiver, messageText, userName;
	private Context context;
	
	//for sending
	ServerRequestCallback messageSender = new ServerRequestCallback();
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		//getting the elements from intent
		tabElement = (TabElement)getIntent().getSerializableExtra("com.valterix.tabs.tabElement");
		messageList = tabElement.getMessage();
		tabName = tabElement.getType();
		//if the messageList is not null, create an array to be set as adapter.
		if(messageList!=null){
			messageArray = new Message[messageList.size()];
			messageList.toArray(messageArray);
		} else {
			messageArray = new Message[0];
		}
		
		SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(ListTabActivity.this);
		
		//prepare an edit so that new messages flag be set false (meaning "there's no new message"). 
		SharedPreferences.Editor prefEditor = mySharedPreferences.edit();
		prefEditor.putBoolean(tabName.concat("_newMess"), false);
		//save the changes
		prefEditor.commit();
		
		//get user name.
		userName = mySharedPreferences.getString("userName", "");
		
		//set the appropriate layout according to the tabName
		if(tabName.toLowerCase().equals("system"))
		{
			setContentView(R.layout.tab_list_system);
		}
		//world or group lists or tabs should have text input and send and delete button. 
		else if(tabName.toLowerCase().equals("world")||tabName.toLowerCase().equals("group")){
			setContentView(R.layout.tab_list_world_group);
			//set on click actions of send/delete buttons to send/delete messages of any type of World and Group
			messageInput = (EditText)findViewById(R.id.allList_edittext);
			Button sendButton = (Button)findViewById(R.id.allList_send);
			sendButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View arg0)
				{
					if (!userName.equals("")) {
						//pop up progress dialog
						progressDialog = ProgressDialog.show(ListTabActivity.this, "", "Sending", true);
						
						receiver = tabName;
						messageText = messageInput.getText().toString();//store in variable to be accessible from handler
						Handler sendhandler = new Handler();
						Thread sendThread = new SendThread(sendhandler);
						sendThread.start();
					} else {
						Toast.makeText(ListTabActivity.this, "To send any message you should setup your Nick Name in SETTING", Toast.LENGTH_LONG).show();
						//refresh the screen shortly after.
						Handler handler = new Handler();
						Thread delayedRefreshThread = new DelayedRefreshThread(handler);
						delayedRefreshThread.start();
					}
						
				}//end of OnClick
			});//end of setOnClickListener
			
			
			
			ImageButton deleteButton = (ImageButton)findViewById(R.id.allList_delete);
			deleteButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View arg0)
				{
					clearMessages(tabName);					
				}//end of onClick
			});//end of set OnClickListener
		}//end of world and group
		else if(tabName.toLowerCase().equals("friends"))
		{
			setContentView(R.layout.tab_list_friends);
			//pressing "new text" opens the message editor for a new message
			LinearLayout newTextButton = (LinearLayout)findViewById(R.id.friends_newText);
			newTextButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View arg0)
				{
					if (!userName.equals("")) {
						Intent intent = new Intent();
						intent.putExtra("com.valterix.tabs.isNew", true);
						intent.setClass(ListTabActivity.this, EnterMessageActivity.class);
						startActivity(intent);
					} else {
						Toast.makeText(ListTabActivity.this, "To send any message you should setup your Nick Name in SETTING", Toast.LENGTH_LONG).show();
						//refresh the screen shortly after.
						Handler handler = new Handler();
						Thread delayedRefreshThread = new DelayedRefreshThread(handler);
						delayedRefreshThread.start();
					}
				}//end of onClick
			});//end of setOnClickListener
		}
			
		setListAdapter(new MessageAdapter(this));
	}//end of onStart
	
	void clearMessages(String tab){
		//deleting all the messages
		MessageManager.deleteMessagesOfType(tabName);
		//make the messageArray empty, but not null.
		messageArray = new Message[0];
		//clear the list as well
		if(messageList!=null)
			messageList.clear();
		//refresh by giving a new adapter to the listView
		setListAdapter(new MessageAdapter(this));
	}//end of clearMessages
	
	void deleteMessage(int position){
		//one element less than existing ones
		Message[] newArr = new Message[messageArray.length-1];
		
		//Delete the entry from inbox
		MessageManager.deleteMessage(messageArray[position].getId());
		//and from the list that onStart builds the array from
		if(messageList!=null)
			messageList.remove(messageArray[position]);
		
		//copy to the new array all elemnets except the one which must be deleted.
		for(int i=0; i<messageArray.length-1; i++){
			if(i<position) 
				newArr[i] = messageArray[i];
			else
				newArr[i] = messageArray[i+1];
				
		}
			
		//clone the new array to current one.
		messageArray = newArr.clone(); 
		
	}//end of deleteMessage
	
	private class MessageAdapter extends BaseAdapter
	{
		
		public MessageAdapter(Context context)
		{
			ListTabActivity.this.context = context;
		}
		
		public int getCount()
		{
			return messageArray.length;
		}
		
		public Object getItem(int position)
		{
			return messageArray[position];
		}
		
		public long getItemId(int position)
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			Message currentMessage = messageArray[position];
			MessageItemView messageItemView;
			if(convertView==null)
			{
				messageItemView = new MessageItemView(this, ListTabActivity.this.context,
						 position, currentMessage.getSender(), currentMessage.getBody(),
						 currentMessage.getDate(), currentMessage.getHtmlCode());
			}
			else
			{
				messageItemView = (MessageItemView)convertView;
				messageItemView.setSender(currentMessage.getSender());
				messageItemView.setBody(currentMessage.getBody());
				messageItemView.setDate(currentMessage.getDate());
				messageItemView.setHtml(currentMessage.getHtmlCode());
				messageItemView.setPosition(position);
			}
			return messageItemView;
		}

	}//end of MessageAdapter
	
	//views
	private class MessageItemView extends LinearLayout
	{
		private TextView senderView;
		private TextView bodyView;
		private TextView dateView;
		private WebView htmlView;
		private ImageView divider;
		
		private int position;
		
		LinearLayout contentLayout;
		RelativeLayout topRow;
		
		//strings of action options
		CharSequence[] replyOptions = {"Reply", "Delete", "Delete All", "Back"};
		CharSequence[] systemOptions = {"Delete", "Delete All", "Back"};
		
		public MessageItemView(final BaseAdapter adapter, Context context, int position, 
				String sender, String body, String date, String html)
		{
			super(context);
			this.position = position;
			this.setOrientation(VERTICAL);
			
			contentLayout = new LinearLayout(context);
			contentLayout.setOrientation(VERTICAL);
			
			topRow = new RelativeLayout(context);
			
			dateView = new TextView(context);
			android.widget.RelativeLayout.LayoutParams dateParams = 
				new android.widget.RelativeLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 30);
			dateParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			dateView.setLayoutParams(dateParams);
			dateView.setText(date);
			dateView.setGravity(Gravity.RIGHT);
			dateView.setPadding(0, 0, 5, 0);
			topRow.addView(dateView);
			
			senderView = new TextView(context);
			android.widget.RelativeLayout.LayoutParams senderParams =
				new android.widget.RelativeLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			senderParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			senderView.setLayoutParams(senderParams);
			senderView.setText(sender);
			senderView.setTextSize(18);
			//the sender name takes two lines.
			senderView.setLines(2);
			topRow.addView(senderView);
			
			//line
			divider = new ImageView(context);
			android.widget.RelativeLayout.LayoutParams dividerParams = 
				new android.widget.RelativeLayout.LayoutParams(300,1);
			dividerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			dividerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			divider.setLayoutParams(dividerParams);
			divider.setBackgroundResource(R.drawable.black_white_gradient);
			topRow.addView(divider);
			
			contentLayout.addView(topRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			
			bodyView = new TextView(context);
			bodyView.setText(body);
			//link web URLs and e-mail addresses in the body
			Linkify.addLinks(bodyView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
			contentLayout.addView(bodyView,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			
			//define a listener so that pressing the message, opens an alert dialog including
			//actions like delete and reply
			contentLayout.setOnClickListener(new View.OnClickListener()
			{
				
				public void onClick(View v)
				{
					
						//determine which options must be viewed
						CharSequence[] options;
						if(tabName.toLowerCase().equals("system"))
							options = systemOptions;
						else
							options = replyOptions;
						
						//create the alert dialog
						AlertDialog.Builder builder = new AlertDialog.Builder(ListTabActivity.this);
						builder.setTitle("Action");
						builder.setItems(options, new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int i) {
						    			        
						    	if(tabName.toLowerCase().equals("system"))
						    	{
							    	//actions are different in case of system 
							    	switch(i){
								    	case 0:
								    		//delete current message
								    		deleteMessage(MessageItemView.this.position);
								        	adapter.notifyDataSetChanged();
								    		break;
							        	case 1:
								        	//delete all messages of current tab
								        	clearMessages(tabName);
							        		break;
							        	default:
							        		//do nothing
							        		break;
								    }
						    	}
						    	else{

							        switch(i){
								        case 0:
								        	//reply current message
								        	//first create the intent and extras explaining whether it is a 
								        	//new message or a reply to the a previous one.
								        	//if it's a reply, it contains the sender name as well. 
								        	if(!tabName.toLowerCase().equals("system"))
								        	{
								        		if(!userName.equals("")){		
								        			Intent intent = new Intent();
										        	intent.putExtra("com.valterix.tabs.receiver", senderView.getText());
										        	intent.putExtra("com.valterix.tabs.isNew", false);
										        	intent.setClass(ListTabActivity.this, EnterMessageActivity.class);
										        	startActivity(intent);
								        		} 
								        		else {
													Toast.makeText(ListTabActivity.this, "To send any message you should setup your Nick Name in SETTING", Toast.LENGTH_LONG).show();
													//refresh the screen shortly after.
													Handler handler = new Handler();
													Thread delayedRefreshThread = new DelayedRefreshThread(handler);
													delayedRefreshThread.start();
												}
								        	}
								        	break;
								        case 1: 
								        	//delete current message
								        	deleteMessage(MessageItemView.this.position);
								        	adapter.notifyDataSetChanged();
								        	break;
								        case 2:
									        //delete all messages of current tab
									        clearMessages(tabName);
								        	break;
								        default:
								        	//do nothing
								        	break;
							        }
						    	}
						    }//end of myOnClickListener
						    
						});//end of setItems
						//show the alert dialog created
						AlertDialog alert = builder.create();
						alert.show();
						
				}//end of onClick()
			});//end of setOnClickListener(...)
			
			
			addView(contentLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			
			htmlView = new WebView(context);
			htmlView.getSettings().setJavaScriptEnabled(true);
			htmlView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			if(html!=null&&!html.equals("")&&!html.equalsIgnoreCase("null")){
				htmlView.loadData(html, "text/html", "utf-8");
			}
			else {
				htmlView.setVisibility(INVISIBLE);
				htmlView.loadData("A", "text/html", "utf-8");
			}
			addView(htmlView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}//end of constructor
		
		public void setSender(String sender)
		{
			senderView.setText(sender);
		}
		
		public void setBody(String body)
		{
			bodyView.setText(body);
			Linkify.addLinks(bodyView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
		}
		
		public void setDate(String date)
		{
			dateView.setText(date);
		}
		
		public void setPosition(int position)
		{
			this.position = position;
		}
		
		public void setHtml(String html)
		{
			if(htmlView!=null){
				if(html!=null&&!html.equals("")&&!html.equals("null"))
				{
					htmlView.getSettings().setJavaScriptEnabled(true);
					htmlView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
					htmlView.loadData(html, "text/html", "utf-8");
					
					htmlView.setVisibility(VISIBLE);
				}
				else{
					htmlView.loadData("O", "text/html", "utf-8");
					htmlView.setVisibility(INVISIBLE);
				}
			}
		}
		
	}//end of MessageItemView

	//to refresh current activity.
	//1. default refresh
	class RefreshThread extends Thread{
		public void run(){
			
			onStart();//refresh the screen, so that the new message (and the deleted messages) are added to the list of current messages. 
			
		}
	}
	//2. delayed refresh
	class DelayedRefreshThread extends Thread {
		Handler handler;
		
		public DelayedRefreshThread(Handler handler){
			this.handler = handler;
		}
		
		@Override
		public void run(){
			try{
				sleep(1);
			}catch(InterruptedException e){}
			
			handler.post(new RefreshThread());
		}
		
	}
	
	//sending runs in its own thread, then posts a ResultThread to the handler
	//to show the result on the UI.
	class ResultThread extends Thread
	{
		public void run(){
			//dismiss the "Sending" box
			if(progressDialog != null)
				progressDialog.dismiss();
			//pop up a message dialog with result of current sending
			Toast.makeText(ListTabActivity.this, messageSender.getMessageToClient(), Toast.LENGTH_LONG).show();
			onStart();
		}
	}
	
	class SendThread extends Thread {
		Handler handler;
		public SendThread(Handler handler) {this.handler = handler;}
		
		public void run() {
			try {
				messageSender.sendMessage(ListTabActivity.this, tabName, receiver, messageText, "", "", "");
				sleep(100);
			} catch(InterruptedException e){}
			
			handler.post(new ResultThread());
		}
	}
	
}//end of ListTabActivity
