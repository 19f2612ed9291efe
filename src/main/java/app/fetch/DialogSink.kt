package app.fetch

// Shows a dialog with up to three buttons; a button without a callback only closes it
interface DialogSink {
    fun showDialog(title: String, msg: String, pos: String?, neutral: String?, neg: String?,
                   onPos: (() -> Unit)?, onNeutral: (() -> Unit)?, onNeg: (() -> Unit)?)
}
