/*
 * Adds an OTP account, either typed by hand or read from a QR code, or renames an account that
 * already exists. Callers set existingAccount, editingInfo and otpIndex, which consumeTouchEvents
 * reads to choose the layout and prefill the fields. The right navigation item starts a QR scan;
 * onActivityResult parses the result and, once the user confirms, swaps it into editingInfo. Save
 * in onClick checks the input and then renames, appends editingInfo, or builds a new entry. Each
 * save copies NADataStore's list into NAProperties and leaves through handleBackPress, which
 * reloads the list screen.
 */
package com.cyvotec.naonotp.main

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import auth.otp.core.time.counter.TotpCounter
import com.google.zxing.integration.android.IntentIntegrator
import com.cyvotec.naonotp.R
import com.cyvotec.naonotp.otp.generator.CodeGenerator
import com.cyvotec.naonotp.otp.generator.HashAlgorithm
import com.cyvotec.naonotp.components.BaseFragment
import com.cyvotec.naonotp.components.NANavigationBar
import com.cyvotec.naonotp.components.NAViewController
import com.cyvotec.naonotp.components.NavItem
import com.cyvotec.naonotp.components.NavigationListener
import com.cyvotec.naonotp.datastore.BizDefine
import com.cyvotec.naonotp.datastore.NADataStore
import com.cyvotec.naonotp.datastore.NAOTPInfo
import com.cyvotec.naonotp.datastore.NAProperties
import java.time.Instant
import java.util.regex.Matcher
import java.util.regex.Pattern

class AddOtpView() : BaseFragment(), NavigationListener, View.OnClickListener {
    private lateinit var navigationBar: NANavigationBar
    private lateinit var labelTextView: TextView
    private lateinit var labelTextField: EditText
    private lateinit var issuerLabel: TextView
    private lateinit var issuerTextView: TextView
    private lateinit var secretRoot: LinearLayout
    private lateinit var secretTextView: TextView
    private lateinit var secretTextField: EditText
    private lateinit var saveBtn: Button

    /**
     * When true, the secret row and QR button are hidden and save can only rename the stored
     * entry.
     */
    var existingAccount: Boolean = false
    /**
     * Prefilled entry. When it is non-null, save stores this object (or renames) instead of
     * building a new NAOTPInfo.
     */
    var editingInfo: NAOTPInfo? = null
    /**
     * Index passed to NADataStore.findOPTInfo when renaming an existing account.
     */
    var otpIndex: Int = 0
    /**
     * Cleared when the user accepts a scanned entry.
     */
    var qrPending: Boolean = false

    /**
     * Every exit from this screen comes here, including after a successful save, so the list
     * screen always reloads and shows the added or renamed entry.
     */
    override fun handleBackPress() {
        val imm: InputMethodManager =
            viewController.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // If the view is already gone, a null window token is passed.
        imm.hideSoftInputFromWindow(view?.windowToken, 0)
        val prevView = MainViewRouter.findViewByTag<OtpListFragment>("NAOTPMainView")
        prevView?.reloadOtpList()
        super.handleBackPress()
    }

    /**
     * The request code matches setRequestCode below. Scanned text that fails to parse only raises
     * an alert, and the fields stay as they were.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Scans that are cancelled and results for other request codes are ignored.
        if (requestCode == BizDefine.RequestCode.QRCODE && resultCode == Activity.RESULT_OK) {
            // A null intent or missing extra becomes empty text, so the parser never receives
            // null.
            val result = data?.getStringExtra("SCAN_RESULT").orEmpty()
            val otpInfo = UrlSchemeParser.parseUrlScheme(viewController, result)
            if (otpInfo != null) {
                val msg = getString(R.string.otp_add_apply_secretkey_confirm)
                // The scanned entry replaces editingInfo only when the user answers yes; a no
                // leaves the current fields and editingInfo unchanged.
                NAViewController.showAlert(viewController, message = msg, positive = {
                    qrPending = false
                    editingInfo = otpInfo
                    populateFields()
                }, negative = {})
            }
            else {
                NAViewController.showAlert(viewController,
                    message = getString(R.string.otp_add_Invalid_keyvalue_msg)
                )
            }
        }
    }

    /**
     * Index 0 is the left (back) item and index 1 is the right (QR) item.
     */
    override fun onNavigationClick(selectedIndex: Int) {
        if (selectedIndex == 0) {
            handleBackPress()
        }
        else if (selectedIndex == 1) {
            // 카메라 권한이 없으면 요청하고 스캔하지 않음
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val permissions = arrayOf(
                    Manifest.permission.CAMERA
                )
                // The request asks for the whole array under code 9999 and returns, so no scan
                // starts on this tap; the user taps again after granting.
                var bPermission = true
                for (i in permissions.indices) {
                    if (ContextCompat.checkSelfPermission(
                            viewController,
                            permissions[i]
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        ActivityCompat.requestPermissions(viewController, permissions, 9999)
                        bPermission = false
                        break
                    }
                }
                if (!bPermission) {
                    return
                }
            }
            // The fields are cleared before scanning, but editingInfo is not, so a cancelled scan
            // leaves the fields empty.
            labelTextField.setText("")
            secretTextField.setText("")
            issuerTextView.setText("")
            // The request code here must match the check in onActivityResult, or scan results are
            // dropped.
            IntentIntegrator(viewController)
                .setBarcodeImageEnabled(false)
                .setBeepEnabled(false)
                .setDesiredBarcodeFormats("QR_CODE")
                .setCaptureActivity(NAQRCodeReaderViewController::class.java)
                .setOrientationLocked(false)
                .setRequestCode(BizDefine.RequestCode.QRCODE)
                .initiateScan()
        }
    }

