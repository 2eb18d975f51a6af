package ru.cyroza.shkola

// Default content type for homework list items: always null
class HomeworkItemsDefaultKey : ((Any?) -> Any?) {
    /**
     * Ignores the item, so every homework item shares one content type.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }

    companion object {
        @JvmField
        val INSTANCE = HomeworkItemsDefaultKey()
    }
}
