/*
 * Builds one AggregationResult from the double totals and contributing data origins that a
 * subclass exposes. getResult reads both properties when it is called, and the result never
 * carries long values.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package androidx.health.connect.client.impl.platform.aggregate

import androidx.health.connect.client.aggregate.AggregationResult
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.metadata.DataOrigin

internal abstract class SingleResultAggregator<T : Record> : Aggregator<T, AggregationResult> {
    /**
     * The map is passed to the result unchanged, so its keys and values at the time getResult runs
     * are what the result holds.
     */
    abstract val doubleValues: Map<String, Double>

    abstract val dataOrigins: Set<DataOrigin>

    override fun getResult(): AggregationResult {
        // With no contributing data origin the result is the empty aggregation, even if
        // doubleValues holds entries.
        return if (dataOrigins.isEmpty()) {
            AggregationResult(emptyMap(), emptyMap(), emptySet())
        } else {
            AggregationResult(
                longValues = emptyMap(),
                doubleValues = doubleValues,
                dataOrigins = dataOrigins,
            )
        }
    }
}
