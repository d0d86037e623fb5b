/*
 * Finds anchor candidates and generic objects in a photo using only CPU image processing. Both
 * public entry points downscale the bitmap to a grayscale float image at most MAX_W wide. They
 * threshold its Sobel gradient into an edge mask, group edge pixels into 8-connected components,
 * and filter the components' bounding boxes by pixel count, size, aspect and fill. detect scores
 * each component against each requested kind and removes same-kind overlaps, while scanObjects
 * keeps generic closed shapes and flags roundish ones. Boxes are mapped back to the input bitmap
 * by one width ratio applied to both axes.
 */
package com.taldefen.roomscanner.photo

import android.graphics.Bitmap
import android.graphics.RectF
import android.util.Log
import com.taldefen.roomscanner.model.AnchorKind
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Pure-CPU heuristic anchor detector.
 *
 * Approach: Sobel edges → connected components → filter by size/aspect/fill → score per anchor
 * kind. Confidence is a soft combination of geometric fit. NMS by IoU with same-kind dedupe.
 */
object AnchorDetect {

    /**
     * Width cap for the analysis image; every pixel-count and size threshold below is measured in
     * this downscaled grid, so changing it shifts what counts as too small.
     */
    private const val MAX_W = 480

    /**
     * Returns boxes in original bitmap coordinates, highest confidence first; only kinds in the
     * list are scored, so an empty list yields no detections.
     */
    fun detect(bitmap: Bitmap, kinds: List<AnchorKind>): List<Detection> {
        val gray = GrayImage.from(bitmap, maxW = MAX_W)
        val edges = gray.sobelEdges()
        val comps = labelComponents(edges, gray.w, gray.h)
        // For example, a 1920-wide photo analysed at 480 gives 4.0, so a component spanning x
        // 10..19 maps to 40..80; y uses the same factor because GrayImage.from keeps the aspect
        // ratio up to integer truncation.
        val scale = bitmap.width / gray.w.toFloat()

        val out = mutableListOf<Detection>()
        for (c in comps) {
            if (c.pixels < 40) continue
            val bw = (c.maxX - c.minX + 1).toFloat()
            val bh = (c.maxY - c.minY + 1).toFloat()
            if (bw < 12 || bh < 12) continue

            val rect = RectF(c.minX * scale, c.minY * scale, (c.maxX + 1) * scale, (c.maxY + 1) * scale)
            for (k in kinds) {
                val conf = scoreKind(k, c, bw, bh, gray)
                // One component can yield several detections, one per kind scoring at least 0.15,
                // and the same rect may appear under different kinds because the overlap pass
                // below compares only same-kind boxes.
                if (conf >= 0.15f) out += Detection(k, rect, conf)
            }
        }

        // NMS: same-kind overlapping boxes — keep highest confidence
        val kept = mutableListOf<Detection>()
        // Greedy suppression over descending confidence: the first box of a same-kind cluster
        // wins. Two OUTLET boxes with IoU 0.5 keep only the stronger; at IoU 0.4 both survive.
        for (d in out.sortedByDescending { it.confidence }) {
            val dup = kept.any { it.kind == d.kind && iou(it.rect, d.rect) > 0.45f }
            if (!dup) kept += d
        }
        // kept was filled from an already sorted list, so this stable re-sort leaves the order
        // unchanged.
        kept.sortByDescending { it.confidence }
        for (d in kept) {
            Log.d(TAG, "detect kind=${d.kind} conf=${"%.2f".format(d.confidence)} rect=[${d.rect.left.toInt()},${d.rect.top.toInt()},${d.rect.right.toInt()},${d.rect.bottom.toInt()}]")
        }
        return kept
    }

