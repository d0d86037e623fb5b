/*
 * Finds where a small reference patch appears in a photo by comparing grayscale images with
 * normalized cross-correlation at several patch sizes. It also crops, encodes and decodes those
 * patches. matchPatch first scans the whole photo, shrunk to at most 240 px wide, at every second
 * position. It then searches near the best coarse hit at up to 320 px wide, using sizes around the
 * winning one. matchPatchNear skips the coarse pass and searches a wider window around a given
 * point. Both resize the patch for each size, score windows with ncc using integral images, and
 * scale the best rectangle back to photo pixels, returning null below MIN_SCORE.
 */
package com.taldefen.roomscanner.photo

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.PointF
import android.graphics.RectF
import android.util.Log
import com.taldefen.roomscanner.model.PatchCodec
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

object ScaleChain {

    private const val TAG = "ScaleChain"

    /**
     * ncc yields a correlation between -1 and 1, so only fairly strong matches pass this
     * threshold.
     */
    const val MIN_SCORE = 0.55f

    /**
     * Widths of the coarse whole-image search and the finer local search. Candidate rectangles
     * stay in these coordinates until they are scaled back to the photo.
     */
    private const val COARSE_PHOTO_W = 240
    private const val FINE_PHOTO_W = 320

    /**
     * Row-major grayscale image: px[y * w + x] holds luma from 0 to 255.
     */
    class Gray(val w: Int, val h: Int, val px: FloatArray) {
        companion object {
            fun from(bitmap: Bitmap, maxW: Int): Gray {
                // Only ever shrinks: a 1000-px-wide bitmap with maxW 240 gets scale 0.24 and w
                // 240, while narrower bitmaps keep their size. Height uses the same factor, so the
                // aspect ratio is kept, and both sides are at least 8.
                val scale = min(1f, maxW.toFloat() / bitmap.width)
                val w = max(8, (bitmap.width * scale).toInt())
                val h = max(8, (bitmap.height * scale).toInt())
                val small = Bitmap.createScaledBitmap(bitmap, w, h, true)
                val argb = IntArray(w * h)
                small.getPixels(argb, 0, w, 0, 0, w, h)
                // When the size is unchanged, createScaledBitmap can return the input bitmap
                // itself, which belongs to the caller and is not recycled here.
                if (small != bitmap) small.recycle()
                val g = FloatArray(w * h)
                for (i in argb.indices) {
                    val p = argb[i]
                    // Rec. 601 luma weights on the red, green and blue bytes; alpha is ignored.
                    g[i] = ((p shr 16) and 255) * 0.299f + ((p shr 8) and 255) * 0.587f + (p and 255) * 0.114f
                }
                return Gray(w, h, g)
            }
        }
    }

    /**
     * Rectangle in the original photo's pixel coordinates, with its correlation score.
     */
    data class Match(val rect: RectF, val score: Float)

    /**
     * Candidate in search-image coordinates. It keeps the size multiplier that produced it so the
     * fine pass can centre its own multipliers on it.
     */
    private data class ScoredRect(val rect: RectF, val score: Float, val scale: Float)

