package com.valterix.message.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.util.Linkify;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valterix.message.data.Message;
import com.valterix.message.data.TabElement;
import com.valterix.message.htmlclient.ServerRequestCallback;
import com.valterix.message.core.MessageManager;

public class PollTabActivity extends Activity implements RadioGroup.OnCheckedChangeListener
{
		protected static RelativeLayout mainContainer;
		protected static LinearLayout topContainer;
		protected static RelativeLayout topFrame;
		protected static TextView fromView;
		protected static TextView dateView;
		protected static WebView webView;
		protected static TextView bodyView;
		protected static RadioGroup radioGroup;
		protected static EditText responseInput;
		protected static LinearLayout bottomContainer;
		protected static Button sendButton;
		protected static ImageButton deleteButton;
		
		static String[] options;
		static int optionCount = 0, selectedIndex = -1;
		protected static RadioButton[] radioButtons = new RadioButton[10];
		protected static int[] radioIds = new int[10];
		
		ProgressDialog progressDialog;
		TabElement tabElement;
		Message message;
		long messageId;
		
		//for sending
		ServerRequestCallback messageSender = new ServerRequestCallback();
		String selectedOption = "", extraParam = "", otherText = "";		
		
		
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(PollTabActivity.this);
		
		//prepare an edit so that new messages flag be set false (meaning "there's no new message"). 
		SharedPreferences.Editor prefEditor = mySharedPreferences.edit();
		prefEditor.putBoolean("poll".concat("_newMess"), false);
		//save the changes
		prefEditor.commit();
	}
		
	@Override
	protected void onStart(){
		super.onStart();
		
		setContentView(R.layout.tab_poll);

		//initialize variables.
		mainContainer = (RelativeLayout)findViewById(R.id.poll_main_container);
		topContainer = (LinearLayout)findViewById(R.id.poll_top_container);
		topFrame = (RelativeLayout)findViewById(R.id.poll_top_frame);
		fromView = (TextView)findViewById(R.id.poll_from);
		dateView = (TextView)findViewById(R.id.poll_date);
		webView = (WebView)findViewById(R.id.poll_web);
		bodyView = (TextView)findViewById(R.id.poll_body);
		radioGroup = (RadioGroup)findViewById(R.id.poll_radioGroup);
		responseInput = (EditText)findViewById(R.id.poll_response);
		bottomContainer = (LinearLayout)findViewById(R.id.poll_bottom_container);
		sendButton = (Button)findViewById(R.id.poll_send);
		
		//getting the elements from intent
			tabElement = (TabElement)getIntent().getSerializableExtra("com.valterix.tabs.tabElement");
			
		//there is only one message in this class, but it is put in a list
		//first check whether this list is null. Then check if there is any messages in this list.
			if(tabElement.getMessage() != null && !tabElement.getMessage().isEmpty() && tabElement.getMessage().get(0) != null) {
				message = tabElement.getMessage().get(0);
			}
			else
				message = null;//messages not found! so the view must show an empty message! 
			
			
		//set on click action of delete button to delete poll messages
			deleteButton = (ImageButton)findViewById(R.id.poll_delete);
			deleteButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						//delete from screen
						topContainer.removeAllViews();
						bottomContainer.removeAllViews();
						
						//delete from db
						MessageManager.deleteMessagesOfType(tabElement.getType().toLowerCase());
						//and from the list that onStart builds the view from
						if(tabElement.getMessage() != null)
							tabElement.getMessage().clear();
						
					}
			});//end of set OnClickListener
														
		//hide or show elements of view and set listener to RadioButtons.
		if(message!=null && tabElement.getType().toLowerCase().equals("poll")){
			//if both elements are empty do not place the top frame into view
			if(    ( message.getSender()==null ||  message.getSender().equals("")  )
				&& ( message.getDate() ==null ||  message.getDate().equals("") ) 
			)
			topContainer.removeView(topFrame);
			//set from and date of poll message to from and date views only if they are not null. 
			//otherwise the viewBody will stretch to cover all the space. 
			else {
				if(message.getSender()==null || message.getSender().equals("")) topFrame.removeView(PollTabActivity.this.fromView);
				else fromView.setText(message.getSender());
				
				if(message.getDate()==null || message.getDate().equals("")) topFrame.removeView(dateView);
				else dateView.setText(message.getDate());
			}
		
	      
			//if body is empty do not place "viewBody" into view
			String body = message.getBody();
			if(body==null || body.equals("")) topContainer.removeView(bodyView);
			else {
				bodyView.setText(body);
				Linkify.addLinks(bodyView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
			}
			
			//if html is not empty, set webView and place it into view
			String html = message.getHtmlCode();
			if(html!=null && !html.equals("")){
		        webView.getSettings().setJavaScriptEnabled(true);
		    	webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		        webView.loadData(html, "text/html", "utf-8");
			}
			else 
			topContainer.removeView(webView);
	        
			//set option_list radio boxes
			String optionString = message.getMultiChoice();
			//nothing is chosen yet on this poll
			selectedIndex = -1;
			
			//display options only if they do not empty.
			if(optionString==null || optionString.equals("")) {
				topContainer.removeView(radioGroup);
				topContainer.removeView(responseInput);
			}
			else {
				//divide optionString around all ","
				options = optionString.split(",");
				//also set the optionCount variable
				optionCount = options.length;
				
				//size the radio button arrays to the number of options
				radioButtons = new RadioButton[options.length];
				radioIds = new int[options.length];
				
				//display the options as array string items
				for(int j=0; j<options.length;j++)
				{
					radioButtons[j] = new RadioButton(this);
					radioButtons[j].setText(options[j]);
					radioGroup.addView(radioButtons[j]);
					radioIds[j] = radioButtons[j].getId();
				}
				
				//if "Other" is not defined in the list, do not place inputText in view.
				if(!options[options.length-1].equalsIgnoreCase("other"))
					topContainer.removeView(responseInput);//because Other is not defined!
				radioGroup.setOnCheckedChangeListener(PollTabActivity.this);
			}
			  
	        //Send message method: this section designates what new thread we should invoke to send 
	        //the message.
			//variables previously initialized
			messageId = message.getId();
			
			//creating listener to send our data.	        
			sendButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					//the selected index has been stored in onCheckedChanged.
					
					//pop up progress dialog
					progressDialog = ProgressDialog.show(PollTabActivity.this, "", "Sending", true);

					//pick the selected option to be sent from the thread.
					if(tabElement.getType().toLowerCase().equals("poll") && selectedIndex!=-1) {
						//only a last option "Other" sends the typed text
						if(selectedIndex==(optionCount-1) && options[selectedIndex].equalsIgnoreCase("other")){
							selectedOption = "other";
							otherText = responseInput.getText().toString();
						}
						else selectedOption = options[selectedIndex];
					}
					Handler handler = new Handler();
					Thread sendPollThread = new SendPollThread(handler);
					sendPollThread.start();	
					//Deactivate the views after sending.
					topContainer.removeAllViews();
					bottomContainer.removeAllViews();
					
				}
			});//end of setOnClickListener
			
		}//end of if message!=null
		else {
			//make this view empty
			topContainer.removeAllViews();
			bottomContainer.removeAllViews();
		}
		
		
	}//end of onStart()
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId)
	{
		//we should detect which radio button is checked 
		for(int i=0; i<radioIds.length; i++) {
			
			if(radioIds[i] == checkedId)
				selectedIndex = i;
				
		}//end of for
	}
	
	// finish the activity after the sending is completed.
	class FinishThread extends Thread {
		
		public void run(){
			//dismiss the "Sending" box
			if(progressDialog != null)
				progressDialog.dismiss();
			//pop up a message dialog with result of current sending
			Toast.makeText(PollTabActivity.this, messageSender.getMessageToClient(), Toast.LENGTH_LONG).show();
			//go back to the previous activity.
			PollTabActivity.this.finish();
		}
	}//end of FinishThread
	
	// following thread is used for sending selected poll options to server.
	class SendPollThread extends Thread {
		Handler handler;
		
		public SendPollThread(Handler handler){
			this.handler = handler;
		}
		
		@Override
		public void run(){
			try {
				messageSender.sendMessage(PollTabActivity.this, tabElement.getType(), "", "", selectedOption, extraParam, otherText);
				
	        	if(messageSender.getType()==ServerRequestCallback.TYPE_MESSAGE_SENT){//result code 4: delete the poll message in db
	        		MessageManager.deleteMessage(messageId);
		        }
	        	else if(!messageSender.getMessageToClient().equals("")){//the result message is read but not used
	        		String errorMess = messageSender.getMessageToClient();
	        	}
				
				sleep(100);
			} catch(InterruptedException e){}
			
			//calling the second thread to finish the action, after the sending is completed.
			handler.post(new FinishThread());
		}//end of run
	}//end of SendPollThread
}
