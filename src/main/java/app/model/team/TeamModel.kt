/*
 * Mutable team record whose nullable properties all default to empty string or zero.
 */
package app.model.team

data class TeamModel(
        var addedon: Long? = 0,
        var description: String? = "",
        var name: String? = "",
        var updatedon: Long? = 0,
        var id: String? = "",
        var status: String? = ""
)