    /**
     * Detect generic closed-shape OBJECTS in the photo: any closed edge component that is not at a
     * degenerate scale, aspect or fill; roundish ones are flagged. Regions overlapping [exclude]
     * are skipped.
     */
    fun scanObjects(bitmap: Bitmap, exclude: RectF?): List<ScannedObject> {
        // Same edge and component pipeline as detect, but with generic shape filters instead of
        // per-kind scoring.
        val gray = GrayImage.from(bitmap, maxW = MAX_W)
        val edges = gray.sobelEdges()
        val comps = labelComponents(edges, gray.w, gray.h)
        val scale = bitmap.width / gray.w.toFloat()
        // Area in analysis pixels; a 480x360 image gives 172800, so a bbox must lie between about
        // 1382 and 146880 pixels.
        val imgArea = gray.w * gray.h
        val out = mutableListOf<ScannedObject>()
        for (c in comps) {
            if (c.pixels < 60) continue
            val bw = (c.maxX - c.minX + 1).toFloat(); val bh = (c.maxY - c.minY + 1).toFloat()
            val bboxArea = bw * bh
            // Skip tiny specks and near-whole-frame regions
            if (bboxArea < 0.008f * imgArea || bboxArea > 0.85f * imgArea) continue
            val aspect = bw / bh
            if (aspect < 0.2f || aspect > 5f) continue
            // Edge pixels per bbox pixel: thin outlines score low, textured or solid regions score
            // high.
            val fill = c.pixels / bboxArea
            // Need a real closed shape (fill between 1.5% and 45% of its bbox)
            if (fill < 0.015f || fill > 0.45f) continue
            val rect = RectF(c.minX * scale, c.minY * scale, (c.maxX + 1) * scale, (c.maxY + 1) * scale)
            // The exclusion uses IoU rather than containment, so an object a quarter the size of
            // exclude and fully inside it has IoU 0.25 and is kept.
            if (exclude != null && iou(rect, exclude) > 0.30f) continue
            // roundish = most outer edge pixels lie near a common radius, else rectish
            val circularity = circleScore(c, bw, bh)
            val roundish = circularity > 0.55f
            // confidence: closer to a "clean" object = higher
            val wellSized = (1f - abs(fill - 0.12f) / 0.30f).coerceIn(0f, 1f)
            val conf = (0.45f + 0.25f * wellSized + if (roundish) 0.10f else 0f).coerceIn(0f, 1f)
            out += ScannedObject(rect, conf, roundish)
        }
        // biggest first, cap the number shown
        return out.sortedByDescending { it.rect.width() * it.rect.height() }.take(12)
    }

    /**
     * Returns 0 for rejected shapes, which detect then drops. The return statements inside the
     * when branches exit this function directly. aspect here is height over width, while
     * longHorizontal uses width over height.
     */
    private fun scoreKind(kind: AnchorKind, c: Component, bw: Float, bh: Float, g: GrayImage): Float {
        val aspect = bh / bw  // >1 means taller than wide
        val imgH = g.h.toFloat()
        return when (kind) {
            // vertical rectangular plate, with darker slots inside
            AnchorKind.OUTLET -> {
                if (aspect !in 1.3f..2.0f) return 0f
                if (bh < 0.05f * imgH || bh > 0.5f * imgH) return 0f
                if (c.pixels / (bw * bh) !in 0.03f..0.4f) return 0f  // hollow shape (rectangle outline)
                var s = 0.55f
                val slots = darkBlobsInside(g, c)
                // For a 30x50 bbox, aspect is 1.667 and the closeness term is (1 - 0.031/0.4) *
                // 0.15 ≈ 0.138, so two slots give 0.55 + 0.30 + 0.138 ≈ 0.99 before clamping.
                if (slots >= 2) s += 0.30f else if (slots == 1) s += 0.12f
                (s + (1f - abs(aspect - 1.636f) / 0.4f).coerceIn(0f, 1f) * 0.15f).coerceIn(0f, 1f)
            }
            // roundish blob, bonus for a dark core
            AnchorKind.TP_ROLL -> {
                if (aspect !in 0.72f..1.4f) return 0f
                if (bh < 0.04f * imgH || bh > imgH * 0.45f) return 0f
                val circ = circleScore(c, bw, bh)
                // Passing this gate guarantees a base of at least 0.63; circ 0.8 plus a dark core
                // gives 0.45 + 0.32 + 0.10 = 0.87.
                if (circ < 0.45f) return 0f
                var s = 0.45f + 0.40f * circ
                if (hasDarkCore(g, c)) s += 0.10f
                s.coerceIn(0f, 1f)
            }
            // very wide horizontal bar
            AnchorKind.DECK -> longHorizontal(c, bw, bh, g.h, minAspect = 3.5f, minHfrac = 0.015f, maxHfrac = 0.09f)
            // Both gutter kinds share identical thresholds, so any component scores the same for
            // each.
            AnchorKind.GUTTER_5, AnchorKind.GUTTER_6 -> longHorizontal(c, bw, bh, g.h, minAspect = 5f, minHfrac = 0.008f, maxHfrac = 0.06f)
            // vertical narrow pieces
            AnchorKind.POST_4X4 -> thinVertical(c, bw, bh, g.w, minAspect = 1.8f, maxAspect = 6f, minWfrac = 0.03f, maxWfrac = 0.15f)
            AnchorKind.PICKET -> thinVertical(c, bw, bh, g.w, minAspect = 3.5f, maxAspect = 9f, minWfrac = 0.008f, maxWfrac = 0.06f)
            // A constant 0 is below the 0.15 cut, so requesting these kinds never produces a
            // detection.
            AnchorKind.SWITCH_TOGGLE, AnchorKind.SWITCH_ROCKER -> 0f  // not scored here
        }
    }

