/*
 * Play Billing product ids for subscription plans, plus a chat test flag. The fields are public
 * static and not final, so any code can reassign them at runtime. InAppPurchase reads the basic
 * monthly, gold monthly, platinum monthly and basic lite ids, and chatTestMode decides whether the
 * chat method only logs.
 */
package com.mivolix;

class SkuConstants {

    /**
     * Boxed Boolean that startZopiumChat unboxes in an if, so it must not be set to null.
     */
    public static Boolean chatTestMode = false;
    public static String basicYearlyPlan = "basic_yearly_plan";
    public static String goldYearlyPlan = "gold_yearly";
    public static String platinumYearlyPlan = "platinum_yearly";

    public static String basicMonthlyPlan = "basic_monthly_plan";
    public static String goldMonthlyPlan = "gold_monthly";
    public static String platinumMonthlyPlan = "platinum_monthly";

    public static String basicEssentialMonthlyPlan = "basic_essential_monthly";
    public static String goldEssentialMonthlyPlan = "gold_essential_monthly";
    public static String platinumEssentialMonthlyPlan = "platinum_essential_monthly";

    public static String basicEssentialYearlyPlan = "basic_essential_yearly";
    public static String goldEssentialYearlyPlan = "gold_essential_yearly";
    public static String platinumEssentialYearlyPlan = "platinum_essential_yearly";

    public static String goldLitePlan = "gold_lite";
    public static String goldLiteYearlyPlan = "gold_lite_yearly";
    public static String basicLitePlan = "basic_lite";

}
