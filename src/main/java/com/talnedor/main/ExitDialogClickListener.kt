/*
 * Closes the given AlertDialog whenever the view it is attached to is clicked.
 */
package com.talnedor.main

import android.view.View

import androidx.appcompat.app.AlertDialog

class ExitDialogClickListener(private val dialog: AlertDialog) : View.OnClickListener {
    override fun onClick(p0: View?) {
        dialog.dismiss()
    }
}
