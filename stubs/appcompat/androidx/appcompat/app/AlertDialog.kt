// Stand-in for androidx.appcompat's AlertDialog, which no registry here serves: the Builder members that
// MainActivity calls, handed on to the platform's android.app.AlertDialog.Builder.
package androidx.appcompat.app

import android.content.Context
import android.content.DialogInterface

class AlertDialog {
    class Builder(context: Context) {
        private val builder = android.app.AlertDialog.Builder(context)

        fun setTitle(title: CharSequence?): Builder = apply { builder.setTitle(title) }

        fun setMessage(message: CharSequence?): Builder = apply { builder.setMessage(message) }

        fun setPositiveButton(text: CharSequence?, listener: DialogInterface.OnClickListener?): Builder =
            apply { builder.setPositiveButton(text, listener) }

        fun show(): android.app.AlertDialog = builder.show()
    }
}
