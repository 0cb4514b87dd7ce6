/*
 * Receives Wi-Fi broadcasts and forwards connectivity changes to the SonosApplication. A
 * network-state change reports connected only when the state is CONNECTED, so every other state
 * reports false. A supplicant connection change is forwarded only when it reports a disconnect.
 */
package se.zalravia.sonos.http;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiManager;

import se.zalravia.sonos.SonosApplication;

public class NetworkReciver extends BroadcastReceiver{

	
	@Override
	public void onReceive(Context context, Intent intent) {
		checkConnection(context, intent);
	}
	
	private final void checkConnection(Context context, Intent intent){
		String action = intent.getAction();
		
		if(action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)){
			NetworkInfo mNetworkInfo = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			State state = mNetworkInfo.getState();
			boolean connected = state.equals(State.CONNECTED);
			notifyApplication(context, connected);
			
		}else if(action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)){
			// Defaults to false when the extra is absent, and that case is then reported as a
			// disconnect.
			boolean connected = intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);
			if(!connected){
				notifyApplication(context, connected);
			}
			
		}
	}
	
	/**
	 * The cast assumes the app's Application class is SonosApplication; any other class throws
	 * ClassCastException here.
	 */
	private void notifyApplication(Context context, boolean connected){
		((SonosApplication) context.getApplicationContext()).onConnectionChanged(connected);
	}
}
