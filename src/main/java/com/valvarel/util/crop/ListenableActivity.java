/*
 * An Activity base that passes its create, start, stop and destroy callbacks on to registered
 * LifecycleListener objects. Each override calls the framework method first and then notifies
 * listeners in the order they were added. LifecycleAdapter gives empty bodies, so a listener
 * overrides only the events it needs.
 */
package com.valvarel.util.crop;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * a class allow to listen its lifecycle.(onCreate,onStart,onStop,onDestroy).
 * all listeners are sequence in time ascending
 * 
 */
abstract class ListenableActivity extends Activity {
	
	public static interface LifecycleListener{
		void onActivityCreate(ListenableActivity activity);
		void onActivityDestroy(ListenableActivity activity);
		void onActivityStart(ListenableActivity activity);
		void onActivityStop(ListenableActivity activity);
	}
	
	/**
	 * Registration order is dispatch order. A listener that adds or removes listeners from inside
	 * a callback breaks the for-each loops below with ConcurrentModificationException.
	 */
	private final ArrayList<LifecycleListener> listeners = new ArrayList<ListenableActivity.LifecycleListener>();
	
	public static class LifecycleAdapter implements LifecycleListener{

		@Override
		public void onActivityCreate(ListenableActivity activity) {
		}

		@Override
		public void onActivityDestroy(ListenableActivity activity) {
		}

		@Override
		public void onActivityStart(ListenableActivity activity) {
		}

		@Override
		public void onActivityStop(ListenableActivity activity) {
		}
		
	}
	
	public void removeListener(LifecycleListener listener){
		this.listeners.remove(listener);
	}
	
	public void addListener(LifecycleListener listener){
		// Duplicates are judged by equals, so registering the same listener twice still yields one
		// callback per event.
		if(this.listeners.contains(listener)) return;
		this.listeners.add(listener);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The superclass step runs before any listener. A listener added after this point never
		// receives onActivityCreate.
		super.onCreate(savedInstanceState);
		for (LifecycleListener listener : this.listeners) {
			listener.onActivityCreate(this);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		for (LifecycleListener listener : this.listeners) {
			listener.onActivityDestroy(this);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		for (LifecycleListener listener : this.listeners) {
			listener.onActivityStart(this);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		for (LifecycleListener listener : this.listeners) {
			listener.onActivityStop(this);
		}
	}
	
}
