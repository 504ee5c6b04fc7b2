/*
 * Checks the first screen under both permission outcomes. With the default AppHost, the status bar
 * icon, the weight readout and the connect button show. With AppHost(false), PermissionX shows its
 * rationale dialog, and declining it finishes the activity with a toast listing the denied
 * permissions.
 */
package com.prironex.wey_tek;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PermissionGroupInfo;
import android.view.View;

import com.permissionx.guolindev.dialog.RationaleDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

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

    @Test
    public void permissionsDeniedFinishes() {
        AppHost host = new AppHost(false);
        // PermissionX names each permission's group in its dialog.
        for (String group : new String[]{"android.permission-group.LOCATION", "android.permission-group.NEARBY_DEVICES"}) {
            // Each group gets a platform label and icon, so the dialog has a name and an image for
            // it.
            PermissionGroupInfo info = new PermissionGroupInfo();
            info.name = group;
            info.labelRes = android.R.string.unknownName;
            info.icon = android.R.drawable.ic_dialog_info;
            shadowOf(host.app.getPackageManager()).addPermissionGroupInfo(info);
        }
        StatusBarActivity activity = host.launch().get();

        RationaleDialog dialog = (RationaleDialog) ShadowDialog.getLatestDialog();
        // The negative button declines the permissions.
        dialog.getNegativeButton().performClick();
        host.idle(0);

        // Declining must close the app, and the toast must say which permissions were denied.
        assertTrue(activity.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The following permissions are denied"));
    }
}
