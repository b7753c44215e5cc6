/*
 * Base class for tab pages that receive CAN frames. sendCanBusData packs the frame id and text
 * into a Message for a lazily created CanBusHandler, which parses it on its looper and calls back
 * this page's onCanData. createTabView builds a clickable tab view for any Page, tagged with that
 * page's name.
 */
package tdg.ru.canbus.lancia.trip;

import android.app.Activity;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;

import tdg.ru.canbus.lancia.R;
import tdg.ru.canbus.lancia.common.FileLogger;
import tdg.ru.canbus.lancia.common.ResourceReleaser;

public abstract class BaseCanPage implements Page, CanDataListener {
	
	private CanBusHandler canHandler;
	private boolean hidden;
	
	protected BaseCanPage(){		
	}
	
	@Override
	public String getName(){
		// The class name serves as the page key, and createTabView stores it as the tab tag.
		return this.getClass().getName();
	}
	
	public static View createTabView(Activity parent, Page page, View.OnClickListener onClick){
		
		View v;
		// A page whose icon id is 0 gets a bare empty View as its tab.
		if(page.getIconRes() == 0){
			v = new View(parent);
		}
		else {
			v = parent.getLayoutInflater().inflate(R.layout.tab_drawable_item, null);
			StateListDrawable drawable = new StateListDrawable();
			
			// StateListDrawable uses the first matching state, so pressed wins over focused. The
			// empty state set added last is the fallback.
			drawable.addState(
				new int[]{android.R.attr.state_pressed}, 
				ContextCompat.getDrawable(parent, page.getIconPressedRes()));
						            
			drawable.addState(
				new int[]{android.R.attr.state_focused},
				ContextCompat.getDrawable(parent, page.getIconRes()));      
			
			// A negated attribute matches when the view is disabled.
			drawable.addState(
				new int[]{-android.R.attr.state_enabled},
				ContextCompat.getDrawable(parent, page.getIconPressedRes()));			
			drawable.addState(new int[0],
	                parent.getResources().getDrawable(page.getIconRes()));
			
			((ImageView)v).setImageDrawable(drawable);
		}
		
		v.setClickable(true);
		v.setTag(page.getName());
		v.setOnClickListener(onClick);
		
		return v;
	}
	
	public void sendCanBusData(int canId, String canBusData) {	
		try {
			// The handler is created on the first send, so it binds to the looper of the thread
			// making that first call.
			if(canHandler == null) {
				canHandler = new CanBusHandler();
				canHandler.setListener(this);
			}
			
			Bundle b = new Bundle();
			b.putString("canbus", canBusData);
			b.putInt("canid", canId);
			
			Message m = canHandler.obtainMessage();
			m.what = 1;
			m.setData(b);
			canHandler.sendMessage(m);
			
		} catch (Exception e) {
			FileLogger.logException(this.getClass(), "setCanBusData", e);
		}		
	}
	
	public abstract void applyNightMode(boolean isNightSkin);
	
	public void setHidden(boolean hidden){
		if(this.hidden != hidden){
			this.hidden = hidden;
		}
	}

	public void release(){
		ResourceReleaser.releaseFields(this);
	}
}
