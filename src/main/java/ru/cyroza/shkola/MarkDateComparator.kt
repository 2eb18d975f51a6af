package ru.cyroza.shkola

import kotlin.comparisons.compareValues

public class MarkDateComparator<T>(
) : Comparator<Mark> {
    /**
     * Orders marks by date ascending; compareValues puts null dates first.
     */
    override fun compare(a: Mark, b: Mark): Int {
        return compareValues(a.date, b.date)
    }
}