    /**
     * Only the save button has this listener.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.setting_save) {
            val userLabel: String = labelTextField.text.toString()
            val secret: String = secretTextField.text.toString()

            // Checks run in order: empty label, then empty secret, then character set. Only the
            // first failure is reported.
            if (userLabel.isEmpty()) {
                NAViewController.showAlert(viewController,
                    message = getString(R.string.otp_add_input_accountname_msg)
                )
                //empty label warning
            }
            else if (secret.isEmpty()) {
                NAViewController.showAlert(viewController,
                    message = getString(R.string.otp_add_input_secret_msg)
                )
                //empty secret warning
            }
            else {
                // Only ASCII letters and digits are allowed. "ABCD2345" passes, while "ABCD 2345"
                // or "ABCD=" clears the field and shows the invalid-key alert.
                val p: Pattern = Pattern.compile("^[0-9a-zA-Z]+$")
                val m: Matcher = p.matcher(secret)
                if (!m.matches()) {
                    secretTextField.setText("")
                    NAViewController.showAlert(viewController,
                        message = getString(R.string.otp_add_Invalid_keyvalue_msg)
                    )
                }
                else {
                    // With editingInfo set, the secret field holds editingInfo.secret from
                    // populateFields, so the checks above run on that stored secret.
                    if (editingInfo != null) {
                        if (existingAccount) {
                            // A rename only happens when the label actually changed; otherwise
                            // nothing is written, but the screen still closes.
                            if (userLabel.isNotEmpty() && userLabel != editingInfo!!.label) {
                                // The entry is looked up by otpIndex, not by editingInfo. If no
                                // entry is found, nothing is renamed, but the list is still
                                // written back.
                                val findOtp: NAOTPInfo? = NADataStore.findOPTInfo(otpIndex)
                                if (findOtp != null) {
                                    findOtp.label = userLabel
                                }
                                // The whole list is reassigned so NAProperties picks up the
                                // change.
                                NAProperties.otpList = NADataStore.shared.otpList
                            }
                        }
                        else {
                            // Only the label is copied from the form. The stored secret is
                            // editingInfo.secret, even if the text field was edited.
                            editingInfo!!.label = userLabel
                            NADataStore.addLastOPTInfo(editingInfo!!)
                            NAProperties.otpList = NADataStore.shared.otpList
                        }
                    }
                    else {
                        // Both branches give Unix seconds. For example, 5250 ms becomes 5 s
                        // through integer division.
                        val timestamp = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Instant.now()
                            .epochSecond else System.currentTimeMillis() / 1000L
                        var algo: HashAlgorithm = HashAlgorithm.SHA1
                        var counter: Long = 0

                        // The default is matched case-insensitively, and any unmatched name keeps
                        // SHA1.
                        when (BizDefine.OTP_DEFUALT_ALGOLITHM.uppercase()) {
                            "SHA1" -> algo = HashAlgorithm.SHA1
                            "SHA256" -> algo = HashAlgorithm.SHA256
                            "SHA512" -> algo = HashAlgorithm.SHA512
                        }

                        // Every type except exactly "hotp" counts as time-based; hotp keeps
                        // counter 0.
                        if (BizDefine.OTP_DEFUALT_TYPE != "hotp") {
                            counter =
                                TotpCounter.computeCounter(timestamp, BizDefine.OTP_DEFUALT_PEROID)
                        }

                        // The return value of verify is ignored. Only a thrown exception matters,
                        // and it marks the key invalid.
                        var isValidKey = true
                        try {
                            CodeGenerator(algo, BizDefine.OTP_DEFUALT_DISITS)
                                .verify(secret, counter)
                        }
                        catch (e: Exception) {
                            isValidKey = false
                        }

                        if (!isValidKey) {
                            secretTextField.setText("")
                            NAViewController.showAlert(viewController,
                                message = getString(R.string.otp_add_Invalid_keyvalue_msg)
                            )
                            // Returning here skips handleBackPress, so the screen stays open for a
                            // new key.
                            return
                        }
                        // A hand-typed entry is always stored with isUserInput = true.
                        val newInfo = NAOTPInfo(label = userLabel, secret = secret, isUserInput = true)
                        // New entries are appended at the end of the stored list.
                        NADataStore.addLastOPTInfo(newInfo)
                        NAProperties.otpList = NADataStore.shared.otpList
                    }
                    handleBackPress()
                }
            }
        }
    }

    /**
     * The three rows share one item layout, so title and field ids are looked up inside each
     * include, not in the root view.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView: View =
            inflater.inflate(R.layout.content_add_otp, container, false)
        navigationBar = rootView.findViewById(R.id.navigation_bar)
        val issuerRoot: LinearLayout = rootView.findViewById(R.id.setting_issuer_root)
        secretRoot = rootView.findViewById(R.id.setting_secret_root)
        saveBtn = rootView.findViewById(R.id.setting_save)
        val labelInclude: View? = rootView.findViewById(R.id.setting_label_include)
        // The layout must provide all three includes, because consumeTouchEvents uses these fields
        // without checks.
        if (labelInclude != null) {
            labelTextView = labelInclude.findViewById(R.id.item_setting_title)
            labelTextField = labelInclude.findViewById(R.id.item_setting_edittext)
        }
        val issuerInclude: View? = rootView.findViewById(R.id.setting_issuer_include)
        if (issuerInclude != null) {
            issuerLabel = issuerInclude.findViewById(R.id.item_setting_title)
            issuerTextView = issuerInclude.findViewById(R.id.item_setting_value)
        }
        val secretInclude: View? = rootView.findViewById(R.id.setting_secret_include)
        if (secretInclude != null) {
            secretTextView = secretInclude.findViewById(R.id.item_setting_title)
            secretTextField = secretInclude.findViewById(R.id.item_setting_edittext)
        }
        return rootView
    }

    /**
     * Screen setup happens here, after the views exist. The branch depends on existingAccount, so
     * it must be set before this runs.
     */
    override fun consumeTouchEvents() {
        super.consumeTouchEvents()
        // A new account shows the secret row and the QR button; an existing one hides the secret
        // and leaves the right item empty.
        if (!existingAccount) {
            navigationBar.setTitle(getString(R.string.otp_add_input_account_detailinfo))
            secretRoot.visibility = View.VISIBLE
            navigationBar.setLeftItem(NavItem(iconRes = R.drawable.icon_back))
            navigationBar.setRightItem(NavItem(iconRes = R.drawable.bt_qr))
        }
        else {
            navigationBar.setTitle(getString(R.string.otp_add_input_account_detailinfo))
            secretRoot.visibility = View.GONE
            navigationBar.setLeftItem(NavItem(iconRes = R.drawable.btn_top_back_on))
            navigationBar.setRightItem(NavItem())
        }
        // Navigation taps are routed to onNavigationClick.
        navigationBar.listener = this
        navigationBar.setBackgroundColor(Color.WHITE)
        navigationBar.invalidate()
        labelTextView.setText(R.string.otp_add_accountname_label)
        secretTextView.setText(R.string.otp_add_secretkey_label)
        issuerLabel.setText(R.string.otp_add_issuer_label)
        saveBtn.setOnClickListener(this)
        // Fields are prefilled only when an entry was supplied.
        if (editingInfo != null) {
            populateFields()
        }
    }

    /**
     * Copies label, secret and issuer into the form and does nothing when editingInfo is null. The
     * issuer is shown read-only.
     */
    fun populateFields() {
        val info = editingInfo
        if (info != null) {
            labelTextField.setText(info.label)
            secretTextField.setText(info.secret)
            issuerTextView.setText(info.issuer)
        }
    }

    override fun onDestroyViewHook() {
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
    }
}
