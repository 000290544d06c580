/*
 * Builds the feedback form in code with Anko: a scrolling yellow page holding a tall text box and
 * a send button. A click copies the box's current text into the owning activity's message and then
 * calls handleSendFeedback, so the activity always works on the text as it stands at click time.
 * After the layout is built, customStyle is applied to the vertical layout and all of its
 * children.
 */
package com.zallemex.android.activities

import android.graphics.Color
import android.text.InputType
import android.view.Gravity
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ScrollView
import androidx.core.content.ContextCompat
import com.zallemex.android.R
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.applyRecursively
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.button
import org.jetbrains.anko.dip
import org.jetbrains.anko.editText
import org.jetbrains.anko.hintTextColor
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.onClick
import org.jetbrains.anko.padding
import org.jetbrains.anko.scrollView
import org.jetbrains.anko.textColor
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.verticalLayout

class FeedbackActivityUi: AnkoComponent<FeedbackActivity> {

    /**
     * Takes Any because applyRecursively hands it every view; only Button and EditText get the
     * 18sp text size, and any other view is left unchanged.
     */
    private val customStyle = { v: Any ->
        when (v) {
            is Button -> v.textSize = 18f
            is EditText -> v.textSize = 18f
        }
    }

    override fun createView(ui: AnkoContext<FeedbackActivity>): ScrollView = with(ui){
        scrollView {
            // Makes the inner layout stretch to the scroll view's height, so the yellow background
            // fills the screen even when the content is shorter.
            isFillViewport = true


            verticalLayout {
                topPadding = dip(64)
                backgroundColor = ContextCompat.getColor(context , R.color.abYellow)
                // Kept in a val so the button's click handler can read its text later.
                val messageInput = editText {
                    backgroundColor = ContextCompat.getColor(context , R.color.white)
                    gravity = Gravity.TOP
                    textColor = Color.BLACK
                    padding = dip(8)
                    imeOptions = EditorInfo.IME_ACTION_DONE
                    // Asks for the first letter of each sentence to be capitalized, while
                    // imeOptions above requests a Done action on the keyboard.
                    setRawInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
                    hintTextColor = Color.LTGRAY
                    hint = "Tell us what you are thinking..."
                }.lparams(width = matchParent, height = dip(312)){
                    leftMargin = dip(40)
                    rightMargin = dip(40)
                }

                button {
                    text = "Send Feedback"

                    backgroundColor = ContextCompat.getColor(context , R.color.colorPrimaryDark)
                    onClick {
                        // The text is read on each click, not when the view is built.
                        ui.owner.message = messageInput.text.toString()
                        ui.owner.handleSendFeedback()
                    }
                }.lparams(width = matchParent){
                    topMargin = dip(24)
                    leftMargin = dip(64)
                    rightMargin = dip(64)
                }

            }.applyRecursively(customStyle)
        }
    }

}
