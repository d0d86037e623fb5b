/*
 * Shows one stored room either as a panorama walked frame by frame or as a sequence of its saved
 * photos, each with the objects detected in it. The room spinner, the prev/next buttons, swipes
 * and the mode button all lead into loadRoom, stepFrame and applyMode. Together these keep the
 * current room, the frame and shot lists and their indices in step, and refresh the labels.
 * loadRoom sets the lists and photoMode before applyMode draws. applyShot drops unreadable photos
 * and falls back to the panorama once none remain. onResume re-reads the room from RoomStore.
 */
package com.taldefen.roomscanner.pano

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.taldefen.roomscanner.MainActivity
import com.taldefen.roomscanner.R
import com.taldefen.roomscanner.model.AnchorKind
import com.taldefen.roomscanner.model.KnownObject
import com.taldefen.roomscanner.model.PhotoShot
import com.taldefen.roomscanner.model.Room
import com.taldefen.roomscanner.model.RoomStore
import com.taldefen.roomscanner.model.formatInches
import com.taldefen.roomscanner.model.formatSqFt
import java.io.File

/**
 * Pano walkthrough of one scanned room.
 *
 * Two ways to walk the room:
 *  - model: step through the room's pano frames, or drag the view freely.
 *  - photos: step or swipe through the photos shot in the room, each with
 *    the objects detected in it.
 */
class PanoFragment : Fragment() {

    /**
     * View references are assigned in onViewCreated, and every use goes through ?. so a missing
     * view is skipped.
     */
    private var panoView: PanoView? = null
    private var shotView: ShotView? = null
    private var roomSpinner: Spinner? = null
    private var frameLabel: TextView? = null
    private var statusText: TextView? = null
    private var hintText: TextView? = null
    private var hintBottomText: TextView? = null
    private var btnPanoMode: Button? = null

    private var rooms: List<Room> = emptyList()
    private var room: Room? = null
    // Pano frames of the current room.
    private var frames: List<PanoFrame> = emptyList()
    /**
     * Index into frames. stepFrame wraps it and applyFrame clamps it before use.
     */
    private var frameIndex = 0
    // Photo mode: walking the individual shots instead of the panorama.
    private var photoMode = false
    private var shotEntries: List<ShotEntry> = emptyList()
    /**
     * Index into shotEntries, wrapped by stepFrame and clamped by applyShot.
     */
    private var shotIndex = 0
    // Ignore spinner callbacks until the initial selection has settled.
    private var spinnerReady = false

    /**
     * Pairs a shot with the known objects whose photoIndex equals that shot's index.
     */
    private data class ShotEntry(val shot: PhotoShot, val objects: List<KnownObject>)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_pano, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        panoView = view.findViewById(R.id.pano_view)
        shotView = view.findViewById(R.id.pano_shot_view)
        roomSpinner = view.findViewById(R.id.pano_room_spinner)
        frameLabel = view.findViewById(R.id.pano_frame_label)
        statusText = view.findViewById(R.id.pano_status)
        hintText = view.findViewById(R.id.pano_hint)
        hintBottomText = view.findViewById(R.id.pano_hint_bottom)
        btnPanoMode = view.findViewById(R.id.btn_pano_mode)

        btnPanoMode?.setOnClickListener {
            // Flipping the flag alone changes nothing on screen; applyMode swaps the visible view
            // and labels.
            photoMode = !photoMode
            applyMode()
        }

        /**
         * The shot view is only visible in photo mode, so a swipe steps through shots, with delta
         * as the direction.
         */
        shotView?.onSwipe = { delta -> stepFrame(delta) }
        panoView?.setOnUserMoved { showFreeViewLabel() }

