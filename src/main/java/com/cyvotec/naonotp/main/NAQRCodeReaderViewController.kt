/*
 * A scanner screen built on the ZXing CaptureActivity that lays a custom navigation bar over the
 * camera view. The left item, index 0, closes the screen with a slide-down animation. The right
 * item, index 1, turns the flashlight on and off. torchOn tracks which torch call comes next, and
 * the button's selected state follows the light. Decoding and returning the result are left to
 * CaptureActivity.
 */
package com.cyvotec.naonotp.main

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.journeyapps.barcodescanner.CaptureActivity
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.cyvotec.naonotp.R
import com.cyvotec.naonotp.components.NavItem
import com.cyvotec.naonotp.components.NANavigationBar
import com.cyvotec.naonotp.components.NavigationListener

class NAQRCodeReaderViewController : CaptureActivity(), NavigationListener {

    private var barcodeView: DecoratedBarcodeView? = null
    private lateinit var navigationBar: NANavigationBar
    /**
     * True means the next right-button tap switches the light on. It flips after every tap.
     */
    private var torchOn = true

    override fun finish() {
        super.finish()
        // Overriding finish applies the push-down animation on every close, including any finish
        // called by the capture base class.
        overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.capture, null)
        // addContentView places this layout on top of the content the base class already set,
        // rather than replacing it.
        addContentView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        navigationBar = findViewById(R.id.login_setting_navigation_bar)
        navigationBar.setTitle(getString(R.string.qrcode_title))
        navigationBar.setLeftItem(NavItem(iconRes = R.drawable.icon_back))
        navigationBar.setRightItem(NavItem(iconRes = R.drawable.btn_shot))
        navigationBar.listener = this
        navigationBar.setBackgroundColor(Color.WHITE)
        navigationBar.invalidate()

        val barcodeScannerView = findViewById<View>(R.id.zxing_barcode_scanner)
        barcodeView = barcodeScannerView as DecoratedBarcodeView?
        barcodeView?.setStatusText("")
    }

    override fun onNavigationClick(index: Int) {
        when (index) {
            0 -> {
                finish()
            }
            1 -> {
                if (torchOn) {
                    barcodeView?.setTorchOn()
                    torchOn = false
                    // The selected button state marks that the light is now on.
                    navigationBar.getRightButton().isSelected = true
                } else {
                    barcodeView?.setTorchOff()
                    torchOn = true
                    navigationBar.getRightButton().isSelected = false
                }
            }
        }
    }
}
