/*
 * Handles key events for a NewsRequestFragment: pressing the back key calls owner.close() when
 * owner.isOpen() returns true, and the press is consumed either way.
 */
package jp.co.talrovo.abcwatchlib;

import android.view.KeyEvent;
import android.view.View;

class BackKeyListener  implements View.OnKeyListener
{
	final NewsRequestFragment owner;
	
	BackKeyListener(NewsRequestFragment owner)
	{
		this.owner = owner;
	}
	
	@Override
    public boolean onKey(View v, int keyCode, KeyEvent event)
    {
        boolean ret = false;

        // Only the back key's ACTION_DOWN returns true; its ACTION_UP and every other key return
        // false and pass on to other handlers.
        if( (keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN) )
        {
        	if (owner.isOpen())
        	{
        		owner.close();
        	}
            
            ret = true;
        }

        return ret;
    }
}