    /**
     * Scores 0.55 to 0.75, peaking when aspect is twice minAspect. For DECK, aspect 7 gives miss 1
     * and a score of 0.75, while aspect 14 or more gives 0.55. Height is judged as a fraction of
     * image height.
     */
    private fun longHorizontal(c: Component, bw: Float, bh: Float, imgH: Int, minAspect: Float, minHfrac: Float, maxHfrac: Float): Float {
        val aspect = bw / bh
        if (aspect < minAspect) return 0f
        val hf = bh / imgH
        if (hf < minHfrac || hf > maxHfrac) return 0f
        val fillDense = (c.pixels / (bw * bh))
        if (fillDense < 0.02f || fillDense > 0.45f) return 0f
        val miss = (1f - abs(aspect - minAspect * 2f) / (minAspect * 2f)).coerceIn(0f, 1f)
        return (0.55f + 0.20f * miss).coerceIn(0f, 1f)
    }
    /**
     * Pass or fail only: any component within the aspect, width-fraction and fill bands scores a
     * flat 0.7.
     */
    private fun thinVertical(c: Component, bw: Float, bh: Float, imgW: Int, minAspect: Float, maxAspect: Float, minWfrac: Float, maxWfrac: Float): Float {
        val aspect = bh / bw
        if (aspect < minAspect || aspect > maxAspect) return 0f
        val wf = bw / imgW
        if (wf < minWfrac || wf > maxWfrac) return 0f
        val fillDense = (c.pixels / (bw * bh))
        if (fillDense < 0.02f || fillDense > 0.45f) return 0f
        return 0.7f
    }

    /** Fraction of outer component pixels lying close to the mean bbox radius. High for round blobs. */
    private fun circleScore(c: Component, bw: Float, bh: Float): Float {
        // coords holds at most 20000 entries, so large components are judged on the pixels visited
        // first.
        if (c.coords.isEmpty()) return 0f
        val cx = (c.minX + c.maxX) / 2.0; val cy = (c.minY + c.maxY) / 2.0
        // Mean half-extent of the bbox; a 40x60 box gives radius 25.
        val radius = (bw + bh) / 4.0
        var near = 0; var total = 0
        for (pack in c.coords) {
            // coords are packed as y * 100000 + x
            val x = pack % 100000; val y = pack / 100000
            val d = hypot(x - cx, y - cy)
            // Pixels closer than 0.45 radius to the centre are ignored, and the rest count as near
            // if within 22% of the radius. With radius 25 that means ignoring d ≤ 11.25 and
            // accepting 19.5 to 30.5.
            if (d > radius * 0.45) { total++; if (abs(d - radius) < radius * 0.22) near++ }
        }
        return if (total == 0) 0f else near.toFloat() / total.toFloat()
    }