    /**
     * patchSourceW is the patch's width measured in a source photo that is sourcePhotoWidth pixels
     * wide. Together they predict how large the patch should appear in this photo.
     */
    fun matchPatch(
        photo: Bitmap,
        patch: Bitmap,
        sourcePhotoWidth: Int,
        patchSourceW: Float
    ): Match? {
        if (patch.width < 8 || patch.height < 8 || sourcePhotoWidth <= 0) return null

        val c = Gray.from(photo, COARSE_PHOTO_W)
        val p = Gray.from(patch, patch.width)

        val pxPerPatchPx = patchSourceW / p.w
        /**
         * Example: patchSourceW 192 and p.w 96 give pxPerPatchPx 2. With sourcePhotoWidth 1920,
         * baseScale is 2 * 240 / 1920 = 0.25, so at multiplier 1.0 the patch is 24 px wide in the
         * coarse image.
         */
        val baseScale = pxPerPatchPx * COARSE_PHOTO_W / sourcePhotoWidth
        /**
         * Lets the patch appear anywhere from half to 2.25 times its predicted size.
         */
        val scales = floatArrayOf(0.5f, 0.75f, 1.0f, 1.5f, 2.25f)

        var best: ScoredRect? = null
        for (scale in scales) {
            val pw = max(6, (p.w * baseScale * scale).toInt())
            val ph = max(6, (p.h * baseScale * scale).toInt())
            // Skips sizes larger than half the image in either direction.
            if (pw > c.w / 2 || ph > c.h / 2) continue

            val pScaled = resize(p, pw, ph)
            // Stride 2 can miss the true position by one pixel, and the fine pass searches around
            // it.
            val coarse = search(c, pScaled, 2, scale) ?: continue
            if (best == null || coarse.score > best.score) best = coarse
        }
        val coarseBest = best ?: run {
            Log.d(TAG, "matchPatch: no coarse hit")
            return null
        }

        val f = Gray.from(photo, FINE_PHOTO_W)
        /**
         * fx is 320/240 = 4/3, which converts the coarse centre into fine-image coordinates.
         */
        val fx = FINE_PHOTO_W.toFloat() / COARSE_PHOTO_W.toFloat()
        val cx = (coarseBest.rect.left + coarseBest.rect.right) / 2f * fx
        val cy = (coarseBest.rect.top + coarseBest.rect.bottom) / 2f * fx
        best = null

        /**
         * Equals baseScale times 4/3, so the same multiplier gives the same relative size in the
         * fine image.
         */
        val fineBase = pxPerPatchPx * FINE_PHOTO_W / sourcePhotoWidth
        // Refine around the coarse scale
        val fineScales = floatArrayOf(
            coarseBest.scale * 0.80f,
            coarseBest.scale * 0.90f,
            coarseBest.scale,
            coarseBest.scale * 1.12f,
            coarseBest.scale * 1.25f
        )
        /**
         * Each multiplier from 0.8 to 1.25 times the coarse winner is tried only within 16 px of
         * the top-left that centres the patch on the coarse hit.
         */
        for (scale in fineScales) {
            val pw = max(6, (p.w * fineBase * scale).toInt())
            val ph = max(6, (p.h * fineBase * scale).toInt())
            if (pw > f.w / 2 || ph > f.h / 2) continue

            val pScaled = resize(p, pw, ph)
            val fine = searchWindow(f, pScaled, cx - pw / 2f, cy - ph / 2f, 16f, scale) ?: continue
            if (best == null || fine.score > best.score) best = fine
        }

        val chosen = best
        /**
         * No fine candidate scored positively, so the coarse rectangle is scaled back by
         * photo.width / 240 instead, still subject to MIN_SCORE.
         */
        if (chosen == null) {
            val score = String.format("%.2f", coarseBest.score)
            val scale = String.format("%.2f", coarseBest.scale)
            Log.d(TAG, "matchPatch: coarse-only score=$score scale=$scale")
            if (coarseBest.score < MIN_SCORE) return null

            val k = photo.width.toFloat() / COARSE_PHOTO_W.toFloat()
            return Match(
                RectF(
                    coarseBest.rect.left * k,
                    coarseBest.rect.top * k,
                    coarseBest.rect.right * k,
                    coarseBest.rect.bottom * k
                ),
                coarseBest.score
            )
        }

        val score = String.format("%.2f", chosen.score)
        val scale = String.format("%.2f", chosen.scale)
        Log.d(TAG, "matchPatch: score=$score scale=$scale")
        /**
         * The fine result replaces the coarse one even if it scores lower, and only the fine score
         * is checked.
         */
        if (chosen.score < MIN_SCORE) return null

        /**
         * Example: a 1920-px-wide photo gives k = 6, so a fine rectangle at x 100 maps to x 600.
         */
        val k = photo.width.toFloat() / FINE_PHOTO_W.toFloat()
        return Match(
            RectF(
                chosen.rect.left * k,
                chosen.rect.top * k,
                chosen.rect.right * k,
                chosen.rect.bottom * k
            ),
            chosen.score
        )
    }

