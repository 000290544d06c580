/*
 * Base activity that other screens extend to get shared preferences, New Relic monitoring, a
 * one-time clearing of stored data, and small helpers for reading text fields and showing alerts.
 * mContext and sharedPreferences stay null until onCreate runs, so subclasses must call
 * super.onCreate before using them.
 */
package com.zallemex.android.activities

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import com.newrelic.agent.android.NewRelic
import org.jetbrains.anko.alert
import org.jetbrains.anko.customView

open class ZallemexAppActivity: AppCompatActivity(){

    var mContext: Context? = null
    var sharedPreferences: SharedPreferences? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mContext = applicationContext
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext)


        // Starts the New Relic agent from the onCreate of every activity that extends this one.
        NewRelic.withApplicationToken("YOUR_NEWRELIC_APP_TOKEN").start(this)

        // One-time wipe of stored preferences and cache, remembered by a flag
        if(!sharedPreferences!!.getBoolean("4.2.0_clear_cache", false)){
            // clear() also erases the flag key itself, so the flag must be written in a later
            // edit; swapping these steps would wipe the data again on every launch.
            sharedPreferences!!.edit().clear().apply()
            mContext!!.cacheDir.deleteRecursively()
            sharedPreferences!!.edit().putBoolean("4.2.0_clear_cache", true).apply()
        }
    }

    /*
     *  Returns the view with the given id
     */
    fun <T: View> Activity.bind(res: Int): T = findViewById(res)

    /**
     * Throws if no view has this id or the view is not an EditText.
     */
    fun getTextValueFromField(res: Int):String{
        return (findViewById<View>(res) as EditText).text.toString()

    }

    /**
     * Generic Alert View used to display a short blurp along with a single button
     */
    fun showAlert(titleMessage: String, message: String, positiveButtonString: String = "Ok") {
        alert(message){
            this.title = titleMessage
            positiveButton(positiveButtonString){}
        }.show()
    }

    /**
     * Both button handlers are empty, so either choice only closes the dialog.
     */
    fun showReviewAlert(titleMessage: String, optionOne: String, optionTwo: String){
        alert {
            customView {
                title = titleMessage
                positiveButton(optionOne) { }
                negativeButton(optionTwo) { }
            }
        }.show()
    }

}