        /**
         * Both buttons step whichever list the current mode walks: shots in photo mode, frames
         * otherwise.
         */
        view.findViewById<Button>(R.id.btn_pano_prev).setOnClickListener { stepFrame(-1) }
        view.findViewById<Button>(R.id.btn_pano_next).setOnClickListener { stepFrame(1) }
        view.findViewById<Button>(R.id.btn_pano_reload).setOnClickListener { reloadCurrentRoom() }

        roomSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, v: View?, pos: Int, id: Long) {
                // Selections made while refreshRoomList rebuilds the adapter are ignored, and the
                // bounds check skips positions outside the current rooms list.
                if (!spinnerReady) return
                if (pos in rooms.indices) loadRoom(rooms[pos])
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }

        /**
         * The room id handed over by MainActivity is cleared once read, so it selects a room only
         * on this first list build.
         */
        val handed = (activity as? MainActivity)?.panoRoomId
        if (handed != null) (activity as? MainActivity)?.panoRoomId = null
        refreshRoomList(handed)
    }

    override fun onResume() {
        super.onResume()
        // Re-reads the stored room every time the fragment resumes, so changes saved elsewhere
        // show up.
        reloadCurrentRoom()
    }

    private fun refreshRoomList(selectId: String? = null) {
        rooms = RoomStore.loadAll(requireContext())
        val names = rooms.map { it.name }.toTypedArray()
        val adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, names)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        roomSpinner?.adapter = adapter
        spinnerReady = false
        // Example: with three rooms and a selectId that matches none, indexOfFirst gives -1, which
        // is coerced to 0, so the first room loads. Only an empty list keeps -1 and shows the
        // no-room state.
        val index = when {
            rooms.isEmpty() -> -1
            selectId != null -> rooms.indexOfFirst { it.id == selectId }.coerceAtLeast(0)
            room != null -> rooms.indexOfFirst { it.id == room?.id }.coerceAtLeast(0)
            else -> 0
        }
        if (index >= 0) {
            roomSpinner?.setSelection(index)
            loadRoom(rooms[index])
        } else {
            room = null
            showNoRoom()
        }
        spinnerReady = true
    }

    private fun loadRoom(r: Room) {
        room = r
        frames = framesFor(r)
        frameIndex = 0
        // Keep only shots whose photo file actually exists on disk, each with
        // the items detected in it, ordered by shot index.
        val ctx = context
        // Example: shots with indices 3 and 1 whose files exist, plus one with an empty photoFile,
        // give two entries ordered 1 then 3.
        shotEntries = if (ctx == null) emptyList() else r.shots
            .filter { it.photoFile.isNotEmpty() && File(ctx.filesDir, it.photoFile).exists() }
            .map { shot -> ShotEntry(shot, r.knownObjects.filter { it.photoIndex == shot.index }) }
            .sortedBy { it.shot.index }
        shotIndex = 0
        // A scan with photos but no mapped shell walks straight into photo
        // mode; anything else starts in the panorama.
        photoMode = shotEntries.isNotEmpty() && r.corners.size < 3
        btnPanoMode?.visibility = if (shotEntries.isEmpty()) View.GONE else View.VISIBLE
        applyMode()
        // The status text is filled with the room name, formatted area, formatted perimeter and
        // the count of room items.
        statusText?.text = getString(
            R.string.pano_status, r.name, formatSqFt(r.areaSqFt()), formatInches(r.perimeterIn()), r.items.size
        )
    }

    private fun applyMode() {
        if (photoMode) {
            panoView?.visibility = View.GONE
            shotView?.visibility = View.VISIBLE
            btnPanoMode?.setText(R.string.pano_mode_model)
            hintBottomText?.setText(R.string.pano_photo_hint)
            applyShot()
        } else {
            shotView?.visibility = View.GONE
            panoView?.visibility = View.VISIBLE
            panoView?.setRoom(room)
            btnPanoMode?.setText(R.string.pano_mode_photos)
            hintBottomText?.setText(R.string.pano_hint)
            applyFrame()
        }
        // Whatever the mode, the empty-state hint is never relevant once a
        // room is loaded.
        hintText?.visibility = View.GONE
    }

    private fun applyShot() {
        // Without an attached context no photo can be loaded, so the call returns with nothing
        // changed.
        val ctx = context ?: return
        if (shotEntries.isEmpty()) {
            // No usable shots left — fall back to the panorama.
            photoMode = false
            applyMode(); return
        }
        // The clamp is needed because the list may have shrunk since shotIndex was last set.
        shotIndex = shotIndex.coerceIn(shotEntries.indices)
        val entry = shotEntries[shotIndex]
        val sv = shotView ?: return
        // When loadShot reports failure, the entry is removed and the call repeats on its
        // neighbour. Example: three entries with index 2 failing leaves two entries, and the index
        // clamps to 1. Each retry removes one entry, so the loop ends.
        if (!sv.loadShot(entry.shot, ctx.filesDir)) {
            // Unreadable photo — drop it from the walk.
            shotEntries = shotEntries.filterIndexed { i, _ -> i != shotIndex }
            if (shotEntries.isEmpty()) { photoMode = false; applyMode() }
            else { shotIndex = shotIndex.coerceIn(shotEntries.indices); applyShot() }
            return
        }
        // Uses the short name of the AnchorKind whose key matches, otherwise the raw anchor key in
        // upper case.
        val kind = AnchorKind.entries.firstOrNull { it.key == entry.shot.anchorKind }
        sv.anchorLabel = kind?.short ?: entry.shot.anchorKind.uppercase()
        sv.objects = entry.objects
        // Arguments are the 1-based position, the shot count, and the anchor label joined to the
        // object count.
        frameLabel?.text = getString(
            R.string.pano_photo_frame,
            shotIndex + 1, shotEntries.size,
            sv.anchorLabel + " · " + getString(R.string.pano_photo_objects, entry.objects.size)
        )
    }

    private fun showNoRoom() {
        // Clears both lists and leaves photo mode, so later stepFrame calls return without doing
        // anything.
        frames = emptyList()
        shotEntries = emptyList()
        photoMode = false
        btnPanoMode?.visibility = View.GONE
        panoView?.setRoom(null)
        panoView?.visibility = View.GONE
        shotView?.visibility = View.GONE
        frameLabel?.text = ""
        statusText?.text = ""
        hintText?.visibility = View.VISIBLE
    }

    // Reload the active room's record from disk, same as a fresh load. If
    // it's gone, fall back to whatever room loads first. refreshRoomList re-reads the rooms,
    // rebuilds the spinner (a save elsewhere may have reordered or removed rooms) and keeps the
    // active room selected by id; a stale id matches nothing and falls back to index 0.
    private fun reloadCurrentRoom() {
        refreshRoomList()
    }

    private fun applyFrame() {
        // With no frames, the pano view and label keep whatever they showed before.
        if (frames.isEmpty()) return
        frameIndex = frameIndex.coerceIn(frames.indices)
        panoView?.setFrame(frames[frameIndex])
        frameLabel?.text = getString(
            R.string.pano_frame, frameIndex + 1, frames.size, frames[frameIndex].name
        )
    }

    private fun stepFrame(delta: Int) {
        if (photoMode) {
            if (shotEntries.isEmpty()) return
            // Kotlin mod with a positive size never returns a negative result, so stepping wraps.
            // Example: index 0, delta -1, size 5 gives 4.
            shotIndex = (shotIndex + delta).mod(shotEntries.size)
            applyShot()
            return
        }
        if (frames.isEmpty()) return
        frameIndex = (frameIndex + delta).mod(frames.size)
        applyFrame()
    }

    // The user moved the pano view by hand, so it no longer shows a frame.
    private fun showFreeViewLabel() {
        // In photo mode the label describes the current shot, so it is left as is.
        if (photoMode) return
        frameLabel?.text = getString(R.string.pano_free)
    }
}
