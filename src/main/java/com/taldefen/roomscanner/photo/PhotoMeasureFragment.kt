/*
 * Photo-measure tab: a photo from the camera app or the gallery goes to the MeasureOverlayView,
 * a reference object found in it (or calibrated by hand) sets inches per pixel, and lines,
 * outlines and lassoed objects are measured on it. Objects stored in one photo carry the scale
 * to the next photo of a walk. The result is saved as a Room, and the session survives restarts.
 */
package com.taldefen.roomscanner.photo

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.PointF
import android.graphics.RectF
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import com.taldefen.roomscanner.R
import com.taldefen.roomscanner.model.AnchorKind
import com.taldefen.roomscanner.model.AnchorPrefs
import com.taldefen.roomscanner.model.KnownObject
import com.taldefen.roomscanner.model.Measurement
import com.taldefen.roomscanner.model.PhotoShot
import com.taldefen.roomscanner.model.Pt
import com.taldefen.roomscanner.model.RollPrefs
import com.taldefen.roomscanner.model.Room
import com.taldefen.roomscanner.model.RoomStore
import com.taldefen.roomscanner.model.RoomType
import com.taldefen.roomscanner.model.anchorsForRoomType
import com.taldefen.roomscanner.model.formatInches
import com.taldefen.roomscanner.model.formatSqFt
import java.io.File
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.hypot

/**
 * Bundle key for the camera output path, kept because the fragment can be recreated while the
 * camera app is in front and before takePhoto's callback runs.
 */
private const val KEY_PENDING_PHOTO = "pending_photo_path"

/**
 * photoIndex, storedObjects, shots and the chain fields belong to one walk and are reset together
 * by the new-walk button; the overlay holds the per-photo scale and drawn points.
 */
class PhotoMeasureFragment : Fragment() {

