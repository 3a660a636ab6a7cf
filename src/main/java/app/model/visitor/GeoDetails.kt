/*
 * Three nullable country strings, nested inside VisitorStatusModel, all defaulting to empty.
 */
package app.model.visitor

data class GeoDetails(
        var countryCode: String? = "",
        var countryIp: String? = "",
        var countryName: String? = ""
)
