/*
 * Builds a screen for writing a message. When the intent's isNew extra is false, the receiver
 * field is filled from the intent and locked. Send trims both fields and refuses either one when
 * it is empty. Otherwise it sends on a background thread and shows the server's answer on the UI
 * thread.
 */
package com.valterix.message.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.valterix.message.htmlclient.ServerRequestCallback;

/**
 * Writes a new text (extra com.valterix.tabs.isNew) or a reply to the sender given in
 * com.valterix.tabs.receiver, and sends it as a friends message. An empty text is not sent.
 */
public class EnterMessageActivity extends Activity
{
	EditText receiverInput, bodyInput;
	ServerRequestCallback messageSender = new ServerRequestCallback();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.enter_message);
		receiverInput = (EditText)findViewById(R.id.enter_receiver);
		bodyInput = (EditText)findViewById(R.id.enter_body);
		// The extra defaults to true, so an intent without it opens an empty, editable form.
		if(!getIntent().getBooleanExtra("com.valterix.tabs.isNew", true))
		{
			CharSequence receiver = getIntent().getCharSequenceExtra("com.valterix.tabs.receiver");
			receiverInput.setText(receiver);
			receiverInput.setEnabled(false);
			setTitle(getString(R.string.message_reply_to, receiver));
		}
		((Button)findViewById(R.id.enter_send)).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(final View v)
			{
				final String receiver = receiverInput.getText().toString().trim();
				final String body = bodyInput.getText().toString().trim();
				if(receiver.length() == 0 || body.length() == 0)
				{
					Toast.makeText(EnterMessageActivity.this, R.string.message_empty, Toast.LENGTH_LONG).show();
					return;
				}
				// The button stays disabled until the answer arrives, so taps while a send is
				// running do not start a second send of the same text.
				v.setEnabled(false);
				new Thread()
				{
					public void run()
					{
						// This blocks on a worker thread; getMessageToClient and getType are read
						// only after this call returns.
						messageSender.sendMessage(EnterMessageActivity.this, "friends", receiver, body, "", "", "");
						// Toast, finish and setEnabled touch the activity's views, so they are
						// posted back to the UI thread.
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								Toast.makeText(EnterMessageActivity.this, messageSender.getMessageToClient(), Toast.LENGTH_LONG).show();
								// a text the server did not take stays for another try
								if(messageSender.getType() == ServerRequestCallback.TYPE_MESSAGE_SENT)
									finish();
								else
									v.setEnabled(true);
							}
						});
					}
				}.start();
			}
		});
	}
}