    private var overlay: MeasureOverlayView? = null
    private var readout: TextView? = null
    private var walkStatus: TextView? = null
    private var roomTypeSpinner: Spinner? = null
    /**
     * A non-null bitmap means a photo is on screen; calibration, modes and saving refuse to act
     * while it is null.
     */
    private var bitmap: Bitmap? = null
    private var photoSource: File? = null
    /**
     * Set just before the camera is launched and cleared in its callback or when the launch fails.
     */
    private var pendingPhoto: File? = null
    private var roomType = RoomType.ROOM
    private var anchorKind: AnchorKind? = null
    /**
     * Only whether this list is empty reaches the saved session, as "none" or "found".
     */
    private var detections: List<Detection> = emptyList()
    private var photoIndex = 0
    private var activeRoomId: String? = null
    private var activeRoomName: String? = null
    private var chainedFromLabel: String? = null
    /**
     * -1 means the current scale was not taken from a stored object; otherwise it is that object's
     * photoIndex.
     */
    private var chainedFromPhoto = -1
    /**
     * The object the user is asked to tap when automatic matching finds nothing.
     */
    private var chainSource: KnownObject? = null
    private val storedObjects = mutableListOf<KnownObject>()
    private val shots = mutableListOf<PhotoShot>()
    /**
     * One worker thread runs detection, chain matching and lasso scans one at a time off the main
     * thread; results come back through main, and onDestroy shuts the worker down.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    /**
     * Launchers are registered as fields because AndroidX requires them to be registered before
     * the fragment starts.
     */
    private val pickPhoto = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) loadFromUri(uri)
    }
    private val takePhoto = registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val f = pendingPhoto
        pendingPhoto = null
        if (ok && f != null && f.exists()) loadPhoto(f) else toast(getString(R.string.photo_capture_fail))
    }
    private val cameraPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) launchCamera() else toast(getString(R.string.photo_need_camera_perm))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_photo, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Brings back the camera output path after recreation, so takePhoto's callback still finds
        // its file.
        pendingPhoto = savedInstanceState?.getString(KEY_PENDING_PHOTO)?.let { File(it) }
        overlay = view.findViewById(R.id.photo_overlay)
        readout = view.findViewById(R.id.photo_readout)
        walkStatus = view.findViewById(R.id.photo_walk_status)
        roomTypeSpinner = view.findViewById(R.id.room_type_spinner)
        val ov = overlay!!
        // Grid spacing of 12 inches, one foot.
        ov.gridUnitIn = 12.0
        // Overlay touches come back here: any state change refreshes the readout, a tap on the
        // candidate confirms it, a finished lasso starts a scan, and a chain tap tries a match
        // near that point.
        ov.onStateChanged = { onOverlayChanged() }
        ov.onCandidateTap = { placeCandidate() }
        ov.onLassoDone = { rect -> startMeasure(rect) }
        ov.onChainDotTap = { p -> chainTap(p) }

        roomTypeSpinner?.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item,
            RoomType.values().map { it.label })
        // Spinner positions follow RoomType.values() order, so the selection and the listener map
        // the same position to the same enum value.
        roomTypeSpinner?.setSelection(RoomType.values().indexOf(roomType))
        roomTypeSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, v: View?, pos: Int, id: Long) { roomType = RoomType.values()[pos] }
            override fun onNothingSelected(parent: AdapterView<*>) {}
        }
        val anchorSpinner = view.findViewById<Spinner>(R.id.anchor_spinner)
        anchorSpinner.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item,
            AnchorPrefs.ANCHORS.map { it.label })
        // Clamps the stored index to a valid position in the anchor list.
        anchorSpinner.setSelection(AnchorPrefs.selectedIndex(requireContext()).coerceIn(AnchorPrefs.ANCHORS.indices))
        val sizeEdit = view.findViewById<EditText>(R.id.anchor_size_edit)
        view.findViewById<Button>(R.id.btn_anchor_set).setOnClickListener {
            // A size that does not parse is saved as 0.0; the photo is rescaled at once only when
            // an anchor is already placed or calibration mode is on.
            AnchorPrefs.save(requireContext(), anchorSpinner.selectedItemPosition, sizeEdit.text.toString().toDoubleOrNull() ?: 0.0)
            if (ov.anchorState == MeasureOverlayView.ANCHOR_PLACED || ov.mode == MeasureOverlayView.MODE_CALIBRATE) calibrateManual()
        }

        view.findViewById<Button>(R.id.btn_photo_take).setOnClickListener {
            // With permission the camera starts directly; otherwise the request is made and its
            // callback launches the camera.
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) launchCamera()
            else cameraPermission.launch(Manifest.permission.CAMERA)
        }
        view.findViewById<Button>(R.id.btn_photo_pick).setOnClickListener { pickPhoto.launch("image/*") }
        view.findViewById<Button>(R.id.btn_photo_calibrate).setOnClickListener { calibrateManual() }
        view.findViewById<Button>(R.id.btn_photo_measure).setOnClickListener { setMode(MeasureOverlayView.MODE_MEASURE) }
        view.findViewById<Button>(R.id.btn_photo_outline).setOnClickListener { setMode(MeasureOverlayView.MODE_OUTLINE) }
        view.findViewById<Button>(R.id.btn_photo_lasso).setOnClickListener {
            if (ov.inchesPerPixel <= 0) toast(getString(R.string.photo_lasso_need_cal)) else setMode(MeasureOverlayView.MODE_LASSO)
        }
        view.findViewById<Button>(R.id.btn_photo_undo).setOnClickListener { ov.undoLast() }
        view.findViewById<Button>(R.id.btn_photo_clear).setOnClickListener { ov.clearAll(); ClearDetectionsAction(this).invoke() }
        view.findViewById<Button>(R.id.btn_photo_save).setOnClickListener { askSave() }
        view.findViewById<Button>(R.id.btn_photo_new_walk).setOnClickListener {
            // Clears the walk but leaves the shown photo and its scale; persist then saves the
            // reset session.
            storedObjects.clear(); shots.clear(); photoIndex = 0; activeRoomId = null; activeRoomName = null
            chainedFromLabel = null; chainedFromPhoto = -1
            toast(getString(R.string.photo_new_walk_started)); updateWalkStatus(); persist()
        }
        restore()
        updateWalkStatus()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        pendingPhoto?.let { outState.putString(KEY_PENDING_PHOTO, it.absolutePath) }
    }

    override fun onDestroy() { super.onDestroy(); worker.shutdown() }

    private fun toast(msg: String) { context?.let { Toast.makeText(it, msg, Toast.LENGTH_SHORT).show() } }

    private fun launchCamera() {
        // Timestamped file under filesDir/photos, with the folder created first; the FileProvider
        // authority must match the provider the app declares.
        val f = File(requireContext().filesDir, "photos/capture-${System.currentTimeMillis()}.jpg").also { it.parentFile?.mkdirs() }
        pendingPhoto = f
        val uri = FileProvider.getUriForFile(requireContext(), requireContext().packageName + ".fileprovider", f)
        // launch throws when no app can handle the capture; the pending path is then dropped.
        try { takePhoto.launch(uri) } catch (e: Exception) { pendingPhoto = null; toast(getString(R.string.photo_no_camera_app)) }
    }

    private fun loadFromUri(uri: Uri) {
        // The picked content is copied into a private file because loadPhoto and persist work on
        // Files, not Uris.
        val dest = File(requireContext().filesDir, "photos/picked-${System.currentTimeMillis()}.jpg").also { it.parentFile?.mkdirs() }
        try {
            // A null stream from openInputStream fails at !!, and the catch turns it into the
            // load-failure toast.
            requireContext().contentResolver.openInputStream(uri)!!.use { inp -> dest.outputStream().use { inp.copyTo(it) } }
        } catch (e: Exception) { toast(getString(R.string.photo_load_fail)); return }
        loadPhoto(dest)
    }

    /** Shows a new photo of the walk and starts looking for its scale. */
    private fun loadPhoto(f: File) {
        val b = BitmapFactory.decodeFile(f.absolutePath)
        if (b == null) { toast(getString(R.string.photo_load_fail)); return }
        // The first photo keeps index 0 and each later one adds 1, so the third photo of a walk
        // gets index 2.
        if (bitmap != null) photoIndex++
        updateWalkStatus()
        showBitmap(b, f)
        // Once objects are stored, the scale is sought by matching them in the new photo;
        // otherwise the reference detector runs.
        if (storedObjects.isNotEmpty()) runChainMatch(b) else runDetection(b)
        // Passing f tells persist to store this new photo with the session.
        persist(f)
    }

    private fun showBitmap(b: Bitmap, f: File) {
        bitmap = b; photoSource = f
        val ov = overlay ?: return
        // The scale is reset to 0 so measuring, lasso and saving refuse until this photo is
        // calibrated.
        ov.twoTapCalibrate = false
        ov.setBitmap(b)
        ov.inchesPerPixel = 0.0
        ov.mode = MeasureOverlayView.MODE_CALIBRATE
    }

    private fun runDetection(b: Bitmap) {
        readout?.text = getString(R.string.photo_detecting)
        // Only the reference kinds returned for the chosen room type are searched for.
        val kinds = anchorsForRoomType(roomType)
        worker.execute {
            val found = AnchorDetect.detect(b, kinds)
            main.post(DetectionsAction(this, found, storedObjects.toList())::invoke)
        }
    }

    /** Shows the best detection as a candidate anchor, or asks for a manual calibration. */
    fun applyDetections(list: List<Detection>, chained: Boolean) {
        // Stored before the overlay check, so the list is kept even when the view is gone.
        detections = list
        val ov = overlay ?: return
        // The first entry is used; the order of the list comes from the caller.
        val best = list.firstOrNull()
        if (best == null) {
            // With nothing found, manual calibration starts only when a photo is shown and the
            // call is not part of a chain attempt.
            if (bitmap != null && !chained) { calibrateManual(); readout?.text = getString(R.string.photo_anchor_not_found) }
            return
        }
        // The candidate is only shown here; no scale is set until the user taps it and
        // placeCandidate runs.
        anchorKind = best.kind
        ov.calRect = RectF(best.rect)
        ov.anchorLabel = best.kind.short
        ov.anchorState = MeasureOverlayView.ANCHOR_CANDIDATE
        ov.mode = MeasureOverlayView.MODE_CALIBRATE
        readout?.text = getString(R.string.photo_anchor_candidate, best.kind.label)
    }

    private fun placeCandidate() {
        val kind = anchorKind ?: return
        // The roll width must be confirmed once; the dialog calls placeCandidate again after
        // saving it.
        if (kind == AnchorKind.TP_ROLL && !RollPrefs.isConfirmed(requireContext())) { askRollWidth { placeCandidate() }; return }
        val ov = overlay ?: return
        if (kind.twoTap) {
            // Two-tap kinds take their scale from two taps, which onOverlayChanged handles, so the
            // tap points are cleared here and no scale is set yet.
            ov.twoTapCalibrate = true; ov.calFaceWIn = kind.faceWIn; ov.calFaceHIn = kind.faceHIn; ov.calKnownIn = kind.sizeIn
            ov.setCalPoints(emptyList())
            readout?.text = kind.twoTapHint
            return
        }
        val size = if (kind == AnchorKind.TP_ROLL) RollPrefs.widthIn(requireContext()) else kind.sizeIn
        val px = if (kind.useHeight) ov.calRect.height() else ov.calRect.width()
        // Inches per pixel is the known size over the box side, for example 4.5 in over 90 px
        // gives 0.05.
        setScale(size / px, kind.short)
        ov.anchorState = MeasureOverlayView.ANCHOR_PLACED
        readout?.text = getString(R.string.photo_anchor_found, kind.label)
    }

    private fun askRollWidth(then: () -> Unit) {
        // The default is filled in; a value that does not parse or is not positive is not saved,
        // and then is not run.
        val edit = EditText(requireContext()).apply { setText(RollPrefs.DEFAULT_WIDTH_IN.toString()) }
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.roll_confirm_title).setMessage(R.string.roll_confirm_msg).setView(edit)
            .setPositiveButton(R.string.ok) { _, _ ->
                val w = edit.text.toString().toDoubleOrNull()
                if (w == null || w <= 0) { toast(getString(R.string.roll_invalid)); return@setPositiveButton }
                RollPrefs.save(requireContext(), w); toast(getString(R.string.roll_saved, formatInches(w))); then()
            }
            .setNegativeButton(R.string.use_default) { _, _ -> RollPrefs.save(requireContext(), RollPrefs.DEFAULT_WIDTH_IN); then() }
            .show()
    }

    /** Manual calibration: the drag rectangle stands for the anchor chosen in the spinner. */
    private fun calibrateManual() {
        val ov = overlay ?: return
        if (bitmap == null) { toast(getString(R.string.photo_no_photo)); return }
        val a = AnchorPrefs.selected(requireContext())
        // anchorKind comes from the selected index, while the label and the choice of side come
        // from the selected anchor.
        anchorKind = AnchorPrefs.kindFor(AnchorPrefs.selectedIndex(requireContext()))
        ov.twoTapCalibrate = false
        ov.anchorLabel = a.short
        // ANCHOR_AUTO makes every later drag of the rectangle rescale through onOverlayChanged and
        // scaleFromCalRect.
        ov.anchorState = MeasureOverlayView.ANCHOR_AUTO
        ov.mode = MeasureOverlayView.MODE_CALIBRATE
        scaleFromCalRect()
    }

    /** Scale from the drag rectangle standing for the anchor chosen in the spinner. */
    private fun scaleFromCalRect() {
        val ov = overlay ?: return
        val a = AnchorPrefs.selected(requireContext())
        val px = if (a.useHeight) ov.calRect.height() else ov.calRect.width()
        // A rectangle with a zero or negative side is skipped, so no division by zero occurs.
        if (px > 0) setScale(AnchorPrefs.effectiveSizeIn(requireContext()) / px, a.short)
    }

    private fun setScale(ipp: Double, label: String) {
        overlay?.inchesPerPixel = ipp
        overlay?.anchorLabel = label
        // The readout shows inches per 100 pixels: a scale of 0.05 reads as 5 inches.
        readout?.text = getString(R.string.photo_scale_simple, formatInches(ipp * 100))
        persist()
    }

    private fun setMode(mode: Int) {
        val ov = overlay ?: return
        if (bitmap == null) { toast(getString(R.string.photo_no_photo)); return }
        // The photo is checked before the scale, so without a photo the no-photo message wins.
        if (ov.inchesPerPixel <= 0) { toast(getString(R.string.photo_no_cal)); return }
        ov.mode = mode
        onOverlayChanged()
    }

    private fun onOverlayChanged() {
        val ov = overlay ?: return
        when (ov.mode) {
            MeasureOverlayView.MODE_CALIBRATE -> if (ov.twoTapCalibrate) {
                // Two taps give scale = known inches / tap distance, for example 10 in over 200 px
                // is 0.05; the anchor box is then replaced by the overlay's effective rectangle
                // and marked placed.
                if (ov.calPoints.size < 2) readout?.text = getString(R.string.photo_tap_one_more)
                else { setScale(ov.calKnownIn / ov.calTapDistancePx(), ov.anchorLabel); ov.calRect = ov.effectiveAnchorRect(); ov.anchorState = MeasureOverlayView.ANCHOR_PLACED }
            } else if (ov.anchorState == MeasureOverlayView.ANCHOR_AUTO) scaleFromCalRect()
            // Pixel length times the scale: points (0,0) and (300,400) are 500 px apart, which at
            // 0.05 gives 25 in.
            MeasureOverlayView.MODE_MEASURE -> ov.activeMeasurePair()?.let { (a, b) ->
                readout?.text = getString(R.string.photo_measure_line, formatInches(hypot((b.x - a.x).toDouble(), (b.y - a.y).toDouble()) * ov.inchesPerPixel))
            }
            MeasureOverlayView.MODE_OUTLINE -> {
                // Outline pixels are turned into inches; the temporary Room serves only to compute
                // perimeter and area and is never saved.
                val pts = ov.outlinePoints.map { Pt(it.x * ov.inchesPerPixel, it.y * ov.inchesPerPixel) }
                val r = Room(name = "tmp", source = "photo", corners = pts.toMutableList())
                readout?.text = getString(R.string.photo_outline_perimeter, formatInches(r.perimeterIn())) + "\n" +
                    getString(R.string.photo_outline_area, formatSqFt(r.areaSqFt()))
            }
        }
        // Every overlay change is persisted, whatever the mode.
        persist()
    }

    private fun startMeasure(rect: RectF) {
        val ov = overlay ?: return
        val b = bitmap ?: return
        if (ov.inchesPerPixel <= 0) { toast(getString(R.string.photo_lasso_need_cal)); return }
        // The rect is copied so later lasso edits cannot change the running job.
        worker.execute(MeasureRunnable(this, RectF(rect), ov.inchesPerPixel, b, b.width, b.height))
    }

    /** Off the main thread: finds the objects inside the lasso and offers their sizes. */
    fun runMeasureTask(rect: RectF, scale: Double, bitmap: Bitmap, width: Int, height: Int) {
        // Left and top are clamped into the bitmap, and width and height into 1 up to the space
        // left, so the crop stays inside it: with width 1000, left 950 and a 100 px lasso, the
        // crop is 50 px wide.
        val l = rect.left.toInt().coerceIn(0, width - 1); val t = rect.top.toInt().coerceIn(0, height - 1)
        val crop = Bitmap.createBitmap(bitmap, l, t, rect.width().toInt().coerceIn(1, width - l), rect.height().toInt().coerceIn(1, height - t))
        // Found boxes are in crop coordinates; the offset moves them back into whole-photo
        // coordinates.
        val found = AnchorDetect.scanObjects(crop, null).map { RectF(it.rect).apply { offset(l.toFloat(), t.toFloat()) } }
        // Box 0 is the lasso itself and the found objects follow; labels add " (i)" only for the
        // found ones.
        val boxes = listOf(rect) + found
        val items = boxes.mapIndexed { i, r ->
            Measurement("Object ${storedObjects.size + 1}" + (if (i == 0) "" else " ($i)"), r.width() * scale)
        }
        main.post {
            val ov = overlay ?: return@post
            val ctx = context ?: return@post
            val labels = boxes.map { "${formatInches(it.width() * scale)} x ${formatInches(it.height() * scale)}" }.toTypedArray()
            // Set on the main thread just before the dialog, so the clicked index picks the same
            // entry in boxes, labels and items.
            pendingBoxes = boxes
            AlertDialog.Builder(ctx).setTitle(R.string.btn_lasso)
                .setItems(labels, MeasureDialogClickListener(this, items, ov, scale, ctx)).show()
        }
    }

    private var pendingBoxes: List<RectF> = emptyList()

    /** Stores the chosen box as a known object of this photo. */
    fun onMeasureDialogClick(items: List<Measurement>, overlay: MeasureOverlayView, scale: Double, context: Context,
                             di: DialogInterface, which: Int) {
        val b = bitmap ?: return
        // An index past the box list is ignored.
        val box = pendingBoxes.getOrNull(which) ?: return
        // A patch of the photo is cut and encoded with the object's pixel centre and size, so
        // later photos can search for it.
        val obj = KnownObject(label = items[which].label, wIn = box.width() * scale, hIn = box.height() * scale,
            patchB64 = ScaleChain.encodePatch(ScaleChain.makePatch(b, box)), photoIndex = photoIndex,
            cxPx = box.centerX(), cyPx = box.centerY(), wPx = box.width(), hPx = box.height())
        storedObjects.add(obj)
        overlay.clearLasso()
        di.dismiss()
        Toast.makeText(context, context.getString(R.string.photo_lasso_done, obj.label), Toast.LENGTH_SHORT).show()
        readout?.text = context.getString(R.string.photo_objects_stored, storedObjects.size)
        updateWalkStatus(); persist()
    }

    private fun runChainMatch(b: Bitmap) {
        readout?.text = getString(R.string.photo_detecting)
        // Sorted by photoIndex so objects from the earliest photos are tried first; the first one
        // that matches sets the scale and ends the loop.
        val known = storedObjects.sortedWith(PhotoIndexComparator())
        worker.execute {
            for (obj in known) {
                val patch = ScaleChain.decodePatch(obj.patchB64) ?: continue
                // The match is given the width of the photo the object came from and the object's
                // pixel width there.
                val m = ScaleChain.matchPatch(b, patch, shotWidth(obj.photoIndex), obj.wPx) ?: continue
                main.post(ChainMatchAction(this, obj, m)::invoke)
                return@execute
            }
            // With no match, the overlay switches to chain-identify mode and the user is asked to
            // tap the earliest stored object.
            main.post {
                val ov = overlay ?: return@post
                chainSource = known.firstOrNull()
                ov.mode = MeasureOverlayView.MODE_CHAIN_IDENTIFY
                readout?.text = getString(R.string.photo_chain_tap, chainSource?.label.orEmpty())
            }
        }
    }

    /**
     * Width of the saved shot with that index, else the current photo's width, else 0 when no
     * photo is shown.
     */
    private fun shotWidth(index: Int) = shots.firstOrNull { it.index == index }?.photoW ?: (bitmap?.width ?: 0)

    private fun chainTap(p: PointF) {
        val b = bitmap ?: return
        val obj = chainSource ?: return
        val patch = ScaleChain.decodePatch(obj.patchB64) ?: return
        val m = ScaleChain.matchPatchNear(b, patch, shotWidth(obj.photoIndex), obj.wPx, p)
        if (m == null) toast(getString(R.string.photo_chain_no_match)) else applyChainMatch(obj, m.rect)
    }

    /** Takes this photo's scale from a stored object found again in it. */
    fun applyChainMatch(obj: KnownObject, rect: RectF) {
        val ov = overlay ?: return
        // A zero-width match is refused, which also keeps the scale below from dividing by zero.
        if (rect.width() <= 0) return
        ov.calRect = RectF(rect)
        ov.anchorLabel = obj.label
        ov.anchorState = MeasureOverlayView.ANCHOR_PLACED
        ov.mode = MeasureOverlayView.MODE_CALIBRATE
        // The source photo is recorded and later written into the shot saved for this photo.
        chainedFromLabel = obj.label; chainedFromPhoto = obj.photoIndex
        // Scale = object's inches over its matched pixel width, for example 30 in over 150 px
        // gives 0.2.
        setScale(obj.wIn / rect.width(), obj.label)
        readout?.text = getString(R.string.photo_chained, obj.label)
        updateWalkStatus()
    }

    private fun updateWalkStatus() {
        // The "new walk" text is used only for the first photo with nothing stored; photo numbers
        // are shown counting from 1.
        walkStatus?.text = if (photoIndex == 0 && storedObjects.isEmpty()) getString(R.string.photo_walk_status_new, photoIndex + 1)
        else getString(R.string.photo_walk_status, photoIndex + 1, storedObjects.size)
    }

    private fun askSave() {
        val ov = overlay ?: return
        val b = bitmap
        if (b == null) { toast(getString(R.string.photo_save_need)); return }
        // Saving needs a scale and at least one of: an active measure pair, an outline of 3 or
        // more points, or a stored object.
        if (ov.inchesPerPixel <= 0 || (ov.activeMeasurePair() == null && ov.outlinePoints.size < 3 && storedObjects.isEmpty())) {
            toast(getString(R.string.photo_save_need_points)); return
        }
        val rooms = RoomStore.loadAll(requireContext())
        // Item 0 is a new room, so item n maps to rooms[n - 1].
        val names = (listOf(getString(R.string.photo_new_room)) + rooms.map { it.name }).toTypedArray()
        AlertDialog.Builder(requireContext()).setTitle(R.string.photo_save_where)
            .setItems(names) { _, which -> saveTo(if (which == 0) null else rooms[which - 1]) }.show()
    }

    private fun saveTo(existing: Room?) {
        val ov = overlay ?: return
        val b = bitmap ?: return
        val ctx = requireContext()
        // A new room is named from the count of saved rooms plus 1.
        val room = existing ?: Room(name = "Photo room ${RoomStore.loadAll(ctx).size + 1}", source = "photo")
        room.roomType = roomType.key
        val ipp = ov.inchesPerPixel
        // Corners are replaced only by an outline of 3 or more points; otherwise the room keeps
        // its corners.
        if (ov.outlinePoints.size >= 3) room.corners = ov.outlinePoints.map { Pt(it.x * ipp, it.y * ipp) }.toMutableList()
        // Points are taken in pairs, so an odd last point is left out; each line is numbered after
        // the room's existing measurements.
        for (i in 0 until ov.measurePoints.size / 2) {
            val a = ov.measurePoints[2 * i]; val c = ov.measurePoints[2 * i + 1]
            room.measurements.add(Measurement("Line ${room.measurements.size + 1}", hypot((c.x - a.x).toDouble(), (c.y - a.y).toDouble()) * ipp))
        }
        // Objects already in the room, matched by id, are skipped, so saving twice does not
        // duplicate them.
        storedObjects.filter { o -> room.knownObjects.none { it.id == o.id } }.forEach { room.knownObjects.add(it) }
        val name = "photos/shot-${room.id}-$photoIndex.jpg"
        // A failed copy is ignored; the shot is still recorded with this file name.
        photoSource?.let { src -> try { src.copyTo(File(ctx.filesDir, name), overwrite = true) } catch (_: Exception) {} }
        val r = ov.effectiveAnchorRect()
        // At most one shot per photo index: an earlier shot for this index is replaced.
        room.shots.removeAll { it.index == photoIndex }
        room.shots.add(PhotoShot(photoIndex, ipp, anchorKind?.key ?: "outlet", floatArrayOf(r.left, r.top, r.right, r.bottom),
            b.width, b.height, if (chainedFromPhoto >= 0) chainedFromPhoto else -1, name))
        // The local list mirrors the room's shots so shotWidth can find the saved photo widths.
        shots.removeAll { it.index == photoIndex }; shots.addAll(room.shots)
        RoomStore.save(ctx, room)
        activeRoomId = room.id; activeRoomName = room.name
        toast(getString(R.string.saved_room, room.name))
        persist()
    }

    /** Saves the session; the photo itself is copied only when a new one is given. */
    private fun persist(newPhoto: File? = null) {
        // Nothing is saved until the view and a photo exist.
        val ov = overlay ?: return
        val b = bitmap ?: return
        val r = ov.effectiveAnchorRect()
        // Points are copied into new PointF objects so the saved session does not share the
        // overlay's objects.
        PhotoSessionStore.save(requireContext(), PhotoSession(
            b.width, b.height, ov.inchesPerPixel, anchorKind?.key ?: "", floatArrayOf(r.left, r.top, r.right, r.bottom),
            ov.anchorState, ov.anchorLabel, roomType.key, activeRoomId, activeRoomName, photoIndex, storedObjects.isNotEmpty(),
            if (detections.isEmpty()) "none" else "found", chainedFromLabel, chainedFromPhoto,
            ov.measurePoints.map { PointF(it.x, it.y) }, ov.outlinePoints.map { PointF(it.x, it.y) },
            ov.calPoints.map { PointF(it.x, it.y) }, ov.lassoRect?.let { floatArrayOf(it.left, it.top, it.right, it.bottom) },
            storedObjects.toList(), storedObjects.size, ov.mode), newPhoto)
    }

    private fun restore() {
        val ctx = requireContext()
        // Restoring needs both a saved session and a photo file that decodes; otherwise the tab
        // starts empty.
        val s = PhotoSessionStore.load(ctx) ?: return
        val f = PhotoSessionStore.photoFile(ctx)
        val b = BitmapFactory.decodeFile(f.absolutePath) ?: return
        val ov = overlay ?: return
        roomType = RoomType.fromKey(s.roomTypeKey)
        roomTypeSpinner?.setSelection(RoomType.values().indexOf(roomType))
        anchorKind = AnchorKind.fromKey(s.anchorKindKey)
        photoIndex = s.photoIndex; activeRoomId = s.activeRoomId; activeRoomName = s.activeRoomName
        chainedFromLabel = s.chainedFromLabel; chainedFromPhoto = s.chainedFromPhoto
        storedObjects.clear(); storedObjects.addAll(s.pendingObjects)
        bitmap = b; photoSource = f
        // Two-tap calibration is restored only for a two-tap kind with both tap points saved.
        ov.twoTapCalibrate = anchorKind?.twoTap == true && s.calPoints.size >= 2
        ov.setBitmap(b)
        ov.calRect = RectF(s.anchorRect[0], s.anchorRect[1], s.anchorRect[2], s.anchorRect[3])
        ov.setCalPoints(s.calPoints)
        ov.anchorLabel = s.anchorLabel; ov.anchorState = s.anchorState
        ov.inchesPerPixel = s.ipp
        // The saved points are appended to the overlay's lists, which are filled only here during
        // restore.
        ov.measurePoints.addAll(s.measurePoints); ov.outlinePoints.addAll(s.outlinePoints)
        s.lassoRect?.let { ov.lassoRect = RectF(it[0], it[1], it[2], it[3]) }
        // The mode is set last, after all the state it works on.
        ov.mode = s.mode
        readout?.text = getString(R.string.photo_restored)
    }
}