    /**
     * near is in photo pixels. There is no coarse pass: all five multipliers are searched directly
     * at fine resolution around that point.
     */
    fun matchPatchNear(
        photo: Bitmap,
        patch: Bitmap,
        sourcePhotoWidth: Int,
        patchSourceW: Float,
        near: PointF
    ): Match? {
        if (patch.width < 8 || patch.height < 8 || sourcePhotoWidth <= 0) return null

        val f = Gray.from(photo, FINE_PHOTO_W)
        val p = Gray.from(patch, patch.width)
        // Same size prediction as fineBase in matchPatch.
        val baseScale = patchSourceW / p.w * FINE_PHOTO_W / sourcePhotoWidth
        // The gray image is scaled uniformly by width, so both axes use the width ratio
        val cx = near.x * FINE_PHOTO_W / photo.width.toFloat()
        val cy = near.y * FINE_PHOTO_W / photo.width.toFloat()
        val scales = floatArrayOf(0.5f, 0.75f, 1.0f, 1.5f, 2.25f)

        var best: ScoredRect? = null
        for (scale in scales) {
            val pw = max(6, (p.w * baseScale * scale).toInt())
            val ph = max(6, (p.h * baseScale * scale).toInt())
            if (pw > f.w / 2 || ph > f.h / 2) continue

            val pScaled = resize(p, pw, ph)
            // Radius 60 fine pixels is about 19% of the 320-px width. Each multiplier scans at
            // most 121 by 121 positions.
            val hit = searchWindow(f, pScaled, cx - pw / 2f, cy - ph / 2f, 60f, scale) ?: continue
            if (best == null || hit.score > best.score) best = hit
        }

        val chosen = best ?: run {
            Log.d(TAG, "matchPatchNear: no hit")
            return null
        }

        val score = String.format("%.2f", chosen.score)
        val scale = String.format("%.2f", chosen.scale)
        Log.d(TAG, "matchPatchNear: score=$score scale=$scale")
        if (chosen.score < MIN_SCORE) return null

        val k = photo.width.toFloat() / FINE_PHOTO_W
        return Match(
            RectF(
                chosen.rect.left * k,
                chosen.rect.top * k,
                chosen.rect.right * k,
                chosen.rect.bottom * k
            ),
            chosen.score
        )
    }

    /**
     * Scans every stride-th position for the top-left with the highest positive correlation. Ties
     * keep the first one found. It returns null if the patch is flat, does not fit, or nothing
     * correlates positively.
     */
    private fun search(img: Gray, patch: Gray, stride: Int, scale: Float): ScoredRect? {
        val (ii, ii2) = integral(img)
        val pMean = patch.px.average().toFloat()
        var pVar = 0f
        for (v in patch.px) {
            val d = v - pMean
            pVar += d * d
        }

        // The root of the summed squared deviation, not divided by n, matches how ncc computes the
        // window deviation. This makes their ratio a true correlation.
        val pStd = sqrt(pVar.toDouble()).toFloat()
        if (pStd < 1f) return null

        // Starting at zero means inverted (negative) matches can never win.
        var bestScore = 0f
        var bestX = 0
        var bestY = 0
        val maxX = img.w - patch.w
        val maxY = img.h - patch.h
        if (maxX < 0 || maxY < 0) return null

        var y = 0
        while (y <= maxY) {
            var x = 0
            while (x <= maxX) {
                val score = ncc(img, ii, ii2, patch, pMean, pStd, x, y)
                if (score > bestScore) {
                    bestScore = score
                    bestX = x
                    bestY = y
                }
                x += stride
            }
            y += stride
        }

        if (bestScore <= 0f) return null
        return ScoredRect(
            RectF(
                bestX.toFloat(),
                bestY.toFloat(),
                (bestX + patch.w).toFloat(),
                (bestY + patch.h).toFloat()
            ),
            bestScore,
            scale
        )
    }

