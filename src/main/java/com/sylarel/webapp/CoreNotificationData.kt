/*
 * Wraps a push payload map as a Parcelable and derives display and routing fields from it. Only
 * the map is parcelled; the var fields marked IgnoredOnParcel are rebuilt from it by their
 * initializers and the init block whenever an instance is created, so values assigned to them
 * later do not survive parceling. The init block splits the "settings" value into positional
 * attributes that overwrite placeholder defaults such as "noUrl" and "noPageid". The predicates
 * then compare those fields against the placeholders or read other map keys directly, and
 * isInternalNotification ORs the per-feature checks into one routing decision.
 */
package com.sylarel.webapp

import android.os.Parcelable
import com.sylarel.webapp.utils.getIntValue
import com.sylarel.webapp.utils.isValidUrl
import com.sylarel.webapp.utils.toJSONObject
import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize
import java.util.Locale

@Parcelize
data class CoreNotificationData(
    val notificationData: Map<String, String>
) : Parcelable {

    /**
     * When the "price" key is present it wins over "message", even if its value is an empty
     * string.
     */
    @IgnoredOnParcel
    var notificationMessage = if (notificationData.containsKey("price")) {
        notificationData["price"] ?: ""
    } else {
        notificationData["message"] ?: ""
    }

    @IgnoredOnParcel
    var notificationMessageTitle = notificationData["title"]
    @IgnoredOnParcel
    var notificationSound = "default"
    @IgnoredOnParcel
    var notificationColor: String? = ""
    @IgnoredOnParcel
    var notificationImage = "noImage"
    @IgnoredOnParcel
    var externalUrl = "noUrl"
    @IgnoredOnParcel
    var internalPageIdentifier = "noPageid"
    @IgnoredOnParcel
    var notificationRequiredData = "noData"
    @IgnoredOnParcel
    var senderImage = "noImage"

    init {
        // "settings" holds sound, image, external url, page id, extra data and sender image separated by "#pushAttr#"
        notificationData["settings"].orEmpty().split("#pushAttr#").dropLastWhile { it.isEmpty() }.toTypedArray()
            .let { attributes ->
                if (!attributes.getOrNull(0).isNullOrEmpty()) {
                    // An empty or absent first attribute falls back to the "sound" key, then to
                    // "default".
                    notificationSound = attributes.getOrNull(0) ?: notificationSound
                } else {
                    notificationSound = notificationData["sound"] ?: "default"
                }
                attributes.getOrNull(1)?.let { notificationImage = it }
                attributes.getOrNull(2)?.let { externalUrl = it }
                attributes.getOrNull(3)?.let { internalPageIdentifier = it }
                attributes.getOrNull(4)?.let { notificationRequiredData = it }
                attributes.getOrNull(5)?.let { senderImage = it }
            }
    }

    /**
     * Returns "" when additionalInfo is absent or has no senderImageUrl.
     */
    fun provideDatingRevampUserImage(): String {
        val additionalInfo = notificationData["additionalInfo"]?.toJSONObject()
        return additionalInfo?.optString("senderImageUrl","") ?: ""
    }

    fun provideNotificationMessage(): String {
        // Newlines are dropped before whitespace runs collapse, so "Hi\n  there" becomes "Hi
        // there" and then "Hi there".
        return notificationMessage.replace("\n", "").replace("\\s+".toRegex(), " ")
    }

    fun isNotificationForExternalLink(): Boolean {
        // Any URL containing "http" anywhere passes; the placeholder "noUrl" is excluded
        // explicitly.
        return externalUrl.isNotEmpty() && externalUrl != "noUrl" && externalUrl.contains("http")
    }

    fun isNotificationForInternalPage(): Boolean {
        // The contains check also rejects values that merely embed the placeholder, such as
        // "noPageid_1".
        return internalPageIdentifier.isNotEmpty()
                && internalPageIdentifier != "noPageid"
                && !internalPageIdentifier.contains("noPageid")
    }

    fun isNotificationImageAvailable(): Boolean {
        return notificationImage.isNotBlank()
                && notificationImage != "noImage"
                && notificationImage.isValidUrl()
    }

    fun isCustomSoundAvailable(): Boolean {
        // A custom sound also needs a raw resource with exactly that name, otherwise getSoundRawId
        // gives -1.
        return notificationSound.isNotEmpty()
                && notificationSound != "default"
                && getSoundRawId() != -1
    }

    fun getNotificationIconColor(): String? {
        return notificationColor
    }

    fun getSoundRawId(): Int {
        return try {
            // The sound name is looked up by reflection on the app's own R.raw. Any lookup
            // failure, no raw resources at all included, yields -1.
            val field = Class.forName(R::class.java.name + "\$raw").getDeclaredField(notificationSound)
            // R.raw fields are static, so getInt ignores the object passed in and returns the
            // resource id.
            field.getInt(field)
        } catch (_: Exception) {
            -1
        }
    }

    /**
     * Evaluation stops at the first feature check that returns true.
     */
    fun isInternalNotification(): Boolean {
        return isFoodCourtInternalNotification()
                || isDemandDeliveryInternalNotification()
                || isDatingRevampInternalNotification()
                || isDatingInternalNotification()
                || isAuctionInternalNotification()
                || isSocialNetworkInternalNotification()
                || isSocialNetworkRevampInternalNotification()
                || isTaxiInternalNotification()
                || isMessengerInternalNotification()
                || isNewsInternalNotification()
                || isHyperStoreInternalNotification()
    }

    fun isFoodCourtInternalNotification(): Boolean {
        return internalPageIdentifier.equals("foodcourt_customer", ignoreCase = true)
    }

    fun isHyperStoreInternalNotification(): Boolean {
        // "Gstring" uses the same separator as "settings"; its fourth part marks a hyperstore
        // order.
        return notificationData["Gstring"].orEmpty().split("#pushAttr#").getOrNull(3) == "hyperstore_user"
    }

    fun provideHyperStoreOrderId(): String {
        // The third part is the order id, for example
        // "a#pushAttr#b#pushAttr#42#pushAttr#hyperstore_user" gives "42"; "" when there are fewer
        // parts.
        return notificationData["Gstring"].orEmpty().split("#pushAttr#").getOrNull(2).orEmpty()
    }

    fun isDatingRevampTwilioCallNotification(): Boolean {
        val additionalInfo = notificationData["additionalInfo"]?.toJSONObject()
        val isTwilioNotification =
            (additionalInfo?.opt("notificationType")?.toString()?.lowercase(Locale.ENGLISH) == "twilio")
        // A missing roomName makes opt return null, which toString turns into "null", so the
        // result is false.
        return isTwilioNotification && additionalInfo?.opt("roomName")
            .toString().lowercase(Locale.ENGLISH).contains("dating")
    }

    fun isDatingTwilioCallNotification(): Boolean {
        val isTwilioNotification =
            (notificationData["additionalInfo"]?.toJSONObject()?.opt("notificationType")
                ?.toString()?.lowercase(Locale.ENGLISH) == "twilio")
        return isTwilioNotification && (notificationData["additionalInfo"]?.toJSONObject()?.opt("roomName")
            ?.toString()?.lowercase(Locale.ENGLISH)?.contains("dating") == true)
    }

    fun isMessengerInternalNotification(): Boolean {
        val additionalInfo = notificationData["additionalInfo"]?.toJSONObject()
        // Every Twilio notification counts here, dating call notifications included.
        return additionalInfo?.opt("notificationType")?.toString()?.lowercase(Locale.ENGLISH) == "twilio"
    }

    fun isDemandDeliveryInternalNotification(): Boolean {
        return internalPageIdentifier.contains("demanddelivery", ignoreCase = true)
    }

    fun isNewsInternalNotification(): Boolean {
        return internalPageIdentifier.contains("news", ignoreCase = true)
    }

    fun isTaxiInternalNotification(): Boolean {
        // Only action values 3, 4 or 5 mark a taxi notification.
        return notificationData.containsKey("action")
                && notificationData["action"]?.getIntValue() in (3..5)
    }

    fun isAuctionInternalNotification(): Boolean {
        if (externalUrl.contains("auction", ignoreCase = true)) {
            // Needs an auction URL and required data of exactly "0", "1", "2" or "3".
            return notificationRequiredData == "1" ||
                    notificationRequiredData == "2" ||
                    notificationRequiredData == "3" ||
                    notificationRequiredData == "0"
        }
        return false
    }

    fun isSocialNetworkInternalNotification(): Boolean {
        // Required data must start with "postId" and also contain "type", ignoring case.
        if (internalPageIdentifier.contains("socialnetwork", ignoreCase = true)) {
            return notificationRequiredData.startsWith("postId", ignoreCase = true) &&
                    notificationRequiredData.contains("type", ignoreCase = true)
        }
        return false
    }

    fun isSocialNetworkRevampInternalNotification(): Boolean {
        // Any id that contains "socialnetworkrevamp" also contains "socialnetwork", so both social
        // checks agree for such ids.
        if (internalPageIdentifier.contains("socialnetworkrevamp", ignoreCase = true)) {
            return notificationRequiredData.startsWith("postId", ignoreCase = true) &&
                    notificationRequiredData.contains("type", ignoreCase = true)
        }
        return false
    }

    fun isDatingInternalNotification(): Boolean {
        // A matched profile counts as dating even when the page id says otherwise.
        return internalPageIdentifier.contains("dating", ignoreCase = true) || notificationData["isProfileMatched"]=="true"
    }

    fun isDatingInternalNotificationForProfileMatched(): Boolean {
        // Only the exact lowercase string "true" matches; "True" or a missing key gives false.
        return notificationData.containsKey("isProfileMatched")&&notificationData["isProfileMatched"]=="true"
    }
    fun isDatingRevampInternalNotificationForProfileLiked(): Boolean {
        return notificationData.containsKey("isProfileMatched")&&notificationData["isProfileMatched"]=="false"
    }

    fun isDatingRevampInternalNotification(): Boolean {
        // Reads the raw "pageid" key, not internalPageIdentifier taken from "settings".
        return notificationData.containsKey("pageid")&&notificationData["pageid"]=="datingrevamp"
    }

    fun isDatingRevampInternalNotificationForProfileMatched():Boolean{
        return notificationData.containsKey("isProfileMatched")&&notificationData["isProfileMatched"]=="true"
    }
}
