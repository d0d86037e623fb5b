/*
 * Shows each locally stored room as one row with a summary text and two buttons, rebuilding the
 * whole list from RoomStore when the fragment resumes and after each delete. onViewCreated binds
 * the list container and empty-state text, and refresh fills the container with one inflated
 * item_saved row per room. The design button passes the room id to MainActivity.openDesigner, and
 * the delete button removes the room and redraws.
 */
package com.taldefen.roomscanner.saved

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.taldefen.roomscanner.MainActivity
import com.taldefen.roomscanner.R
import com.taldefen.roomscanner.model.RoomStore
import com.taldefen.roomscanner.model.formatDate
import com.taldefen.roomscanner.model.formatInches
import com.taldefen.roomscanner.model.formatSqFt

/** Lists the rooms stored in the local library. */
class SavedFragment : Fragment() {

    /**
     * Nullable because refresh checks whether the view has been bound before it uses it.
     */
    private var listLayout: LinearLayout? = null
    private var emptyText: TextView? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_saved, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        listLayout = view.findViewById(R.id.saved_list)
        emptyText = view.findViewById(R.id.saved_empty)
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume shows rooms added or changed while the user was on another
        // screen.
        refresh()
    }

    private fun refresh() {
        val ctx = requireContext()
        val rooms = RoomStore.loadAll(ctx)
        // If the list view is not bound, refresh stops here before clearing or adding anything.
        val container = listLayout ?: return
        // Clearing first keeps repeated refreshes from stacking duplicate rows.
        container.removeAllViews()
        emptyText?.visibility = if (rooms.isEmpty()) View.VISIBLE else View.GONE

        for (room in rooms) {
            val row = layoutInflater.inflate(R.layout.item_saved, container, false)
            val text = StringBuilder()
            text.append(room.name).append("\n").append(formatDate(room.createdAt))
            // Any source other than "ar" or "photo", including an unknown value, is labelled
            // Design.
            text.append("  •  ").append(
                when (room.source) {
                    "ar" -> "AR scan"
                    "photo" -> "Photo"
                    else -> "Design"
                }
            )
            // Area and perimeter need at least three corners, so a room with two corners gets
            // neither line.
            if (room.corners.size >= 3) {
                text.append("\n").append(getString(R.string.saved_area, formatSqFt(room.areaSqFt())))
                text.append("  •  ").append(getString(R.string.saved_perimeter, formatInches(room.perimeterIn())))
            }
            if (room.measurements.isNotEmpty()) {
                text.append("\n").append(getString(R.string.saved_measurements, room.measurements.size))
            }
            if (room.items.isNotEmpty()) {
                text.append("  •  ").append(getString(R.string.saved_items, room.items.size))
            }
            row.findViewById<TextView>(R.id.saved_summary).text = text.toString()

            row.findViewById<Button>(R.id.btn_saved_design).setOnClickListener {
                (activity as? MainActivity)?.openDesigner(room.id)
            }
            row.findViewById<Button>(R.id.btn_saved_delete).setOnClickListener {
                RoomStore.delete(ctx, room.id)
                Toast.makeText(ctx, getString(R.string.saved_deleted, room.name), Toast.LENGTH_SHORT).show()
                // Redrawing from the store also shows the empty text once the last room is
                // deleted.
                refresh()
            }
            container.addView(row)
        }
    }
}
