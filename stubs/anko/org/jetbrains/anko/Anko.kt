// A small stand-in for the Anko library (org.jetbrains.anko), written from this app's callers
// and covering only the members they call. It builds real android.widget views, real
// android.app.AlertDialog dialogs and real Toasts.
package org.jetbrains.anko

import android.app.Activity
import android.app.AlertDialog
import android.app.Fragment
import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

/** Holds the context and owner of a UI built with the DSL; [view] is the top-level view built in it. */
class AnkoContext<T>(val ctx: Context, val owner: T) {
    var view: View? = null
        internal set
}

interface AnkoComponent<T> {
    fun createView(ui: AnkoContext<T>): View
}

fun <T : Activity> AnkoComponent<T>.setContentView(activity: T) =
    activity.setContentView(createView(AnkoContext(activity, activity)))

fun Fragment.UI(init: AnkoContext<Fragment>.() -> Unit): AnkoContext<Fragment> =
    AnkoContext(activity, this).apply(init)

/** A RelativeLayout whose block can give views (its children, or itself) RelativeLayout params. */
class AnkoRelativeLayout(context: Context) : RelativeLayout(context) {
    fun <T : View> T.lparams(
        width: Int = ViewGroup.LayoutParams.WRAP_CONTENT,
        height: Int = ViewGroup.LayoutParams.WRAP_CONTENT,
        init: RelativeLayout.LayoutParams.() -> Unit,
    ): T = apply { layoutParams = RelativeLayout.LayoutParams(width, height).apply(init) }
}

/** A LinearLayout whose block can give its children LinearLayout params. */
class AnkoLinearLayout(context: Context) : LinearLayout(context) {
    fun <T : View> T.lparams(
        width: Int = ViewGroup.LayoutParams.WRAP_CONTENT,
        height: Int = ViewGroup.LayoutParams.WRAP_CONTENT,
        init: LinearLayout.LayoutParams.() -> Unit,
    ): T = apply { layoutParams = LinearLayout.LayoutParams(width, height).apply(init) }
}

private fun <V : View> AnkoContext<*>.build(view: V, init: V.() -> Unit): V =
    view.apply(init).also { this.view = it }

private fun <V : View> ViewGroup.build(view: V, init: V.() -> Unit): V =
    view.apply(init).also { addView(it) }

fun AnkoContext<*>.relativeLayout(init: AnkoRelativeLayout.() -> Unit): AnkoRelativeLayout =
    build(AnkoRelativeLayout(ctx), init)

fun AnkoContext<*>.scrollView(init: ScrollView.() -> Unit): ScrollView = build(ScrollView(ctx), init)

fun ViewGroup.verticalLayout(init: AnkoLinearLayout.() -> Unit): AnkoLinearLayout =
    build(AnkoLinearLayout(context).also { it.orientation = LinearLayout.VERTICAL }, init)

fun ViewGroup.view(init: View.() -> Unit): View = build(View(context), init)

fun ViewGroup.textView(text: CharSequence, init: TextView.() -> Unit): TextView =
    build(TextView(context).also { it.text = text }, init)

fun ViewGroup.button(text: CharSequence = "", init: Button.() -> Unit): Button =
    build(Button(context).also { it.text = text }, init)

fun ViewGroup.editText(init: EditText.() -> Unit): EditText = build(EditText(context), init)

fun RelativeLayout.LayoutParams.below(id: Int) = addRule(RelativeLayout.BELOW, id)

fun RelativeLayout.LayoutParams.rightOf(id: Int) = addRule(RelativeLayout.RIGHT_OF, id)

fun RelativeLayout.LayoutParams.alignParentBottom() = addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)

const val matchParent: Int = ViewGroup.LayoutParams.MATCH_PARENT

fun View.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()

private fun writeOnly(): Nothing = throw UnsupportedOperationException("This property is write-only")

var ViewGroup.MarginLayoutParams.margin: Int
    get() = writeOnly()
    set(value) = setMargins(value, value, value, value)

var View.padding: Int
    get() = writeOnly()
    set(value) = setPadding(value, value, value, value)

var View.topPadding: Int
    get() = paddingTop
    set(value) = setPadding(paddingLeft, value, paddingRight, paddingBottom)

var View.backgroundColor: Int
    get() = writeOnly()
    set(value) = setBackgroundColor(value)

var View.backgroundDrawable: Drawable?
    get() = background
    set(value) {
        background = value
    }

var TextView.textColor: Int
    get() = currentTextColor
    set(value) = setTextColor(value)

var TextView.hintTextColor: Int
    get() = currentHintTextColor
    set(value) = setHintTextColor(value)

fun View.onClick(handler: (View) -> Unit) = setOnClickListener(handler)

/** Calls [block] on this view and, depth first, on every view below it. */
fun View.applyRecursively(block: (View) -> Unit) {
    block(this)
    if (this is ViewGroup) {
        for (i in 0 until childCount) getChildAt(i).applyRecursively(block)
    }
}

fun Context.toast(message: CharSequence) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

/** Configures an android.app.AlertDialog; [show] builds and shows it. */
class AlertBuilder(ctx: Context) {
    internal val builder = AlertDialog.Builder(ctx)

    var title: CharSequence
        get() = writeOnly()
        set(value) {
            builder.setTitle(value)
        }

    fun positiveButton(text: CharSequence, onClicked: (DialogInterface) -> Unit) {
        builder.setPositiveButton(text) { dialog, _ -> onClicked(dialog) }
    }

    fun negativeButton(text: CharSequence, onClicked: (DialogInterface) -> Unit) {
        builder.setNegativeButton(text) { dialog, _ -> onClicked(dialog) }
    }

    fun show(): AlertDialog = builder.show()
}

fun Context.alert(message: CharSequence? = null, init: AlertBuilder.() -> Unit): AlertBuilder =
    AlertBuilder(this).apply {
        builder.setMessage(message)
        init()
    }

/** The view the block builds, if any, becomes the dialog's custom view. */
fun AlertBuilder.customView(init: AnkoContext<Context>.() -> Unit) {
    AnkoContext(builder.context, builder.context).apply(init).view?.let { builder.setView(it) }
}
