/*
 * Adapts a dialog click into a call on the fragment, passing the measurements, overlay, scale and
 * context fixed at construction along with the dialog and index.
 */
package com.taldefen.roomscanner.photo

import android.content.Context
import android.content.DialogInterface
import com.taldefen.roomscanner.model.Measurement

internal class MeasureDialogClickListener(
    private val fragment: PhotoMeasureFragment,
    private val items: List<Measurement>,
    private val overlay: MeasureOverlayView,
    private val scale: Double,
    private val context: Context,
) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, which: Int) =
        fragment.onMeasureDialogClick(items, overlay, scale, context, di, which)
}
