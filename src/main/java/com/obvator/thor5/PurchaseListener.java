/*
 * Receives the billing SDK's callbacks and turns them into game effects. onInitFinish posts
 * message 10000 with a readable result to the GameHandler, which toasts it and dismisses the
 * loading dialog, and it also clears GameActivity's initPending. onBillingFinish grants the reward
 * for GameState2.feeId on codes 102 or 104, and otherwise calls the player's retreatFromBattle
 * when feeId is 1. In both cases it clears purchaseStarted and dismisses the dialog. Query and
 * unsubscribe results are only printed.
 */
package com.obvator.thor5;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.galvilin.FeeRewardStore;
import com.galvilin.GameState2;

import java.util.HashMap;

import mm.purchasesdk.OnPurchaseListener;
import mm.purchasesdk.Purchase;

/**
 * 计费SDK的回调接口
 */
public final class PurchaseListener implements OnPurchaseListener {
    private final String tag = "IAPListener";
    /**
     * The context passed in must be a GameActivity, or the constructor's cast throws.
     */
    private GameActivity gameActivity = null;
    private GameHandler handler = null;

    public PurchaseListener(Context paramContext, GameHandler paramGameHandler) {
        this.gameActivity = ((GameActivity) paramContext);
        this.handler = paramGameHandler;
    }

    /**
     * 订购请求完成时被回调，返回订购的结果。
     */
    @Override
    public final void onBillingFinish(int statusCode,
                                      HashMap CollectionInfo) {
        Log.d("IAPListener", "billing finish, status code = " + statusCode);
        handler.obtainMessage(10001);
        String result = "订购结果：订购成功";
        // Codes 102 and 104 count as a successful order; every other code is a failure described
        // by Purchase.getReason.
        if (statusCode == 102 || statusCode == 104) {
            // Missing extra info still counts as success; only the printed text is shorter.
            if (CollectionInfo != null) {
                //获取扩展返回信息
                String leftTime = (String) CollectionInfo.get("LeftDay");
                if (leftTime != null && leftTime.trim().length() != 0)
                    result = result + "," + "剩余时间 ： " + leftTime;

                String orderID = (String) CollectionInfo.get("OrderId");
                if (orderID != null && orderID.trim().length() != 0)
                    result = result + "," + "OrderID ： " + orderID;

                String paycode = (String) CollectionInfo.get("Paycode");
                if (paycode != null && paycode.trim().length() != 0)
                    result = result + "," + "Paycode:" + paycode;

                String tradeID = (String) CollectionInfo.get("TradeID");
                if (tradeID != null && tradeID.trim().length() != 0)
                    result = result + "," + "tradeID:" + tradeID;

                String orderType = (String) CollectionInfo.get("OrderType");
                if (tradeID != null && tradeID.trim().length() != 0)
                    result = result + "," + "ORDERTYPE:" + orderType;

            }
            //购买成功
            FeeRewardStore.performAction(GameState2.feeId);
            GameActivity.getInstance().purchaseStarted = false;
        } else {
            result = "订购结果：" + Purchase.getReason(statusCode);
            if( GameState2.feeId == 1){
                // Reaches the player through the activity singleton's surface view, thread, game
                // and state, all of which must exist.
                GameActivity.getInstance().surfaceView.gameThread.game.m_gameState.player.retreatFromBattle();
            }
            GameActivity.getInstance().purchaseStarted = false;
        }

        // Dismissed on success and failure alike.
        this.gameActivity.dismissLoadingDialog();
        System.out.println(result);
    }

    @Override
    public final void onInitFinish(int code) {
        Log.d("IAPListener", "Init finish, status code = " + code);
        Message msg = handler.obtainMessage(10000);
        String result = "初始化结果：" + Purchase.getReason(code);
        msg.obj = result;
        msg.sendToTarget();
        // Cleared right after queueing; the handler shows the toast later, on its own looper.
        GameActivity.getInstance().initPending = false;
    }

    @Override
    public final void onQueryFinish(int code, HashMap response) {
        Log.d("IAPListener", "license finish, status code = " + code);
        handler.obtainMessage(10002);
        String result = "查询成功,该商品已购买";
        // response is read only for code 101; every other code prints just the reason text.
        switch(code){
            case 101: // 已订购
                //获取扩展返回信息
                String leftTime = (String) response.get("LeftDay");
                if (leftTime != null && leftTime.trim().length() != 0)
                    result = result + "," + "剩余时间 ： " + leftTime;

                String orderID = (String) response.get("OrderId");
                if (orderID != null && orderID.trim().length() != 0)
                    result = result + "," + "OrderID ： " + orderID;

                String paycode = (String) response.get("Paycode");
                if (paycode != null && paycode.trim().length() != 0)
                    result = result + "," + "Paycode:" + paycode;
                break;
            default:
                result = "查询结果：" + Purchase.getReason(code);
                break;
        }
        System.out.println(result);
        this.gameActivity.dismissLoadingDialog();
    }

    @Override
    public final void onUnsubscribeFinish(int code) {
        String result = "退订结果：" + Purchase.getReason(code);
        System.out.println(result);
        this.gameActivity.dismissLoadingDialog();
    }

    /**
     * The remaining SDK hooks do nothing.
     */
    @Override
    public void onAfterApply() {
    }

    @Override
    public void onAfterDownload() {
    }

    @Override
    public void onBeforeApply() {
    }

    @Override
    public void onBeforeDownload() {
    }
}
