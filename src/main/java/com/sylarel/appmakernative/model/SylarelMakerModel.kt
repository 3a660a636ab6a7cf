package com.sylarel.appmakernative.model

/**
 * The saved web apps as createapp.json and the "data" preference hold them.
 */
class SylarelMakerModel(var body: Body? = null) {
    class Body(var webapp_options: ArrayList<WebAppOptions>? = null)
}

class WebAppOptions(
    var id: String? = null,
    var title: String? = null,
    var website_url: String? = null
)
