/*
 * Shared click handler whose onClick does nothing for any view.
 */
package com.talnedor.main

import android.view.View

object SetTextViewClickListener : View.OnClickListener {
    override fun onClick(v: View?) {}
}
