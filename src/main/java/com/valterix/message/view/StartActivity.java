/*
 * Opens a chooser of three test applications as soon as the screen is created. Choosing one builds
 * a MessageManager with that id on a worker thread, reads its static serverResponseOk flag, and
 * then shows or hides the start button on the UI thread. Both image buttons open
 * CreateTabsActivity.
 */
package com.valterix.message.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.valterix.message.core.MessageManager;

/**
 * This activity represents Start page for testing: /you may chose any application to test/
 *
 */

public class StartActivity extends Activity {
	
	/**
	 * Parallel to appsID, where the chosen item's index picks the id, so choosing "Sudoku" (index
	 * 2) gives id 20. Both arrays must keep the same length and order.
	 */
	CharSequence[] appsItems = {"Test", "Real BlackJack", "Sudoku"};
	int[] appsID = {0, 10, 20};
	int appID;
	boolean isNewMessage;
	boolean isDBEmpty;
	ImageView newMessButton;
	ImageView messButt;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_tab_start);
		
		 AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setTitle("APPLICATION");
		    
		    builder.setItems(appsItems, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int item) {
		            
		        	appID = appsID[item];
		        	
		        	// The data is fetched off the UI thread, then the start button shows the result.
		        	// The user name and the last arguments are fixed.
		        	new Thread() {
		        		public void run() {
		        			new MessageManager(StartActivity.this, appID, "testuser", 0, -1);
		        			// The static fields are read right after the constructor returns, on
		        			// the same worker thread.
		        			isNewMessage = MessageManager.serverResponseOk;
		        			isDBEmpty = MessageManager.databaseEmpty;
		        			// Views may only be changed on the UI thread, so the button update is
		        			// posted back to it.
		        			runOnUiThread(new Runnable() {
		        				public void run() {
		        					showNewMessButton();
		        				}
		        			});
		        		}
		        	}.start();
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
		// isNewMessage is still false here, so the start button starts hidden and disabled until a
		// choice has been processed.
		showNewMessButton();
		
		messButt = (ImageView) findViewById(R.id.show_butt);
		messButt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(StartActivity.this,
						CreateTabsActivity.class));
			}
		});	
		
	}
	
	void showNewMessButton() {
		newMessButton.setEnabled(isNewMessage);
		newMessButton.setVisibility(isNewMessage ? View.VISIBLE : View.INVISIBLE);
	}
	
}
