/*
 * Resolves a page tag string to an activity instance. Each instance is created once, when the
 * object is first used, and every lookup of that tag returns the same one; several tags map to
 * HomeActivity, and each entry holds its own instance.
 */
package app.constants

import com.dordario.clickdishes.ui.friends.EditFriendsActivity
import com.dordario.clickdishes.ui.home.HomeActivity
import com.dordario.clickdishes.ui.orders.SelectCardActivity
import com.dordario.clickdishes.ui.restaurants.details.RestaurantActivity
import com.dordario.clickdishes.ui.shared.BaseActivity

object PageActivityMap {
    private val pageActivities = mapOf(
        "HomePage" to HomeActivity(), // 首页

        "RestaurantMenuPage" to RestaurantActivity(), // 顾客选菜页面
        "RestaurantSearchPage" to HomeActivity(), // 顾客搜索页面

        "OrderHistoryPage" to HomeActivity(), // 订单历史

        "RewardsReferralPage" to HomeActivity(), // 推荐好友
        "RewardsRedeemPage" to HomeActivity(), // 积分兑换
        "RewardsEarnPage" to HomeActivity(), // 赚取积分
        "RewardsHistoryPage" to HomeActivity(), // 兑换积分

        "AccountPage" to HomeActivity(), // 账户

        "FriendsPage" to EditFriendsActivity(), // friends

        "PaymentMethodsPage" to SelectCardActivity() // 支付方式

    )

    /**
     * Lookup is exact and case-sensitive, e.g. "HomePage" yields its HomeActivity entry, while
     * "homepage" yields null.
     */
    fun getPage(tag: String): BaseActivity? {
        return pageActivities[tag]
    }
}
