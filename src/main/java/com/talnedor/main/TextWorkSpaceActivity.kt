/*
 * Edits a text passed in as the "content" extra and returns the trimmed result as RESULT_OK under
 * the same key. The done button is dimmed and disabled whenever the trimmed text is empty. The
 * keyboard opens on create and closes on pause.
 */
package com.talnedor.main

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View

import com.talnedor.R
import com.talnedor.utils.Utils
import kotlinx.android.synthetic.main.activity_text_work_space.*

class TextWorkSpaceActivity : BaseActivity() {

    private var content = ""
    private fun initViews() {
        // Throws if the extras or the "content" key are missing.
        content = intent!!.extras!!.getString("content")!!
        editText_content.setText(content)
        editText_content.isCursorVisible = true
        editText_content.requestFocus()
        editText_content.setSelectAllOnFocus(true)
        editText_content.setTextIsSelectable(true)
        // The cursor moves to the end first, then selectAll selects everything, so the first
        // keystroke replaces the whole text.
        editText_content.setSelection(editText_content.text.toString().length)
        editText_content.selectAll()
        fabDone.setOnClickListener(View.OnClickListener {
            val intent = Intent()
            intent.putExtra("content", editText_content.text.toString().trim())
            setResult(RESULT_OK, intent)
            finish()
        })
        editText_content.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Whitespace-only text disables the button; this state is set only after the first
                // change, not on load.
                if (editText_content.text.toString().trim().length == 0) {
                    fabDone.alpha = 0.5f
                    fabDone.isEnabled = false
                } else {
                    fabDone.alpha = 1f
                    fabDone.isEnabled = true
                }
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_text_work_space)
        initViews()
        Utils.openKeyboard(activity)
    }

    // The keyboard closes and the slide animation is set on every pause, not only when the
    // activity finishes.
    public override fun onPause() {
        super.onPause()
        Utils.closeKeyboard(activity, layout_text_workspace)
        overridePendingTransition(R.anim.slide_out_up, R.anim.slide_in_down)
    }
}