    /** 1-2 dark sub-blobs inside the component on its upper and/or lower half (outlet jaw slots). */
    private fun darkBlobsInside(g: GrayImage, c: Component): Int {
        // The interior excludes the bbox's one-pixel border; boxes narrower or shorter than 4
        // pixels return 0.
        val ix0 = c.minX + 1; val ix1 = c.maxX - 1; val iy0 = c.minY + 1; val iy1 = c.maxY - 1
        if (ix1 <= ix0 || iy1 <= iy0) return 0
        // mean luminance inside
        var sum = 0.0; var n = 0
        for (y in iy0..iy1) for (x in ix0..ix1) { sum += g.at(x, y); n++ }
        val mean = if (n > 0) sum / n else 255.0
        val thr = mean * 0.62  // blobs darker than 62% of interior mean
        // connected dark regions within bbox
        val bw = ix1 - ix0 + 1; val bh = iy1 - iy0 + 1
        // full component bbox, used for the blob size checks
        val boxW = c.maxX - c.minX + 1; val boxH = c.maxY - c.minY + 1
        val seen = BooleanArray(bw * bh)
        var upper = false; var lower = false
        val stack = ArrayDeque<Int>()
        // Every interior pixel is marked seen when first tested, so bright pixels are visited
        // once. Dark ones seed a 4-connected flood fill whose box is tracked in interior-local
        // coordinates.
        for (sy in 0 until bh) for (sx in 0 until bw) {
            val si = sy * bw + sx
            if (seen[si]) continue
            seen[si] = true
            if (g.at(ix0 + sx, iy0 + sy) >= thr) continue
            var count = 0; var minx = bw; var maxx = -1; var miny = bh; var maxy = -1
            stack.addLast(si)
            while (stack.isNotEmpty()) {
                val ci = stack.removeLast(); count++
                val px = ci % bw; val py = ci / bw
                if (px < minx) minx = px; if (px > maxx) maxx = px
                if (py < miny) miny = py; if (py > maxy) maxy = py
                val nb = intArrayOf(ci - 1, ci + 1, ci - bw, ci + bw)
                val nx = intArrayOf(px - 1, px + 1, px, px)
                val ny = intArrayOf(py, py, py - 1, py + 1)
                for (k in 0..3) {
                    if (nx[k] in 0 until bw && ny[k] in 0 until bh) {
                        val ni = ny[k] * bw + nx[k]
                        if (!seen[ni]) { seen[ni] = true; if (g.at(ix0 + nx[k], iy0 + ny[k]) < thr) stack.addLast(ni) }
                    }
                }
            }
            val area = boxW * boxH
            // A 30x50 component box gives 1500, so a blob needs 22.5 to 300 dark pixels.
            if (count < area * 0.015 || count > area * 0.20) continue
            val w = maxx - minx + 1; val hh = maxy - miny + 1
            // A slot must span at least 30% of the box width and 8% to 40% of its height.
            if ((w < boxW * 0.3) || hh < boxH * 0.08 || hh > boxH * 0.4) continue  // not slot-shaped
            val cy = (miny + maxy) / 2.0
            // Each blob counts toward the half holding its centre; several blobs in one half still
            // count once, capping the result at 2.
            if (cy < bh * 0.5) upper = true else lower = true
        }
        return (if (upper) 1 else 0) + (if (lower) 1 else 0)
    }

    /** True if the center of a component is noticeably darker than the ring around it. */
    private fun hasDarkCore(g: GrayImage, c: Component): Boolean {
        // r is half the smaller extent. The core is d < 0.35r and the ring is 0.7r to 1.05r,
        // clipped to the bbox. A ring mean of 200 needs a core mean below 184.
        val cx = (c.minX + c.maxX) / 2.0; val cy = (c.minY + c.maxY) / 2.0
        val r = min(c.maxX - c.minX, c.maxY - c.minY) / 2.0
        var coreSum = 0.0; var coreN = 0; var ringSum = 0.0; var ringN = 0
        for (y in c.minY..c.maxY) for (x in c.minX..c.maxX) {
            val d = hypot(x - cx, y - cy)
            if (d < r * 0.35) { coreSum += g.at(x, y); coreN++ }
            else if (d > r * 0.7 && d < r * 1.05) { ringSum += g.at(x, y); ringN++ }
        }
        if (coreN == 0 || ringN == 0) return false
        return (coreSum / coreN) < (ringSum / ringN) * 0.92
    }

    /**
     * Boxes that merely touch or are disjoint give 0.
     */
    private fun iou(a: RectF, b: RectF): Float {
        val x0 = max(a.left, b.left); val y0 = max(a.top, b.top)
        val x1 = min(a.right, b.right); val y1 = min(a.bottom, b.bottom)
        if (x1 <= x0 || y1 <= y0) return 0f
        val inter = (x1 - x0) * (y1 - y0)
        val union = a.width() * a.height() + b.width() * b.height() - inter
        return if (union <= 0f) 0f else inter / union
    }

    // --- image helpers ---

