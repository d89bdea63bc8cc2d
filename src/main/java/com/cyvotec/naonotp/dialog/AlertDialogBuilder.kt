package com.cyvotec.naonotp.dialog

import android.content.Context
import androidx.appcompat.app.AlertDialog

/**
 * The app's alert builder; NAViewController.showAlert chains the AppCompat builder's calls on it.
 */
class AlertDialogBuilder(context: Context) : AlertDialog.Builder(context)