    /**
     * Like search, but checks every position whose top-left lies within radius of (x0, y0),
     * clipped so the patch stays inside the image.
     */
    private fun searchWindow(
        img: Gray,
        patch: Gray,
        x0: Float,
        y0: Float,
        radius: Float,
        scale: Float
    ): ScoredRect? {
        val (ii, ii2) = integral(img)
        val pMean = patch.px.average().toFloat()
        var pVar = 0f
        for (v in patch.px) {
            val d = v - pMean
            pVar += d * d
        }

        val pStd = sqrt(pVar.toDouble()).toFloat()
        if (pStd < 1f) return null

        var bestScore = 0f
        var bestX = 0
        var bestY = 0
        // Example: x0 50.5 and radius 16 give xStart 34 and xEnd 66, unless the image edge cuts it
        // short.
        val xStart = max(0, (x0 - radius).toInt())
        val xEnd = min(img.w - patch.w, (x0 + radius).toInt())
        val yStart = max(0, (y0 - radius).toInt())
        val yEnd = min(img.h - patch.h, (y0 + radius).toInt())
        // The window lies wholly outside the valid top-left range.
        if (xEnd < xStart || yEnd < yStart) return null

        for (y in yStart..yEnd) {
            for (x in xStart..xEnd) {
                val score = ncc(img, ii, ii2, patch, pMean, pStd, x, y)
                if (score > bestScore) {
                    bestScore = score
                    bestX = x
                    bestY = y
                }
            }
        }

        if (bestScore <= 0f) return null
        return ScoredRect(
            RectF(
                bestX.toFloat(),
                bestY.toFloat(),
                (bestX + patch.w).toFloat(),
                (bestY + patch.h).toFloat()
            ),
            bestScore,
            scale
        )
    }

    // Normalized cross-correlation of the patch with the image window at (x, y)
    private fun ncc(
        img: Gray,
        ii: DoubleArray,
        ii2: DoubleArray,
        patch: Gray,
        pMean: Float,
        pStd: Float,
        x: Int,
        y: Int
    ): Float {
        // The window mean and summed squared deviation come from four integral lookups each. Only
        // the cross term needs a per-pixel loop.
        val n = patch.w * patch.h
        val sum = windowSum(ii, img.w, x, y, patch.w, patch.h)
        val sum2 = windowSum(ii2, img.w, x, y, patch.w, patch.h)
        val wMean = (sum / n).toFloat()
        // Example: pixels 0, 0, 10, 10 give sum 20 and sum2 200, so wVar = 200 - 400/4 = 100 and
        // wStd = 10.
        val wVar = sum2 - sum * sum / n
        // A near-flat window scores 0 instead of being divided by a tiny deviation.
        if (wVar < 1.0) return 0f

        val wStd = sqrt(wVar).toFloat()
        var cross = 0f
        var pi = 0
        for (py in 0 until patch.h) {
            var ix = (y + py) * img.w + x
            for (px in 0 until patch.w) {
                cross += (img.px[ix++] - wMean) * (patch.px[pi++] - pMean)
            }
        }
        // Pearson correlation between -1 and 1, unaffected by the window's brightness or contrast.
        return cross / (wStd * pStd)
    }

    /**
     * ii[Y * (w + 1) + X] holds the sum of pixels in rows below Y and columns below X. Four
     * lookups combined by inclusion–exclusion give the pw × ph window at (x, y).
     */
    private fun windowSum(ii: DoubleArray, w: Int, x: Int, y: Int, pw: Int, ph: Int): Double {
        val x2 = x + pw
        val y2 = y + ph
        val stride = w + 1
        return ii[y2 * stride + x2] - ii[y2 * stride + x] - ii[y * stride + x2] + ii[y * stride + x]
    }

