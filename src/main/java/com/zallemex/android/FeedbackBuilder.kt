/*
 * Drives a short chain of bottom prompts about the app, ending in a feedback screen, a review page
 * or a status report to the backend. The constructor shows prompt 1 at once. Each button press
 * comes back through handleClickEvent, which removes the shown prompt and then picks the next step
 * from that prompt's alertId and the button pressed. currentAlert is the shared state: it holds
 * the prompt added last, so both the removal and the branching depend on it.
 */
package com.zallemex.android

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.zallemex.android.activities.AlertFragment
import com.zallemex.android.activities.ZallemexAppActivity
import com.zallemex.android.activities.FeedbackActivity

internal class FeedbackBuilder(val parent: ZallemexAppActivity, message: String) {
    private val api: RestAPI = RestAPI
    private var reviewMessage: String = ""
    private var currentAlert: AlertFragment = AlertFragment()
    /**
     * The same key picks reviewMessage, the review target, and the tag on the feedback intent and
     * status calls.
     */
    private val reviewType: String = message

    init {
        reviewMessage = when (message) {
            "amazon" -> "Will you review us on Amazon?"
            "walmart" -> "Will you review us on Walmart.com?"
            "online" -> "Would you mind giving us a review?"
            else -> ""
        }
        // Prompt ids used by handleClickEvent: 1 asks whether the user is enjoying the app, 2
        // offers feedback, 3 offers a review.
        addFeedbackView("Are you enjoying Drivelink?", "NOT REALLY", "ABSOLUTELY!", 1)
    }

    private fun addFeedbackView(message: String, deny: String, confirm: String, id: Int) {
        // A new fragment each time, so the later removal targets only the prompt that was added
        // last.
        currentAlert = AlertFragment()
        currentAlert.alertId = id
        currentAlert.message = message
        currentAlert.cancelString = deny
        currentAlert.acceptString = confirm

        parent.fragmentManager
                .beginTransaction()
                .add(R.id.relativeMain, currentAlert)
                .commit()
    }

    fun handleClickEvent(accept: Boolean) {
        parent.fragmentManager
                .beginTransaction()
                .remove(currentAlert)
                .commit()

        // Example: deny on prompt 1 shows prompt 2, and accept on prompt 1 shows prompt 3; a deny
        // on prompt 2 or 3 falls through to the last branch and reports status 0.
        if(!accept && currentAlert.alertId == 1)
            addFeedbackView("Would you mind giving us feedback?", "No Thanks", "Sure!", 2)
        else if(accept && currentAlert.alertId == 1)
            addFeedbackView(reviewMessage, "No Thanks", "Sure!", 3)
        else if(accept && currentAlert.alertId == 2) {
            val feedbackIntent = Intent(parent.mContext, FeedbackActivity::class.java)
            feedbackIntent.putExtra("reviewType",reviewType)
            parent.startActivity(feedbackIntent)
        }
        else if(accept && currentAlert.alertId == 3) {
            // Each review type maps to its own page; the "online" target is built from this app's
            // own package name.
            val uriString = when (reviewType) {
                "online" -> "market://details?id=" + parent.packageName
                "walmart" -> "https://www.walmart.com/reviews/write-review?productId=165380538"
                "amazon" -> "https://www.amazon.com/review/create-review/ref=cm_cr_dp_d_wr_but_top?ie=UTF8&channel=glance-detail&asin=B01FHCQIU6"
                else -> ""
            }
            val reviewIntent = Intent(Intent.ACTION_VIEW, Uri.parse(uriString))
            reviewIntent.putExtra("reviewType",reviewType)
            try {
                parent.startActivity(reviewIntent)
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
            }
            // Accepting prompt 3 reports status 2 once the review page is asked for, even when no
            // app can open it.
            api.updateReviewStatus(2, reviewType)
        }
        else
            api.updateReviewStatus(0, reviewType)

    }

}
