/*
 * Drives a furniture-layout screen: one Room is held in the room field and handed to a PlanView,
 * which draws it and reports selection back through onSelectionChanged into showEditPanel. The
 * width and length fields filled there are the ones applySize later reads. Every edit mutates the
 * item returned by PlanView.selectedItem (or the room's items list) in place and then calls
 * invalidate, so nothing is persisted until saveDesign passes the room to RoomStore.save. A room
 * id left in MainActivity.designRoomId is consumed and cleared both when the view is created and
 * on every resume.
 */
package com.taldefen.roomscanner.design

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.taldefen.roomscanner.MainActivity
import com.taldefen.roomscanner.R
import com.taldefen.roomscanner.model.DesignItem
import com.taldefen.roomscanner.model.Pt
import com.taldefen.roomscanner.model.Room
import com.taldefen.roomscanner.model.RoomStore

/**
 * Interior design: load a room, place + edit furniture.
 * Plain colored rectangles (no 3D models). Add preset + custom
 * items, tap to select, set width/length in the edit panel, tap a
 * color swatch to recolor, rotate (swap width/length), duplicate,
 * delete. Saves the room together with its furniture.
 */
class DesignFragment : Fragment() {

    /**
     * View references are bound in onViewCreated; every use goes through a safe call, so actions
     * taken before binding do nothing.
     */
    private var planView: PlanView? = null
    private var roomNameText: TextView? = null
    private var editPanel: LinearLayout? = null
    private var widthEdit: EditText? = null
    private var lengthEdit: EditText? = null
    private var statusText: TextView? = null
    /**
     * The design being edited; methods that need it return early while it is null.
     */
    private var room: Room? = null

    /**
     * Feeds both the swatch buttons and addItem's default colors, which cycle by item count: with
     * 10 entries, the 11th item (items.size 10) gets palette[0] again.
     */
    private val palette = intArrayOf(
        0xFFE53935.toInt(), 0xFFFB8C00.toInt(), 0xFFFFC828.toInt(),
        0xFF43A047.toInt(), 0xFF00897B.toInt(), 0xFF1E88E5.toInt(),
        0xFF8E24AA.toInt(), 0xFF8D6E63.toInt(), 0xFF90A4AE.toInt(),
        0xFFF5F5F5.toInt()
    )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_design, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        planView = view.findViewById(R.id.design_plan)
        roomNameText = view.findViewById(R.id.design_room_name)
        editPanel = view.findViewById(R.id.design_edit_panel)
        widthEdit = view.findViewById(R.id.design_width_edit)
        lengthEdit = view.findViewById(R.id.design_length_edit)
        statusText = view.findViewById(R.id.design_status)

        // A null selection hides the edit panel.
        planView?.onSelectionChanged = { item -> showEditPanel(item) }
        // Moves need no refresh here, since the edit panel shows only width and length.
        planView?.onItemMoved = { }

        view.findViewById<Button>(R.id.btn_design_load).setOnClickListener { askLoadRoom() }
        view.findViewById<Button>(R.id.btn_design_new).setOnClickListener { newEmptyRoom() }
        view.findViewById<Button>(R.id.btn_design_save).setOnClickListener { saveDesign() }

        // preset adders: label, width, length
        val adders = mapOf(
            R.id.btn_add_sofa to Triple("Sofa", 84.0, 36.0),
            R.id.btn_add_table to Triple("Table", 60.0, 36.0),
            R.id.btn_add_bed to Triple("Bed", 80.0, 60.0),
            R.id.btn_add_toilet to Triple("Toilet", 28.0, 20.0),
            R.id.btn_add_tub to Triple("Tub", 60.0, 30.0),
            R.id.btn_add_vanity to Triple("Vanity", 36.0, 21.0),
            R.id.btn_add_custom to Triple("Item", 24.0, 24.0)
        )
        // The second and third values of each triple become the new item's w and l.
        adders.forEach { (id, triple) ->
            view.findViewById<Button>(id).setOnClickListener {
                addItem(triple.first, triple.second, triple.third)
            }
        }

        // color swatches
        val swatchRow: LinearLayout = view.findViewById(R.id.design_swatches)
        // Each swatch is a 96 by 96 pixel button with no text; tapping it recolors the currently
        // selected item, if any.
        palette.forEach { color ->
            val b = Button(requireContext()).apply {
                setBackgroundColor(color)
                text = ""
                layoutParams = LinearLayout.LayoutParams(96, 96).apply { setMargins(6, 6, 6, 6) }
                setOnClickListener { setSelectedColor(color) }
            }
            swatchRow.addView(b)
        }

        view.findViewById<Button>(R.id.btn_design_apply_size).setOnClickListener { applySize() }
        view.findViewById<Button>(R.id.btn_design_rotate).setOnClickListener { rotateSelected() }
        view.findViewById<Button>(R.id.btn_design_duplicate).setOnClickListener { duplicateSelected() }
        view.findViewById<Button>(R.id.btn_design_delete).setOnClickListener { deleteSelected() }