    // Integral images of values and squared values, with a zero first row and column. They are
    // doubles: over a 320 x 240 photo the squared sums pass 10^9, where a float is off by hundreds.
    private fun integral(img: Gray): Pair<DoubleArray, DoubleArray> {
        val w = img.w
        val h = img.h
        val stride = w + 1
        // The extra zero row and column let windowSum read index 0 for windows touching the top or
        // left edge.
        val ii = DoubleArray((h + 1) * stride)
        val ii2 = DoubleArray((h + 1) * stride)
        for (y in 0 until h) {
            var rowSum = 0.0
            var rowSum2 = 0.0
            for (x in 0 until w) {
                val v = img.px[y * w + x]
                rowSum += v
                rowSum2 += v.toDouble() * v
                // Each cell is the cell above plus this row's running sum up to x.
                ii[(y + 1) * stride + (x + 1)] = ii[y * stride + (x + 1)] + rowSum
                ii2[(y + 1) * stride + (x + 1)] = ii2[y * stride + (x + 1)] + rowSum2
            }
        }
        return Pair(ii, ii2)
    }

    /**
     * Bilinear resampling with aligned pixel centres, clamped to the image. Example: shrinking 96
     * to 24 gives sx 4, so output x 0 samples gx 1.5, halfway between source columns 1 and 2.
     */
    private fun resize(g: Gray, w: Int, h: Int): Gray {
        val out = FloatArray(w * h)
        val sx = g.w.toFloat() / w
        val sy = g.h.toFloat() / h
        for (y in 0 until h) {
            val gy = ((y + 0.5f) * sy - 0.5f).coerceAtMost(g.h - 1f).coerceAtLeast(0f)
            val y0 = gy.toInt()
            val y1 = min(g.h - 1, y0 + 1)
            val fy = gy - y0
            for (x in 0 until w) {
                val gx = ((x + 0.5f) * sx - 0.5f).coerceAtMost(g.w - 1f).coerceAtLeast(0f)
                val x0 = gx.toInt()
                val x1 = min(g.w - 1, x0 + 1)
                val fx = gx - x0
                val top = g.px[y0 * g.w + x0] * (1f - fx) + g.px[y0 * g.w + x1] * fx
                val bot = g.px[y1 * g.w + x0] * (1f - fx) + g.px[y1 * g.w + x1] * fx
                out[y * w + x] = top * (1f - fy) + bot * fy
            }
        }
        return Gray(w, h, out)
    }

    /**
     * The crop is clamped to the bitmap and is at least 1 × 1. Its longer side is then shrunk to
     * at most 96 px: a 200 × 100 crop gives k 0.48 and a 96 × 48 result.
     */
    fun makePatch(bitmap: Bitmap, rect: RectF): Bitmap {
        val l = rect.left.toInt().coerceIn(0, bitmap.width - 1)
        val t = rect.top.toInt().coerceIn(0, bitmap.height - 1)
        val r = rect.right.toInt().coerceIn(l + 1, bitmap.width)
        val b = rect.bottom.toInt().coerceIn(t + 1, bitmap.height)
        val crop = Bitmap.createBitmap(bitmap, l, t, r - l, b - t)
        val k = min(1f, 96f / max(crop.width, crop.height))
        val out = if (k < 1f) {
            Bitmap.createScaledBitmap(
                crop,
                (crop.width * k).toInt(),
                (crop.height * k).toInt(),
                true
            )
        } else {
            crop
        }
        if (out != crop) crop.recycle()
        return out
    }

    fun encodePatch(patch: Bitmap): String {
        val bos = ByteArrayOutputStream()
        // PNG is lossless, so the quality value has no effect.
        patch.compress(Bitmap.CompressFormat.PNG, 100, bos)
        return PatchCodec.encode(bos.toByteArray())
    }

    /**
     * Returns null when PatchCodec.decode yields null or BitmapFactory cannot decode the bytes.
     */
    fun decodePatch(b64: String): Bitmap? {
        val bytes = PatchCodec.decode(b64) ?: return null
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }
}
