/*
 * Runs the login screen: it wires focus and click listeners so the keyboard hides and the scroll
 * view slides to the focused field, fills the saved email when remember_me is set, and skips
 * straight to MainActivity when a saved auth token exists. Pressing login builds a JSON body from
 * both fields and sends it through RestAPI asynchronously. A response carrying a token is saved in
 * sharedPreferences, selects the server environment and opens MainActivity. Every other navigation
 * method also starts MainActivity and differs only in its "path" extra, except the buy page, which
 * opens in an external viewer.
 */
package com.zallemex.android.activities

import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RelativeLayout
import com.zallemex.android.R
import com.zallemex.android.RestAPI
import com.zallemex.android.apiModels.ZallemexLoginResponse
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginActivity: ZallemexAppActivity() {

    /**
     * The fields are held as plain View and cast to CheckBox or EditText where their specific API
     * is needed.
     */
    private var scrollView: View? = null
    private var emailField: View? = null
    private var passwordField: View? = null
    private var rememberMe: View? = null
    /**
     * Refers to the RestAPI object itself, so the token and client set here are the ones every
     * other use of RestAPI sees.
     */
    private var api = RestAPI

    // Call Override

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // Initialize Variables
        scrollView = findViewById(R.id.scrollView)
        val layout = findViewById<RelativeLayout>(R.id.loginLayout)
        emailField = findViewById(R.id.emailInput)
        passwordField = findViewById(R.id.passwordInput)
        rememberMe = findViewById(R.id.checkBox)

        // ScrollView
        layout.onFocusChangeListener = object: View.OnFocusChangeListener {
            override fun onFocusChange(view: View, hasFocus: Boolean){
                hideKeyboard(view, hasFocus)
            }
        }
        layout.setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View) {
                hideKeyboard(view)
            }
        })
        emailField?.onFocusChangeListener = object: View.OnFocusChangeListener {
            override fun onFocusChange(view: View, hasFocus: Boolean){
                scrollViewUp(view, hasFocus)
            }
        }
        passwordField?.onFocusChangeListener = object: View.OnFocusChangeListener {
            override fun onFocusChange(view: View, hasFocus: Boolean) {
                scrollViewUp(view, hasFocus)
            }
        }

        // Remember Me
        // Only a stored remember_me of true ticks the box and prefills the last production email.
        if (sharedPreferences!!.getBoolean("remember_me", false)) {
            (rememberMe as CheckBox).isChecked = true
            if (emailField != null) {
                setEmail(emailField)
            }
        }

        // Runs last so that the listeners and the remembered email are already in place.
        checkLoggedInStatus()
    }

    /**
     * Writes last_user into the field, or empty text when none has been saved.
     */
    private fun setEmail(view:View? = null) {
        (view as EditText).setText(sharedPreferences!!.getString("last_user", ""))
    }

    /**
     * After 375 ms, scrollY animates over 175 ms from its current value to 180 for the email field
     * or 232 for the password field. The decision uses the hasFocus value captured when focus
     * changed, so losing focus never scrolls.
     */
    private fun scrollViewUp(focusedView:View, hasFocus:Boolean) {
        Handler().postDelayed({
            if (hasFocus && focusedView == emailField) {
                ObjectAnimator.ofInt(scrollView, "scrollY", scrollView!!.scrollY, 180).setDuration(175).start()
            }
            else if (hasFocus && focusedView == passwordField) {
                ObjectAnimator.ofInt(scrollView, "scrollY", scrollView!!.scrollY, 232).setDuration(175).start()
            }
        }, 375)
    }

    private fun checkLoggedInStatus() {
        // When no token is saved, the default "" leaves mAuthToken empty, which is the
        // not-logged-in case below.
        api.mAuthToken = sharedPreferences!!.getString("auth_token", "").toString()
        api.setSharedPreferences(sharedPreferences)
        // The client is always built once with its default argument; when there is no token, it is
        // built again for PRODUCTION.
        api.setClient()
        if (api.mAuthToken != "") {
            showMainActivity()
        } else {
            api.setClient(RestAPI.Environment.PRODUCTION)
        }
    }

    // View Controller

    fun showMainActivity() {
        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra("path", "")
        startActivity(intent)
    }

    fun showSignup(view:View) {
        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra("path", "/users/sign_up")
        startActivity(intent)
    }

    fun showForgotPassword(view:View) {
        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra("path", "/users/password/new")
        startActivity(intent)
    }

    fun showBuyPage(view:View) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://app.company.example/buy"))
        startActivity(intent)
    }

    fun showPolicies(view:View) {
        var path = ""
        // A tag of "0" opens terms and "1" opens the privacy policy; any other tag, including a
        // missing one (which becomes "null"), leaves the path empty.
        when (view.tag.toString()) {
            "0" -> path = "/terms"
            "1" -> path = "/privacy_policy"
        }
        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra("path", path)
        startActivity(intent)
    }

    /**
     * Focus is cleared by default; pass false to empty the field but keep focus.
     */
    fun clearPasswordField(shouldClearFocus: Boolean = true) {
        val passwordFieldEdit = findViewById<EditText>(R.id.passwordInput)
        passwordFieldEdit.text.clear()
        if (shouldClearFocus) {
            passwordFieldEdit.clearFocus()
        }
    }

    private fun hideKeyboard(view: View, hasFocus: Boolean = true) {
        if(hasFocus) {
            // Uses mContext from the base activity; flags of 0 request a plain hide.
            val imm = mContext!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    // Network Calls

    fun loginPressed(view:View) {
        val email = getTextValueFromField(R.id.emailInput)
        val password = getTextValueFromField(R.id.passwordInput)
        try {
            val userDetails = JSONObject()
            userDetails.put("email", email)
            userDetails.put("password", password)
            val parameters = JSONObject()
            parameters.put("user", userDetails)
            val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), parameters.toString())
            login(body, email)

        } catch (err: JSONException) {
            // When JSON building fails, the error is only printed and no request is sent.
            err.printStackTrace()
        }
    }

    private fun login(body: RequestBody, emailText:String) {
        val call = api.login(body)
        // Both callbacks run after the request finishes, so this method returns before any result.
        call.enqueue(object: Callback<ZallemexLoginResponse> {
            override fun onFailure(call: Call<ZallemexLoginResponse>, t: Throwable) {
                // Reached on network or conversion failures, not on HTTP error codes.
                showAlert("Server Error", "It seems like our server is having issues. Please give us a moment.")
            }

            override fun onResponse(call: Call<ZallemexLoginResponse>, response: Response<ZallemexLoginResponse>?) {
                val editor = sharedPreferences!!.edit()
                // The checkbox is read when the response arrives, not when login was pressed.
                val shouldRemember = (rememberMe as CheckBox).isChecked

                // Retrofit gives no body for unsuccessful responses, so a rejected login lands in
                // the else branch with a credentials alert.
                val token = response?.body()?.auth_token
                if (token != null) {
                    val userID = response?.body()?.user_id
                    api.mAuthToken = token
                    val isProd = response?.body()?.is_production
                    editor.putBoolean("remember_me", shouldRemember)
                    editor.putString("auth_token", token)
                    editor.putString("user_id", userID)

                    // A production login saves the email as last_user. A staging login switches
                    // the client to STAGING and keeps the previous last_user.
                    if (isProd!!) {
                        editor.putString("last_user", emailText)
                        editor.putInt("last_server", RestAPI.Environment.PRODUCTION.ordinal)
                    } else {
                        api.setClient(RestAPI.Environment.STAGING)
                        editor.putInt("last_server", RestAPI.Environment.STAGING.ordinal)
                    }
                    // apply saves asynchronously, and the same in-memory values are readable at
                    // once.
                    editor.apply()

                    // The email is kept on screen only when remember-me is ticked; the password is
                    // always cleared.
                    if (!shouldRemember) {
                        findViewById<EditText>(R.id.emailInput).text.clear()
                    }
                    clearPasswordField()
                    showMainActivity()
                } else {
                    showAlert("Login Error", "Your username or password seem to be incorrect!")
                }
            }
        })
    }
}