        // if the activity handed over a room, open it directly
        val handed = (activity as? MainActivity)?.designRoomId
        // A handed-over id takes priority and is cleared first so onResume will not load it again;
        // if RoomStore.load returns null, a new empty room is used instead of falling back to
        // saved rooms.
        if (handed != null) {
            (activity as? MainActivity)?.designRoomId = null
            RoomStore.load(requireContext(), handed)?.let { loadRoom(it) } ?: newEmptyRoom()
        } else {
            // Without a handed id, the first room from loadAll opens, or an empty room when none
            // are stored.
            val last = RoomStore.loadAll(requireContext()).firstOrNull()
            if (last != null) loadRoom(last) else newEmptyRoom()
        }
    }

    override fun onResume() {
        super.onResume()
        // room may have been handed off while hidden
        val handed = (activity as? MainActivity)?.designRoomId
        // Unlike onViewCreated, a failed load here leaves the current room in place.
        if (handed != null) {
            (activity as? MainActivity)?.designRoomId = null
            RoomStore.load(requireContext(), handed)?.let { loadRoom(it) }
        }
    }

    /**
     * Replaces the whole current room and clears the edit panel; callers may overwrite the status
     * message afterwards.
     */
    private fun loadRoom(r: Room) {
        room = r
        planView?.room = r
        roomNameText?.text = r.name
        showEditPanel(null)
        statusText?.text = getString(R.string.design_loaded, r.name)
    }

    private fun newEmptyRoom() {
        // Default room is a 144 by 120 rectangle with corners in order from the origin.
        val r = Room(name = "New design", source = "design").apply {
            corners.addAll(listOf(Pt(0.0, 0.0), Pt(144.0, 0.0), Pt(144.0, 120.0), Pt(0.0, 120.0)))
        }
        loadRoom(r)
        // Overwrites the loaded message that loadRoom just set.
        statusText?.text = getString(R.string.design_new_hint)
    }

    private fun askLoadRoom() {
        val rooms = RoomStore.loadAll(requireContext())
        if (rooms.isEmpty()) {
            Toast.makeText(requireContext(), R.string.design_no_rooms, Toast.LENGTH_SHORT).show()
            return
        }
        // Names are mapped from the same list in order, so the dialog's index picks the matching
        // room.
        val names = rooms.map { it.name }.toTypedArray()
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.design_load_title)
            .setItems(names) { _, which -> loadRoom(rooms[which]) }
            .show()
    }

    /**
     * Position is the mean of the corners: for the default room, (0+144+144+0)/4 = 72 and
     * (0+0+120+120)/4 = 60, matching the fallback used when there are no corners.
     */
    private fun addItem(label: String, w: Double, l: Double) {
        val r = room ?: return
        // place new item at the average of the room's corners
        val cx = if (r.corners.isNotEmpty()) r.corners.map { it.x }.average() else 72.0
        val cy = if (r.corners.isNotEmpty()) r.corners.map { it.y }.average() else 60.0
        // Numbering counts labels with this prefix: with "Sofa 1" and "Sofa 2" present, the new
        // item is "Sofa 3".
        val n = r.items.count { it.label.startsWith(label) }
        val item = DesignItem(
            label = "$label ${n + 1}",
            x = cx, y = cy, w = w, l = l,
            color = palette[r.items.size % palette.size]
        )
        r.items.add(item)
        // The new item is selected directly, and showEditPanel is then called to show its size.
        planView?.selectedId = item.id
        planView?.invalidate()
        showEditPanel(item)
    }

    private fun showEditPanel(item: DesignItem?) {
        // Hiding the panel leaves the status text as it was.
        if (item == null) { editPanel?.visibility = View.GONE; return }
        editPanel?.visibility = View.VISIBLE
        widthEdit?.setText(item.w.toString())
        lengthEdit?.setText(item.l.toString())
        statusText?.text = getString(R.string.design_selected, item.label)
    }

    private fun setSelectedColor(color: Int) {
        val item = planView?.selectedItem() ?: return
        item.color = color
        planView?.invalidate()
    }

    private fun applySize() {
        val item = planView?.selectedItem() ?: return
        val w = widthEdit?.text?.toString()?.toDoubleOrNull()
        val l = lengthEdit?.text?.toString()?.toDoubleOrNull()
        // Both values must parse and lie in the range above 0 up to 600; "0", "700" or text gives
        // a toast and changes nothing.
        if (w == null || l == null || w <= 0 || l <= 0 || w > 600 || l > 600) {
            Toast.makeText(requireContext(), R.string.design_bad_size, Toast.LENGTH_SHORT).show()
            return
        }
        item.w = w
        item.l = l
        planView?.invalidate()
    }

    private fun rotateSelected() {
        val item = planView?.selectedItem() ?: return
        // The fields are refreshed after the swap so a later applySize does not undo the rotation.
        val tmp = item.w; item.w = item.l; item.l = tmp
        widthEdit?.setText(item.w.toString())
        lengthEdit?.setText(item.l.toString())
        planView?.invalidate()
    }

    private fun duplicateSelected() {
        val item = planView?.selectedItem() ?: return
        val r = room ?: return
        // A fresh UUID gives the duplicate its own selection id; it keeps the original's label and
        // color and is offset by 12 on both axes so it is not drawn exactly over the original.
        val copy = item.copy(id = java.util.UUID.randomUUID().toString()).apply {
            x += 12.0; y += 12.0
        }
        r.items.add(copy)
        planView?.selectedId = copy.id
        planView?.invalidate()
        showEditPanel(copy)
    }

    private fun deleteSelected() {
        val item = planView?.selectedItem() ?: return
        // The selection is cleared after removal so selectedItem no longer returns the deleted
        // item.
        room?.items?.remove(item)
        planView?.selectedId = null
        planView?.invalidate()
        showEditPanel(null)
    }

    /**
     * Saves the whole room, items included; the status line and the toast show the same message.
     */
    private fun saveDesign() {
        val r = room ?: return
        RoomStore.save(requireContext(), r)
        statusText?.text = getString(R.string.design_saved, r.name)
        Toast.makeText(requireContext(), getString(R.string.design_saved, r.name), Toast.LENGTH_SHORT).show()
    }
}
