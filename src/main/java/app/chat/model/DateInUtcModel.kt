/*
 * Wraps one nullable Long with value equality; a null date and a date of 0L both hash to 0, though
 * they are not equal.
 */
package app.chat.model

class DateInUtcModel(val date: Long? = 0L) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DateInUtcModel) return false

        if (date != other.date) return false

        return true
    }

    override fun hashCode(): Int {
        return date?.hashCode() ?: 0
    }

    override fun toString(): String {
        return "GetDateInUTCModel(date=$date)"
    }
}
