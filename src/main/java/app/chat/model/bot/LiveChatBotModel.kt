/*
 * Holds an account record of 23 nullable fields, each defaulting to 0, 0L, false, an empty string,
 * an empty list or a default PaymentData. Only companyName, notificationEmail and paymentStatus
 * are public; the rest are private and show only through equals, hashCode and toString, which all
 * cover every field. The nested paymentData takes part through PaymentData's own equals and
 * hashCode.
 */
package app.chat.model.bot

/**
 * Defaults are non-null, so an instance built with defaults is not equal to one built with
 * explicit nulls.
 */
class LiveChatBotModel(private val addedOn: Long? = 0L, private val chatLimited: Int? = 0,
                       val companyName: String? = "", private val country: String? = "", private val currentNoAgent: Int? = 0, private val deactivated: Boolean? = false, private val deleted: Boolean? = false
                       , private val email: String? = "", private val email24: Boolean? = false, private val email48: Boolean? = false, private val ip4: String? = "", private val noChatServed: Int? = 0
                       , private val noOfAgents: Int? = 0, val notificationEmail: List<String>? = emptyList(), private val organizationAlias: String? = "", private val paymentData: PaymentData? = PaymentData(),
                       val paymentStatus: String? = "", private val rightVisitorScheduler: String? = "", private val token: String? = "", private val totalChats: Int? = 0
                       , private val updatedOn: Long? = 0L, private val verified: Boolean? = false, private val widgetStatus: Boolean? = false) {

    /**
     * Compares field by field and returns false at the first mismatch; nullable == treats two
     * nulls as equal and treats null against a value as unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LiveChatBotModel) return false

        if (addedOn != other.addedOn) return false
        if (chatLimited != other.chatLimited) return false
        if (companyName != other.companyName) return false
        if (country != other.country) return false
        if (currentNoAgent != other.currentNoAgent) return false
        if (deactivated != other.deactivated) return false
        if (deleted != other.deleted) return false
        if (email != other.email) return false
        if (email24 != other.email24) return false
        if (email48 != other.email48) return false
        if (ip4 != other.ip4) return false
        if (noChatServed != other.noChatServed) return false
        if (noOfAgents != other.noOfAgents) return false
        // List equality compares elements in order, so the same addresses in a different order
        // make two models unequal.
        if (notificationEmail != other.notificationEmail) return false
        if (organizationAlias != other.organizationAlias) return false
        // Delegates to PaymentData.equals, which compares its eight fields.
        if (paymentData != other.paymentData) return false
        if (paymentStatus != other.paymentStatus) return false
        if (rightVisitorScheduler != other.rightVisitorScheduler) return false
        if (token != other.token) return false
        if (totalChats != other.totalChats) return false
        if (updatedOn != other.updatedOn) return false
        if (verified != other.verified) return false
        if (widgetStatus != other.widgetStatus) return false

        return true
    }

    override fun hashCode(): Int {
        // Folds the fields in the same order as equals with the usual multiplier of 31, and a null
        // field adds 0. With all 23 fields null the result stays 0, and equal models give the same
        // value at each step, so they hash alike.
        var result = addedOn?.hashCode() ?: 0
        result = 31 * result + (chatLimited?.hashCode() ?: 0)
        result = 31 * result + (companyName?.hashCode() ?: 0)
        result = 31 * result + (country?.hashCode() ?: 0)
        result = 31 * result + (currentNoAgent?.hashCode() ?: 0)
        result = 31 * result + (deactivated?.hashCode() ?: 0)
        result = 31 * result + (deleted?.hashCode() ?: 0)
        result = 31 * result + (email?.hashCode() ?: 0)
        result = 31 * result + (email24?.hashCode() ?: 0)
        result = 31 * result + (email48?.hashCode() ?: 0)
        result = 31 * result + (ip4?.hashCode() ?: 0)
        result = 31 * result + (noChatServed?.hashCode() ?: 0)
        result = 31 * result + (noOfAgents?.hashCode() ?: 0)
        result = 31 * result + (notificationEmail?.hashCode() ?: 0)
        result = 31 * result + (organizationAlias?.hashCode() ?: 0)
        // A PaymentData built with its defaults hashes to 0, because 0L, 0 and an empty string
        // each hash to 0.
        result = 31 * result + (paymentData?.hashCode() ?: 0)
        result = 31 * result + (paymentStatus?.hashCode() ?: 0)
        result = 31 * result + (rightVisitorScheduler?.hashCode() ?: 0)
        result = 31 * result + (token?.hashCode() ?: 0)
        result = 31 * result + (totalChats?.hashCode() ?: 0)
        result = 31 * result + (updatedOn?.hashCode() ?: 0)
        result = 31 * result + (verified?.hashCode() ?: 0)
        result = 31 * result + (widgetStatus?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        // Labels use snake_case names rather than the property names.
        return "LiveChatBotModel(addedon=$addedOn, chat_limited=$chatLimited, company_name=$companyName, country=$country, current_no_agent=$currentNoAgent, deactivated=$deactivated, deleted=$deleted, email=$email, email_24=$email24, email_48=$email48, ip4=$ip4, no_chat_served=$noChatServed, no_of_agents=$noOfAgents, notification_email=$notificationEmail, organization_alias=$organizationAlias, payment_data=$paymentData, payment_status=$paymentStatus, right_visitor_scheduler=$rightVisitorScheduler, token=$token, total_chats=$totalChats, updatedon=$updatedOn, verified=$verified, widget_status=$widgetStatus)"
    }

}
