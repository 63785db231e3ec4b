/*
 * Tracks whether the device has a Wi-Fi and/or mobile connection as a bit field and tells
 * registered observers when it changes. refreshState asks ConnectivityManager for every network,
 * updates bit 1 for Wi-Fi and bit 2 for mobile under one lock, and compares the flags before and
 * after to pick one notification: disconnected when they fall to 0, connected when they rise from
 * 0, type changed otherwise.
 */
package net.ib.mn.addon;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;

import net.ib.mn.utils.Util;

public class InternetConnectivityManager {
	private static InternetConnectivityManager instance;
	private ArrayList<Observer> observers;
	/**
	 * 0 means offline, 1 Wi-Fi only, 2 mobile only, 3 both.
	 */
	private int connectionFlags;
	private Object lock;
	
	public interface Observer {
		public void onConnected();
		public void onDisconnected();
		public void onConnectTypeChanged(boolean wifi);
	}
	
	public static InternetConnectivityManager getInstance(Context context) {
		if(instance == null) {
			if(context instanceof Activity) {
				context = ((Activity)context).getApplicationContext();
			} else if(context instanceof Service) {
				context = ((Service)context).getApplicationContext();
			}
			
			// The instance is assigned before refreshState runs, so refreshState's own getInstance
			// call returns it instead of recursing.
			instance = new InternetConnectivityManager();
			refreshState(context);
		}
		return instance;
	}
	
	private InternetConnectivityManager() {
		observers = new ArrayList<InternetConnectivityManager.Observer>();
		connectionFlags = 0;
		lock = new Object();
	}
	
	public boolean isConnected() {
		synchronized(lock) {
			return connectionFlags > 0;
		}
	}
	
	public boolean isWifi() {
		synchronized(lock) {
			return (connectionFlags & 1) > 0;
		}
	}
	
	public boolean isMobile() {
		synchronized(lock) {
			return (connectionFlags & 2) > 0;
		}
	}
	
	private int getFlags() {
		synchronized(lock) {
			return connectionFlags;
		}
	}
	
	private void notifyConnected() {
		synchronized(observers) {
			Util.log("InternetConnectivityManager"+ "notify internet connected");
			for(Observer observer : observers) {
				observer.onConnected();
			}
		}
	}
	
	private void notifyDisconnected() {
		synchronized(observers) {
			Util.log("InternetConnectivityManager"+ "notify internet disconnected");
			for(Observer observer : observers) {
				observer.onDisconnected();
			}
		}
	}
	
	private void notifyConnectTypeChanged() {
		synchronized(observers) {
			Util.log("InternetConnectivityManager"+  "notify internet connect type changed");
			for(Observer observer : observers) {
				observer.onConnectTypeChanged(isWifi());
			}
		}
	}
	
	private Object getLock() {
		return lock;
	}
	
	private void updateMobile(boolean connected) {
		synchronized(lock) {
			boolean connectedMobile = isMobile();
			// Adds or subtracts 2 only when the bit actually flips, so repeated reports of the
			// same state leave the flags unchanged; the nested isMobile call re-enters the same
			// lock, which Java monitors allow.
			if(connectedMobile && !connected) {
				connectionFlags -= 2;
			} else if(!connectedMobile && connected) {
				connectionFlags += 2;
			}
		}
	}
	
	private void updateWifi(boolean connected) {
		synchronized(lock) {
			boolean connectedWifi = isWifi();
			if(connectedWifi && !connected) {
				connectionFlags -= 1;
			} else if(!connectedWifi && connected) {
				connectionFlags += 1;
			}
		}
	}
	
	public static void refreshState(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] netInfoList = connectivityManager.getAllNetworkInfo();
		if(netInfoList != null) {
			InternetConnectivityManager icm = getInstance(context);
			synchronized(icm.getLock()) {
				int origFlags = icm.getFlags();
				// When several networks of one type are listed, the last one reported decides that
				// bit.
				for(NetworkInfo netInfo : netInfoList) {
					switch(netInfo.getType()) {
					case ConnectivityManager.TYPE_MOBILE:
						icm.updateMobile(netInfo.isConnected());
						break;
					case ConnectivityManager.TYPE_WIFI:
						icm.updateWifi(netInfo.isConnected());
						break;
					}
				}
				
				int nowFlags = icm.getFlags();
				if(origFlags != nowFlags) {
					// A change from 1 (Wi-Fi only) to 3 after mobile connects goes to the
					// type-changed branch, which passes isWifi() as true; a change from 3 to 0
					// notifies disconnected.
					if(nowFlags == 0) {
						icm.notifyDisconnected();
					} else if(origFlags == 0) {
						icm.notifyConnected();
					} else {
						icm.notifyConnectTypeChanged();
					}
				}
			}
		}
	}
}
