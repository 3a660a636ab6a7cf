/*
 * Holds one chat entry as seven mutable nullable strings, all defaulting to empty strings. Its
 * equals, hashCode and toString cover every field, including the private validation.
 */
package app.chat.model

class ChatModel(message: String? = "", validation: String? = "", initiate: String? = "", avatarImage: String? = "", data: String? = "", dateTime: String? = "", status: String? = "") {

    var message = message

    /**
     * Private, so outside code can't read it, yet it still decides equality and hashing and
     * appears in the toString text.
     */
    private var validation = validation

    var initiate = initiate

    var avatarImage = avatarImage

    var data = data

    var dateTime = dateTime

    var status = status

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ChatModel) return false

        if (message != other.message) return false
        if (validation != other.validation) return false
        if (initiate != other.initiate) return false
        if (avatarImage != other.avatarImage) return false
        if (data != other.data) return false
        if (dateTime != other.dateTime) return false
        if (status != other.status) return false

        return true
    }

    override fun hashCode(): Int {
        // The fields are String?, so these calls use Kotlin's nullable hashCode extension, which
        // gives 0 for null instead of throwing. Equal models combine the same seven values in the
        // same order, so they hash alike.
        var result = message.hashCode()
        result = 31 * result + validation.hashCode()
        result = 31 * result + initiate.hashCode()
        result = 31 * result + avatarImage.hashCode()
        result = 31 * result + data.hashCode()
        result = 31 * result + dateTime.hashCode()
        result = 31 * result + status.hashCode()
        return result
    }

    override fun toString(): String {
        return "ChatModel(message=$message, validation=$validation, initiate=$initiate, avatarImage=$avatarImage, data=$data, dateTime=$dateTime, status=$status)"
    }


}
