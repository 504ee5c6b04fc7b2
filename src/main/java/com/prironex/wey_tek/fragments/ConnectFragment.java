/*
 * Shows one button that starts a scale connection. Each tap first dismisses any toast shown by the
 * status bar fragment, if one can be found by tag, and then passes this fragment to
 * BluetoothConnection.requestConnectDevice.
 */
package com.prironex.wey_tek.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.prironex.wey_tek.R;
import com.prironex.wey_tek.bluetooth.BluetoothConnection;

/**
 * Fragment control allowing the user to initiate a connection request to the Weytek 
 * Bluetooth device.  Some application logic is implemented to direct communication
 * with Bluetooth Scale.
 */

public class ConnectFragment extends Fragment {
	
	
	public static final String TAG_CONNECT = "ConnectFragment";
	
    /* Controls */
    private Button connectButton;
    
    private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			// getStatusBarFragment is called a second time for the cancel; both lookups return the
			// same fragment or null.
			if (getStatusBarFragment() != null)
				getStatusBarFragment().cancelToast();
			
			BluetoothConnection.requestConnectDevice(ConnectFragment.this);
		}
	};
	
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wt_connect_fragment, container, false);
        connectButton = view.findViewById(R.id.wt_scaleConnectButton);
        connectButton.setOnClickListener(onClickListener);
        return view;
    }
    
    private StatusBarFragment getStatusBarFragment() {
        // Looks the fragment up by the tag "StatusBarFragment" and casts it; the result is null
        // when no fragment has that tag.
        return (StatusBarFragment) getFragmentManager().findFragmentByTag("StatusBarFragment");
    }
}
