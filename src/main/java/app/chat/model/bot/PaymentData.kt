/*
 * Holds eight nullable billing values, all private, so they can be seen only through value
 * equality, hashing and the toString text. The cost and nextBillingDate values are kept as
 * strings.
 */
package app.chat.model.bot

/**
 * Defaults are 0L, 0 and empty strings, never null.
 */
class PaymentData(private val addedOn: Long? = 0L, private val billingCycle: String? = "", private val chatMessages: String? = "", private val cost: String? = "", private val nextBillingDate: String? = "", private val noOfAgents: Int? = 0, private val planId: String? = "", private val planType: String? = "") {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PaymentData) return false

        if (addedOn != other.addedOn) return false
        if (billingCycle != other.billingCycle) return false
        if (chatMessages != other.chatMessages) return false
        if (cost != other.cost) return false
        if (nextBillingDate != other.nextBillingDate) return false
        if (noOfAgents != other.noOfAgents) return false
        if (planId != other.planId) return false
        if (planType != other.planType) return false

        return true
    }

    override fun hashCode(): Int {
        // Folds the fields in the order equals checks them. Each step multiplies the previous
        // result by 31 and adds the field's hash, or 0 for null. For example, with addedOn = 1L
        // and billingCycle null, the first two steps give 1, then 31 * 1 + 0 = 31.
        var result = addedOn?.hashCode() ?: 0
        result = 31 * result + (billingCycle?.hashCode() ?: 0)
        result = 31 * result + (chatMessages?.hashCode() ?: 0)
        result = 31 * result + (cost?.hashCode() ?: 0)
        result = 31 * result + (nextBillingDate?.hashCode() ?: 0)
        result = 31 * result + (noOfAgents?.hashCode() ?: 0)
        result = 31 * result + (planId?.hashCode() ?: 0)
        result = 31 * result + (planType?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "PaymentData(addedon=$addedOn, billing_cycle=$billingCycle, chat_messages=$chatMessages, cost=$cost, next_billing_date=$nextBillingDate, no_of_agents=$noOfAgents, plan_id=$planId, plan_type=$planType)"
    }

}