    class GrayImage(val w: Int, val h: Int, val px: FloatArray) {
        /**
         * Row-major lookup without bounds checks; callers keep x and y inside the image.
         */
        fun at(x: Int, y: Int) = px[y * w + x]
        fun sobelEdges(): BooleanArray {
            val out = BooleanArray(w * h)
            var maxG = 0f
            val grad = FloatArray(w * h)
            // The outer one-pixel frame keeps gradient 0, so it never becomes an edge.
            for (y in 1 until h - 1) for (x in 1 until w - 1) {
                val gx = -at(x - 1, y - 1) - 2 * at(x - 1, y) - at(x - 1, y + 1) +
                        at(x + 1, y - 1) + 2 * at(x + 1, y) + at(x + 1, y + 1)
                val gy = -at(x - 1, y - 1) - 2 * at(x, y - 1) - at(x + 1, y - 1) +
                        at(x - 1, y + 1) + 2 * at(x, y + 1) + at(x + 1, y + 1)
                val m = sqrt((gx * gx + gy * gy).toDouble()).toFloat()
                grad[y * w + x] = m
                if (m > maxG) maxG = m
            }
            // The threshold is at least 40 in absolute terms, otherwise 12% of the strongest
            // gradient; a maximum of 800 gives 96. An image whose gradients all stay under 40
            // yields no edges and no components.
            val thr = max(40f, maxG * 0.12f)
            for (i in grad.indices) out[i] = grad[i] >= thr
            return out
        }
        companion object {
            fun from(bitmap: Bitmap, maxW: Int): GrayImage {
                // Never upscales; 4000x3000 becomes 480x360, with each side kept at least 8.
                val scale = min(1f, maxW / bitmap.width.toFloat())
                val w = max(8, (bitmap.width * scale).toInt()); val h = max(8, (bitmap.height * scale).toInt())
                val small = Bitmap.createScaledBitmap(bitmap, w, h, true)
                val pix = IntArray(w * h); small.getPixels(pix, 0, w, 0, 0, w, h)
                // createScaledBitmap can hand back the input when no resizing is needed, and the
                // caller still owns that bitmap, so only a new copy is recycled.
                if (small != bitmap) small.recycle()
                val f = FloatArray(w * h)
                for (i in pix.indices) {
                    val p = pix[i]; val r = (p shr 16) and 0xFF; val g = (p shr 8) and 0xFF; val b = p and 0xFF
                    // Rec. 601 luma weights give values from 0 to 255; alpha is ignored.
                    f[i] = 0.299f * r + 0.587f * g + 0.114f * b
                }
                return GrayImage(w, h, f)
            }
        }
    }

    /**
     * The bounds start at extreme values so the first added pixel sets all four.
     */
    class Component(var minX: Int = Int.MAX_VALUE, var maxX: Int = Int.MIN_VALUE,
                    var minY: Int = Int.MAX_VALUE, var maxY: Int = Int.MIN_VALUE,
                    var pixels: Int = 0, val coords: MutableList<Int> = mutableListOf())

    /**
     * Iterative depth-first fill with an explicit stack and 8-connectivity. Pixels are marked seen
     * when pushed, so none is counted twice. Returns components largest first by pixel count.
     */
    fun labelComponents(edges: BooleanArray, w: Int, h: Int): List<Component> {
        val seen = BooleanArray(w * h)
        val out = mutableListOf<Component>()
        val stack = ArrayDeque<Int>()
        for (start in edges.indices) {
            if (!edges[start] || seen[start]) continue
            val c = Component(); stack.addLast(start); seen[start] = true
            while (stack.isNotEmpty()) {
                val i = stack.removeLast(); val x = i % w; val y = i / w
                c.pixels++
                if (x < c.minX) c.minX = x; if (x > c.maxX) c.maxX = x
                if (y < c.minY) c.minY = y; if (y > c.maxY) c.maxY = y
                // Packing as y*100000 + x stays decodable while x is under 100000; storage stops
                // at 20000 entries, but pixels and bounds keep counting.
                if (c.coords.size < 20000) c.coords += (y * 100000 + x)
                for (dy in -1..1) for (dx in -1..1) {
                    if (dx == 0 && dy == 0) continue
                    val nx = x + dx; val ny = y + dy
                    if (nx !in 0 until w || ny !in 0 until h) continue
                    val idx = ny * w + nx
                    if (!seen[idx] && edges[idx]) { seen[idx] = true; stack.addLast(idx) }
                }
            }
            out += c
        }
        out.sortByDescending { it.pixels }
        return out
    }

    /**
     * Tag used by the Log.d output in detect.
     */
    private const val TAG = "AnchorDetect"
}
