/*
 * On click, calls owner.close() on its NewsRequestFragment only when owner.isOpen() returns true;
 * otherwise the click does nothing.
 */
package jp.co.talrovo.abcwatchlib;

import android.view.View;

class CloseClickListener implements View.OnClickListener 
{
	final NewsRequestFragment owner;
	
	CloseClickListener(NewsRequestFragment owner) 
	{
		this.owner = owner;
	}
	
	@Override
	public void onClick(View v)
	{
		if (owner.isOpen())
		{
			owner.close();
		}
	}
}
