package com.valterix.message.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.valterix.message.data.MessageDataSetter;

/**
 * This activity represents Start page for testing: /you may chose any application to test/
 *
 */

public class StartActivity extends Activity {
	
	/**
	 * appsItems and appsID are parallel: the chosen item's index picks the id, e.g. "Sudoku" gives
	 * 20. Keep them the same length and order.
	 */
	CharSequence[] appsItems = {"Test", "Real BlackJack", "Sudoku"};
	int[] appsID = {0, 10, 20};
	int appID;
	boolean isNewMessage;
	boolean isDBEmpty;
	ImageView newMessButton;
	ImageView messButt;
	MessageDataSetter data;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_tab_start);
		
		 AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setTitle("APPLICATION");
		    
		    builder.setItems(appsItems, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int item) {
		            
		        	// item is the index of the chosen entry in appsItems.
		        	appID = appsID[item];
		        	
		        	// The data is built on the UI thread inside the dialog's click handler. The
		        	// user name and the last argument are fixed.
		        	data = new MessageDataSetter(StartActivity.this, appID, "testuser", 0);
		        	isNewMessage = data.isNewMess;
		        	isDBEmpty = data.isDBEmpty;
		        }
		    });
		    AlertDialog alert = builder.create();

		    alert.show();
		
		newMessButton = (ImageView) findViewById(R.id.start_butt);
		newMessButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(StartActivity.this,
						CreateTabsActivity.class));
			}
		});
		// The start button is shown and enabled only when isNewMessage is true.
		newMessButton.setEnabled(isNewMessage);
		newMessButton.setVisibility(isNewMessage ? View.VISIBLE : View.INVISIBLE);
		
		messButt = (ImageView) findViewById(R.id.show_butt);
		messButt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(StartActivity.this,
						CreateTabsActivity.class));
			}
		});	
		
	}
	
}
