package com.valterix.message.view;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TabHost;

import com.valterix.message.core.MessageManager;
import com.valterix.message.data.TabElement;

/**
 * The message centre: one tab per message group that MessageManager holds. The poll group opens
 * PollTabActivity, every other group ListTabActivity, each given its group as an extra.
 */
public class CreateTabsActivity extends TabActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.message_centre);
		TabHost tabHost = getTabHost();
		for(TabElement group : MessageManager.getMessageGroups())
		{
			String name = group.getType();
			Intent intent = new Intent(this, name.equalsIgnoreCase("poll") ? PollTabActivity.class : ListTabActivity.class);
			intent.putExtra("com.valterix.tabs.tabElement", group);
			// a group that got new messages since it was last opened is marked
			boolean isNew = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(name.concat("_newMess"), false);
			tabHost.addTab(tabHost.newTabSpec(name).setIndicator(isNew ? getString(R.string.message_tab_new, name) : name).setContent(intent));
		}
	}
}
