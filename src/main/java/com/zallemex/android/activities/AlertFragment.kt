/*
 * Builds, in code, a panel fixed to the bottom of the screen that shows a message above two
 * buttons placed side by side. Each button press goes to the host activity's feedback handler. The
 * caller sets the public fields before it adds the fragment, and onCreateView reads them only when
 * it builds the view. The cancel button sends false and the accept button sends true, and these
 * values move the prompt sequence forward.
 */
package com.zallemex.android.activities

import android.app.Fragment
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.zallemex.android.R
import org.jetbrains.anko.UI
import org.jetbrains.anko.alignParentBottom
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.below
import org.jetbrains.anko.button
import org.jetbrains.anko.dip
import org.jetbrains.anko.margin
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightOf
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.view

class AlertFragment : Fragment() {
    /**
     * The click handler reads this back to choose the next prompt. It stays null until the caller
     * sets it.
     */
    var alertId: Int? = null
    var message: String = ""
    var cancelString: String = ""
    var acceptString: String = ""
    var type: String = ""

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // These ids are local and exist only so that the relative layout rules below can refer to
        // sibling views. They must stay distinct within this layout.
        val idText = 1
        val idHorizontalSep = 2
        val idCancel = 3
        val idVerticalSep = 4

        return UI {
            // Each button is half the screen width in pixels. On a 1080-pixel-wide screen each
            // button is 540 pixels, on either side of the 2-pixel divider.
            val screenWidth = ctx.resources.displayMetrics.widthPixels
            relativeLayout {
                val abPurple = ColorDrawable(ContextCompat.getColor(context, R.color.colorPrimaryDark))
                val white = ContextCompat.getColor(context, R.color.white)
                lparams {
                    width = matchParent
                    // Heights are raw pixels, not dip. The 187-pixel text, the 2-pixel separator
                    // and the 186-pixel buttons add up to the panel's 375.
                    height = 375
                    alignParentBottom()
                }

                textView(message) {
                    id = idText
                    textColor = white
                    textSize = 16f
                    backgroundDrawable = abPurple
                    gravity = Gravity.CENTER
                }.lparams {
                    width = matchParent
                    height = 187
                    margin = dip(0)
                    padding = dip(0)
                }

                view {
                    id = idHorizontalSep
                    backgroundDrawable = ColorDrawable(ContextCompat.getColor(context, R.color.abYellow))
                }.lparams {
                    width = matchParent
                    height = 2
                    // Placing the separator with below() needs the id set on the text view above.
                    // Without it the separator would sit at the top of the layout.
                    below(idText)
                }

                button(cancelString) {
                    id = idCancel
                    backgroundDrawable = abPurple
                    // The cast and the !! require the host to be a MainActivity whose feedback
                    // field is set. Otherwise the click throws.
                    setOnClickListener {
                        (activity as MainActivity).feedback!!.handleClickEvent(false)
                    }
                }.lparams {
                    height = 186
                    width = screenWidth / 2
                    margin = dip(0)
                    padding = dip(0)
                    below(idHorizontalSep)
                    gravity = Gravity.BOTTOM
                }

                view {
                    id = idVerticalSep
                    backgroundDrawable = ColorDrawable(ContextCompat.getColor(context, R.color.abYellow))
                }.lparams {
                    width = 2
                    height = 186
                    below(idHorizontalSep)
                    // The divider sits right of the cancel button, and the accept button sits
                    // right of the divider. This gives the order cancel, divider, accept from left
                    // to right.
                    rightOf(idCancel)
                }

                button(acceptString) {
                    backgroundDrawable = abPurple
                    // Sends true, which the handler reads as acceptance of the prompt shown now.
                    setOnClickListener {
                        (activity as MainActivity).feedback!!.handleClickEvent(true)
                    }
                }.lparams {
                    height = 186
                    width = screenWidth / 2
                    margin = dip(0)
                    padding = dip(0)
                    below(idHorizontalSep)
                    rightOf(idVerticalSep)
                    gravity = Gravity.BOTTOM
                }
            }
        }.view
    }
}
