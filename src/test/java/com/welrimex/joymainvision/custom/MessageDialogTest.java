/*
 * Checks the three buttons of the message notification dialog. showAndTap shows a fresh dialog on
 * a new FragmentActivity, taps one button by id and reports whether the dialog still shows, while
 * calls records which callback ran. Close must dismiss with no callback; later and open must each
 * dismiss and call their own callback once.
 */
package com.welrimex.joymainvision.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;

import com.welrimex.joymainvision.R;
import com.welrimex.joymainvision.TestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The message dialog's three buttons. */
public class MessageDialogTest extends TestBase {

    private final StringBuilder calls = new StringBuilder();

    /** Shows a dialog on a fresh activity and taps the button; returns whether it is still showing. */
    private boolean showAndTap(int buttonId) {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MessageNotificationDialogFragment f = new MessageNotificationDialogFragment(
                new MessageNotificationDialogFragment.Callback() {
                    public void onLater() { calls.append("later;"); }
                    public void onOpen() { calls.append("open;"); }
                });
        f.show(host.getSupportFragmentManager(), "msg");
        // show only queues a fragment transaction; running it now creates the dialog, so getDialog
        // is not null.
        host.getSupportFragmentManager().executePendingTransactions();
        assertTrue(f.getDialog().isShowing());
        f.getDialog().findViewById(buttonId).performClick();
        host.getSupportFragmentManager().executePendingTransactions();
        // A dismissed fragment may have released its dialog, so null also counts as not showing.
        return f.getDialog() != null && f.getDialog().isShowing();
    }

    @Test
    public void closeDismissesSilentlyLaterAndOpenCallBack() {
        assertFalse(showAndTap(R.id.v_close));
        assertEquals("", calls.toString());
        assertFalse(showAndTap(R.id.tv_later));
        assertEquals("later;", calls.toString());
        assertFalse(showAndTap(R.id.tv_open));
        assertEquals("later;open;", calls.toString());
    }
}
