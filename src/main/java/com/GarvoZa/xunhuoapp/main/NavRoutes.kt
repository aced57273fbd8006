/*
 * Holds the route strings that the nav graph and the route classes share, so a link built in one
 * place matches the pattern registered in another. Plain names are fixed destinations. A {x} path
 * segment carries a required argument, and ?x={x} carries an optional query argument. Several
 * screens have a pair: a base name for building links and a WithArg pattern for registering the
 * destination.
 */
package com.GarvoZa.xunhuoapp.main

object NavRoutes {
    // ============ 引导/登录流程 ============
    const val Splash = "splash"
    const val Login = "login"
    const val HomeSearch = "home_search"

    // ============ 验证码登录/绑定手机 ============
    // 验证码页通过 route 参数传 mobile
    const val BindCode = "bind_code/{mobile}"
    const val LoginSms = "login_sms"
    const val LoginCode = "login_code/{mobile}"
    const val LoginPwd = "login_pwd"
    const val BindPhone = "bind_phone"

    // ============ 更新/语音/绿色通道 ============
    // 更新闸门（升级页）
    const val UpdateGate = "updateGate?url={url}"

    // 语音唤醒页
    const val VoiceWake = "voice_wake"

    const val ShareLong = "share_long"

    // 绿色通道
    const val GreenSearch = "green_search"
    const val GreenChannel = "greenChannel"

    // 协议页（带 type 参数）
    const val Protocol = "protocol/{type}"

    // ============ 主 App 流程 ============
    const val Home = "home"
    const val Goods = "goods"
    /**
     * tab is a query argument, so it is optional, and the destination registered with this pattern
     * needs a default or nullable type for it.
     */
    const val GoodsWithTab = "goods?tab={tab}"
    const val Chat = "chat"
    const val ChatWithArg  = "chat?sessionId={sessionId}"
    const val History = "history"  // 历史记录
    const val Profile = "profile"  // 个人中心
    const val ProfileEdit = "profile_edit"  // 编辑资料

    // ============ 车辆管理 ============
    const val VehicleList = "vehicle_list"
    const val VehicleAdd = "vehicle_add"
    const val VehicleEdit = "vehicle_edit"
    const val VehicleEditWithArg = "vehicle_edit/{vehicleId}"

    // ============ 账号安全/帮助/关于 ============
    const val HelpCenter = "help_center"
    const val HelpCenterDetail = "help_center_detail"
    const val Feedback = "feedback"
    const val AboutHelp = "about_help"
    const val AboutUs = "about_us"
    const val Privacy = "privacy"
    const val AccountSecurity = "account_security"
    const val ChangePhone = "change_phone"
    const val ChangeAvatar = "change_avatar"
    const val Settings = "settings"

    // ============ 货源订阅 ============
    const val GoodsSubscriptionAdd = "goods_subscription_add"
    /**
     * The base name carries no argument, and the WithArg form adds subscriptionId as an optional
     * query argument.
     */
    const val GoodsSubscriptionAddWithArg = "goods_subscription_add?subscriptionId={subscriptionId}"

    const val GoodsSubscriptionDetail = "goods_subscription_detail"
    const val GoodsSubscriptionDetailWithArg = "goods_subscription_detail?subscriptionId={subscriptionId}"

    // ============ 货源模块（筛选、详情）============
    const val GoodsFilter = "goods_filter"
    const val GoodsDetail = "goods_detail"
    /**
     * GoodsRoute builds links by appending "/" and the cargo id to GoodsDetail. This pattern then
     * extracts cargoId from that segment.
     */
    const val GoodsDetailWithArg = "goods_detail/{cargoId}"

    // ============ 货车市场============
    const val TruckMarket     = "truck_market"
    /**
     * TruckMarketRoute reads sourceType with getInt and falls back to -1.
     */
    const val TruckMarketWithArg = "truck_market?sourceType={sourceType}"
    const val TruckDetail     = "truck_detail"
    /**
     * TruckDetailRoute reads {id} with getLong, so truck_detail/7 gives truckId 7 when id is
     * declared as a Long argument.
     */
    const val TruckDetailWithArg = "truck_detail/{id}"
    const val TruckSearch     = "truck_search"
    const val TruckBrandPicker      = "truck_brand_picker"
    const val TruckCalculatorBase     ="truck_calculator"
    /**
     * Unlike TruckDetailWithArg, id is a query argument here. TruckCalculatorRoute reads it as a
     * Long and falls back to 0.
     */
    const val TruckCalculatorRoute = "truck_calculator?id={id}"

    // ============ 实名认证 ============
    const val Certification = "certification"
}
