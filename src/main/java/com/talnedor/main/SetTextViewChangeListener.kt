/*
 * Implements TextArtView's change callbacks with empty bodies, so deletions and moves of text
 * views cause no action.
 */
package com.talnedor.main

import android.view.View

import com.talnedor.textart.TextArtView

class SetTextViewChangeListener : TextArtView.ViewChangeListener {
    override fun onViewDeleted(view: View?, mTag: String?) {

    }

    override fun onViewChanged(
        view: View?,
        mTag: String?,
        x: Float,
        y: Float,
        showPopup: Boolean
    ) {

    }
}
