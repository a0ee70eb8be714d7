/*
 * Starts TextWorkSpaceActivity with a content extra and checks that the done button follows the
 * field's text. Whitespace-only text disables it at half alpha, so a full touch press leaves the
 * editor open. Any visible character enables it again at full alpha.
 */
package com.talnedor

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import com.talnedor.main.TextWorkSpaceActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The text editor, started with the extra the editor's text box passes. */
@RunWith(RobolectricTestRunner::class)
class TextWorkSpaceTest {
    @Test
    fun blankTextDisablesDone() {
        val intent = Intent(RuntimeEnvironment.getApplication(), TextWorkSpaceActivity::class.java)
            .putExtra("content", "Happy Birthday!")
        val editor = Robolectric.buildActivity(TextWorkSpaceActivity::class.java, intent).setup().get()
        val field = editor.findViewById<EditText>(R.id.editText_content)
        val done = editor.findViewById<View>(R.id.fabDone)

        field.setText(" \n\t ")
        assertFalse(done.isEnabled)
        assertEquals(0.5f, done.alpha)
        // Down and up events 20 milliseconds apart form a tap, which a disabled view does not pass
        // to its click listener, so the activity must not finish.
        val now = SystemClock.uptimeMillis()
        done.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        done.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 5f, 5f, 0))
        assertFalse(editor.isFinishing)

        field.setText(" x")
        assertTrue(done.isEnabled)
        assertEquals(1f, done.alpha)
    }
}
