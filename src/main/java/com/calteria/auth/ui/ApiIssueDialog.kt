/*
 * Tells the user that the API needs an update and points them at the stored update URL. The
 * companion show() chooses between a framework DialogFragment and a toast. The dialog reads the
 * URL from Storage in onCreateDialog and opens it from the positive button. On dismiss it may
 * finish the host activity, depending on the flag that show() packed into its arguments.
 */
package com.calteria.auth.ui

import android.app.Activity
import android.app.Dialog
import android.app.DialogFragment
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import com.calteria.auth.R
import com.calteria.auth.util.InjectorUtil
import com.calteria.auth.util.Utils
import com.calteria.auth.util.showToast

class ApiIssueDialog : DialogFragment() {

    companion object {

        private const val TAG = "ApiIssueDialog"

        private const val ARG_FINISH_ON_DISMISS = "arg_finish_on_dismiss"

        /**
         * Shows the dialog if [ctx] is an activity without this dialog already attached,
         * otherwise shows the message as a toast.
         */
        fun show(ctx: Context, finishOnDismiss: Boolean = false) {
            // The tag lookup keeps repeated calls from stacking more than one copy of the dialog;
            // when a copy is already attached, the call falls through to the toast instead.
            if (ctx is Activity && ctx.fragmentManager.findFragmentByTag(TAG) == null) {
                ApiIssueDialog().apply {
                    // The flag travels in the arguments so it survives the fragment being
                    // recreated, and onDismiss reads it back from there.
                    arguments = bundleOf(Pair(ARG_FINISH_ON_DISMISS, finishOnDismiss))
                }.show(ctx.fragmentManager, TAG)
                return
            }
            val apiUpdateUrl = InjectorUtil.provideStorage(ctx).getApiUpdateUrl()
            val msg = ctx.getString(R.string.com_calteria_sdk_api_issue_dialog_message, apiUpdateUrl)
            ctx.showToast(msg, Toast.LENGTH_LONG)
        }

    }

    @Suppress("DEPRECATION")
    @Deprecated("Deprecated in Java")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val apiUpdateUrl = InjectorUtil.provideStorage(activity).getApiUpdateUrl()
        val msg = getString(R.string.com_calteria_sdk_api_issue_dialog_message, apiUpdateUrl)
        val alertDialog = AlertDialog.Builder(activity)
            .setTitle(R.string.com_calteria_sdk_api_issue_dialog_title)
            .setMessage(msg)
            .setPositiveButton(R.string.com_calteria_sdk_api_issue_dialog_pos_button) { _, _ ->
                Utils.launchUrl(activity, apiUpdateUrl!!)
            }
            .create()
        // The dialog's buttons exist only once it is shown, so the accent color is applied in the
        // show listener.
        alertDialog.setOnShowListener {
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(ContextCompat.getColor(activity, R.color.com_calteria_sdk_color_accent))
        }
        return alertDialog
    }

    @Suppress("DEPRECATION")
    @Deprecated("Deprecated in Java")
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Reading with a false default means a dialog whose arguments lack the flag leaves the
        // activity open.
        if (arguments.getBoolean(ARG_FINISH_ON_DISMISS, false)) {
            activity?.finish()
        }
    }

}
