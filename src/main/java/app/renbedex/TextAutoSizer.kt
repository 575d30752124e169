/*
 * Sets a TextView to a fixed text size taken from preset tables keyed by a scale factor, with
 * auto-sizing turned off. applyAutoSize reads the view's current size in sp and picks the table
 * whose scale is nearest the requested one. It then looks up or interpolates the new size and
 * applies it in dip units, so the system font scale is not applied on top of it again.
 */
package app.renbedex

import android.os.Build
import android.util.TypedValue
import android.widget.TextView
import kotlin.math.abs

object TextAutoSizer {
  /**
   * Each table maps a base size in sp to a target size. 30 and 100 map to themselves in every
   * table except the 1.8 table, so large text grows little or not at all.
   */
  private val presetTables =
    mapOf(
      1.05f to
        mapOf(
          8f to 8.4f,
          10f to 10.5f,
          12f to 12.6f,
          14f to 14.8f,
          18f to 18.6f,
          20f to 20.6f,
          24f to 24.4f,
          30f to 30f,
          100f to 100f,
        ),
      1.1f to
        mapOf(
          8f to 8.8f,
          10f to 11f,
          12f to 13.2f,
          14f to 15.6f,
          18f to 19.2f,
          20f to 21.2f,
          24f to 24.8f,
          30f to 30f,
          100f to 100f,
        ),
      1.15f to
        mapOf(
          8f to 9.2f,
          10f to 11.5f,
          12f to 13.8f,
          14f to 16.4f,
          18f to 19.8f,
          20f to 21.8f,
          24f to 25.2f,
          30f to 30f,
          100f to 100f,
        ),
      1.2f to
        mapOf(
          8f to 9.6f,
          10f to 12f,
          12f to 14.4f,
          14f to 17.2f,
          18f to 20.4f,
          20f to 22.4f,
          24f to 25.6f,
          30f to 30f,
          100f to 100f,
        ),
      1.3f to
        mapOf(
          8f to 10.4f,
          10f to 13f,
          12f to 15.6f,
          14f to 18.8f,
          18f to 21.6f,
          20f to 23.6f,
          24f to 26.4f,
          30f to 30f,
          100f to 100f,
        ),
      1.5f to
        mapOf(
          8f to 12f,
          10f to 15f,
          12f to 18f,
          14f to 22f,
          18f to 24f,
          20f to 26f,
          24f to 28f,
          30f to 30f,
          100f to 100f,
        ),
      1.8f to
        mapOf(
          8f to 14.4f,
          10f to 18f,
          12f to 21.6f,
          14f to 24.4f,
          18f to 26f,
          20f to 30f,
          24f to 32f,
          30f to 34f,
          100f to 100f,
        ),
    )

  /**
   * This is the same as the 1.5 table. It is used only when presetTables has no keys, because
   * minByOrNull finds a key in any non-empty map.
   */
  private val defaultPresetSizes =
    mapOf(
      8f to 12f,
      10f to 15f,
      12f to 18f,
      14f to 22f,
      18f to 24f,
      20f to 26f,
      24f to 28f,
      30f to 30f,
      100f to 100f,
    )

  private fun TextView.getTextSizeSp(): Float {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      // deriveDimension accounts for the non-linear font scaling available from API 34.
      TypedValue.deriveDimension(
        TypedValue.COMPLEX_UNIT_SP,
        this.textSize,
        this.context.resources.displayMetrics,
      )
    } else {
      // On older versions font scaling is linear, so dividing pixels by scaledDensity gives sp.
      this.textSize / this.context.resources.displayMetrics.scaledDensity
    }
  }

  // Linear interpolation between the nearest preset sizes below and above the given size
  private fun interpolateSize(map: Map<Float, Float>, size: Float, scale: Float): Float {
    map[size]?.let {
      return it
    }
    val keys = map.keys.sorted()
    val lowerKey = keys.lastOrNull { it <= size }
    val upperKey = keys.firstOrNull { it >= size }

    return when {
      // Sizes below the smallest key (8) are multiplied by the scale, for example 6 sp at scale
      // 1.2 becomes 7.2.
      lowerKey == null -> {
        size * scale
      }
      // Sizes above the largest key (100) are returned unchanged.
      upperKey == null -> {
        size
      }
      else -> {
        val lowerVal = map.getValue(lowerKey)
        val upperVal = map.getValue(upperKey)
        // For example, 16 sp in the 1.2 table lies between 14→17.2 and 18→20.4, which gives 17.2 +
        // 2 × 3.2 / 4 = 18.8.
        lowerVal + (size - lowerKey) * (upperVal - lowerVal) / (upperKey - lowerKey)
      }
    }
  }

  // Picks the table whose scale is closest to the given one
  private fun findPresetTable(size: Float): Map<Float, Float> {
    // For example, a scale of 2.0 selects the 1.8 table and a scale of 1.0 selects the 1.05 table.
    return presetTables.keys.minByOrNull { abs(it - size) }?.let { presetTables[it] }
      ?: defaultPresetSizes
  }

  fun applyAutoSize(textView: TextView, size: Float) {
    val sizeSp = textView.getTextSizeSp()
    val presetTable = findPresetTable(size)
    // A direct hit needs an exact float match, such as 14.0 sp. Any other size is interpolated.
    val actualSize = presetTable[sizeSp] ?: interpolateSize(presetTable, sizeSp, size)
    // Auto-sizing has to be off first, otherwise the fixed size set next would have no effect.
    textView.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE)
    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, actualSize)
  }
}
