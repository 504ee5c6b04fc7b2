package com.prironex.wey_tek.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.prironex.wey_tek.R;
import com.prironex.wey_tek.bluetooth.BluetoothHandler;
import com.prironex.wey_tek.bluetooth.BluetoothService;

/**
 * Fragment control panel for Weytek Bluetooth device. This is the default home page for the app
 * 
 * Some application logic is implemented to direct communication with Bluetooth Scale.
 */

public class HomeFragment extends Fragment {
	
	public static final String TAG_HOME = "HomeFragment";
	
    private BluetoothService.ScaleBinder mService;

    /* Controls */
    private Button zeroButton;
    private Button startLogButton;

	/**
	 * Only onLoggingStarted is called from this fragment.
	 */
	public interface OnLoggingEventListener {
	    void onLoggingStopped();
	    void onLoggingStarted();
	}

	private OnLoggingEventListener mLoggingDelegate;


	/**
     * onClickListener directs click events to the appropriate action
     * based on the clicked view's id.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.wt_scaleStartLogButton:
                    // setLoggingDelegate must have been called before the log button can be
                    // clicked.
                    mLoggingDelegate.onLoggingStarted();
                    break;
                case R.id.wt_scaleZeroButton:
                    // Zero clicks do nothing until the activity has supplied the service.
                    if (mService != null) {
                        mService.zeroScale();

                    }
                    break;
            }
        }
    };
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wt_home_fragment, container, false);
        zeroButton = view.findViewById(R.id.wt_scaleZeroButton);
        zeroButton.setOnClickListener(onClickListener);
        startLogButton = view.findViewById(R.id.wt_scaleStartLogButton);
        startLogButton.setOnClickListener(onClickListener);

        // hide the connect button
        Button connectButton = view.findViewById(R.id.wt_scaleConnectButton);
        // Not every layout variant contains a connect button.
        if (connectButton != null) {
            connectButton.setVisibility(View.INVISIBLE);
        }

        return view;
    }
    
    /**
     * setServiceReference() is called by the activity to provide access to the service instance.
     * 
     * @param service The service instance.
     */
    public void setServiceReference(BluetoothService.ScaleBinder service) {
        mService = service;
        // The shared BluetoothHandler receives the same reference, so it changes whenever this is
        // called.
        BluetoothHandler.getInstance().setServiceReference(mService);
    }

	public void setLoggingDelegate(OnLoggingEventListener delegate) {
		mLoggingDelegate = delegate;
	}
}
