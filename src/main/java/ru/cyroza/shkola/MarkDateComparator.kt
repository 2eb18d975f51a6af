/*
 * Orders marks by ascending date, comparing each pair's dates with compareValues.
 */
package ru.cyroza.shkola

class MarkDateComparator : Comparator<Mark> {
    override fun compare(a: Mark, b: Mark): Int {
        return compareValues(a.date, b.date)
    }
}
