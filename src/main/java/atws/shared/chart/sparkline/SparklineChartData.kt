/*
 * Holds one sparkline series as parallel time and avg lists, plus chart bounds, a step and an
 * expiry, with all times in epoch seconds. The companion builds instances: a default one, a
 * disabled one, one that expires five minutes ahead, and random mock series whose points are
 * evenly spaced backward from now; extendExpiry pushes an existing expiry forward. Readers check
 * isExpired or isExpiredAt against expires and isValid before drawing, then take the extremes of
 * avg via getMaxPrice and getMinPrice.
 */
package atws.shared.chart.sparkline

import kotlin.math.max
import kotlin.math.sin
import kotlin.random.Random

/**
 * Sparkline chart data model containing historical price/value data points.
 */
data class SparklineChartData(
    val chartStep: Int = 0,
    val chartStart: Long = 0,
    val chartEnd: Long = 0,
    val expires: Long = 0,
    val time: List<Long> = emptyList(),
    val avg: List<Double> = emptyList(),
    val source: String = "",
    val basePrice: Double = 0.0,
    val error: String = "",
    val enabled: Boolean = true
) {
    companion object Factory {
        /**
         * Exposes the companion to Java as a static field, so Java callers can write
         * SparklineChartData.FACTORY.empty().
         */
        @JvmField
        val FACTORY: Factory = this

        /**
         * All defaults: enabled is true, but expires is 0, so isExpired is true at once, and time
         * is empty, so isValid is false.
         */
        fun placeholder(): SparklineChartData = SparklineChartData()

        /**
         * Has the same empty lists as placeholder; only enabled differs, being set to false.
         */
        fun empty(): SparklineChartData = SparklineChartData(enabled = false)

        fun createEmpty(): SparklineChartData = empty()

        /**
         * expires is the current time in seconds plus 300, so isExpired turns true five minutes
         * after creation; the empty lists still make isValid false.
         */
        fun expiringEmpty(): SparklineChartData = 
            SparklineChartData(expires = System.currentTimeMillis() / 1000 + 300) // 5 minutes

        /**
         * Generate mock data for development and testing
         */
        fun generateMock(
            pointCount: Int = 50,
            basePrice: Double = 100.0,
            priceRange: Double = 5.0,
            trend: Int = 0, // 1 = up, -1 = down, 0 = sideways
            timeInterval: Int = 300 // 5 minutes in seconds
        ): SparklineChartData {
            // A failed check throws IllegalArgumentException before any list is built.
            require(pointCount > 0) { "Point count must be greater than zero" }

            // Seeded from the clock, so each call yields a different series.
            val random = Random(System.currentTimeMillis())
            val currentTime = System.currentTimeMillis() / 1000
            // Points run from startTime up to one interval before currentTime; for example, 50
            // points at 300 s start 15000 s ago, and the last point lies 300 s before chartEnd.
            val startTime = currentTime - (pointCount * timeInterval)
            val timePoints = ArrayList<Long>(pointCount)
            val priceData = ArrayList<Double>(pointCount)

            // Generate time points
            for (i in 0 until pointCount) {
                timePoints.add(startTime + (i * timeInterval))
            }

            // Generate price data with trend
            val trendFactor = when (trend) {
                1 -> 0.1   // Uptrend
                -1 -> -0.1 // Downtrend
                else -> 0.0 // Sideways
            }

            // The first price lies within half of priceRange on either side of basePrice, for
            // example 97.5 to 102.5 with the defaults, and it is also returned as basePrice.
            val startPrice = basePrice + (random.nextDouble() - 0.5) * priceRange
            priceData.add(startPrice)

            for (i in 1 until pointCount) {
                val randomNoise = (random.nextDouble() - 0.5) * priceRange
                // momentum grows linearly with the index: an uptrend adds 0.1 * i * 0.1, which is
                // 0.1 at i = 10 and 4.9 at i = 49, while sideways adds nothing.
                val momentum = trendFactor * i * 0.1
                val cyclical = sin(i * 0.2) * priceRange * 0.5
                // Each price is a random-walk step from the previous one. The cyclical term is
                // scaled by 0.05, so with the defaults it adds at most 0.125, and max keeps every
                // price at or above 0.1.
                val newPrice = max(0.1, priceData[i - 1] + randomNoise + momentum + cyclical * 0.05)
                priceData.add(newPrice)
            }

            return SparklineChartData(
                chartStep = timeInterval,
                chartStart = startTime,
                chartEnd = currentTime,
                expires = currentTime + 300, // Expire in 5 minutes
                time = timePoints,
                avg = priceData,
                source = "Mock",
                basePrice = startPrice
            )
        }

        /**
         * There is no require here: pointCount 0 still leaves one value in avg while time is
         * empty, which isValid rejects, and a negative count makes the ArrayList constructor throw
         * IllegalArgumentException.
         */
        fun generateSineMock(pointCount: Int): SparklineChartData {
            val base = 100.0
            val random = Random(System.currentTimeMillis())
            val currentTime = System.currentTimeMillis() / 1000
            val start = currentTime - pointCount * 300
            val times = ArrayList<Long>(pointCount)
            val values = ArrayList<Double>(pointCount)
            for (i in 0 until pointCount) {
                times.add(start + i * 300)
            }
            values.add(100.0)
            for (i in 1 until pointCount) {
                // Values are not a random walk: each one after the first is 100 plus a sine of
                // amplitude 10 plus noise within ±2.5, so they stay between 87.5 and 112.5.
                val oscillation = sin(i * 0.5) * 10
                val nextVal = base + oscillation + (random.nextDouble() - 0.5) * 5
                values.add(nextVal)
            }
            return SparklineChartData(
                chartStep = 300,
                chartStart = start,
                chartEnd = currentTime,
                expires = currentTime + 300,
                time = times,
                avg = values,
                source = "Mock",
                basePrice = base
            )
        }

        fun generateUpMock(pointCount: Int): SparklineChartData {
            // Fixed inputs for generateMock: 300 s spacing, a 4.0 noise range and upward momentum.
            return generateMock(
                pointCount = pointCount,
                basePrice = 100.0,
                priceRange = 4.0,
                trend = 1,
                timeInterval = 300 // 5 minutes
            )
        }

        fun generateDownMock(pointCount: Int): SparklineChartData {
            // Same inputs as generateUpMock except trend -1, so momentum subtracts 0.01 per index.
            return generateMock(
                pointCount = pointCount,
                basePrice = 100.0,
                priceRange = 4.0,
                trend = -1,
                timeInterval = 300 // 5 minutes
            )
        }

        /**
         * Only expires moves, by 4320; all other values, including error and enabled, are copied.
         */
        fun extendExpiry(data: SparklineChartData): SparklineChartData {
            return SparklineChartData(
                chartStep = data.chartStep,
                chartStart = data.chartStart,
                chartEnd = data.chartEnd,
                expires = data.expires + 4320,
                time = data.time,
                avg = data.avg,
                source = data.source,
                basePrice = data.basePrice,
                error = data.error,
                enabled = data.enabled
            )
        }
    }

    /**
     * Duration in seconds of the chart
     */
    fun getDuration(): Long = chartEnd - chartStart

    /**
     * Indicates if the data has expired based on the current system time
     */
    fun isExpired(): Boolean = isExpiredAt(System.currentTimeMillis() / 1000)

    /**
     * Indicates if the data has expired based on provided timestamp
     */
    fun isExpiredAt(timestamp: Long): Boolean = timestamp >= expires

    /**
     * Indicates if the data is valid for display
     */
    fun isValid(): Boolean {
        // All six conditions must hold. A generateMock result passes when its start price is
        // positive, placeholder fails on its empty time list, and any non-empty error fails
        // regardless of the data.
        return error.isEmpty() &&
               time.size == avg.size &&
               time.isNotEmpty() &&
               chartStart < chartEnd &&
               chartStep > 0 &&
               basePrice > 0
    }

    /**
     * Gets the maximum price in the dataset
     */
    fun getMaxPrice(): Double = avg.maxOrNull() ?: 0.0

    /**
     * Gets the minimum price in the dataset
     */
    fun getMinPrice(): Double = avg.minOrNull() ?: 0.0

    /**
     * Gets the number of data points
     */
    fun getDataPointCount(): Int = time.size

    /**
     * error and enabled are left out of this text.
     */
    override fun toString(): String =
        "SparklineChartData(chartStep=$chartStep, chartStart=$chartStart, chartEnd=$chartEnd, expires=$expires, " +
            "time=$time, avg=$avg, source='$source', basePrice=$basePrice)"
}
