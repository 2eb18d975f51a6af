package ru.cyroza.shkola

/** Элемент плана дня; время начала и конца — в минутах от полуночи. */
data class Item(
    val kind: String,
    val num: String, val subject: String, val room: String?,
    val teacher: String?, val task: String?, val files: List<FileRef>,
    val startMin: Int, val endMin: Int
) {
    /**
     * Formatted on each access from the minute count, e.g. 545 → 9:05 via hm.
     */
    val startText get() = hm(startMin)
    val endText get() = hm(endMin)
}
