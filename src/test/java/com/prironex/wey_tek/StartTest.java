package com.prironex.wey_tek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void permissionsGrantedShowsStatusBarWeightAndConnect() {
        AppHost host = new AppHost();
        StatusBarActivity activity = host.launch().get();

        assertTrue(activity.findViewById(R.id.wt_statusBarBluetoothStateIcon).isShown());
        assertTrue(activity.findViewById(R.id.scaleCombinedLbOzLayout).isShown());
        View connect = activity.findViewById(R.id.wt_scaleConnectButton);
        assertNotNull(connect);
        assertTrue(connect.isShown());
    }
}
