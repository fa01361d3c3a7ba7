/*
 * Main activity that hosts the game surface, keeps static payment flags mirrored in the "data"
 * SharedPreferences, builds purchase and exit dialogs, and forwards keys, pause and resume to the
 * game thread. onCreate sets the static instance, sets up the purchase SDK with a
 * PurchaseListener, shows a loading dialog, initializes or restores the game thread, registers the
 * SMS receiver and loads the pay flags. The static helpers read the preferences through instance,
 * so they need onCreate to have run first. Exit goes through confirmExit from the Back key, or
 * through sendExitMessage and ExitHandler.
 */
package com.obvator.thor5;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.elrora.UsageReporter;
import com.galvilin.GameSession;
import com.obvator.cydxc_mm.R;

import mm.purchasesdk.Purchase;

public class GameActivity extends Activity {
    protected static boolean stateSaved = false;
    /**
     * One entry per SMS id, 0 to 10. False makes removeSmsDialog drop dialog 0 (first SMS) and
     * true drops dialog 1 (second SMS). saveSmsFlag stores each entry under "bSecondSMS" plus the
     * id, and an id outside 0..10 throws ArrayIndexOutOfBoundsException.
     */
    public static boolean[] smsSent = new boolean[11];
    static GameActivity instance = null;
    public static boolean smsPending = false;
    /**
     * Starts true, but loadPayFlags overwrites it with the stored value, which defaults to false
     * when no value has been stored.
     */
    public static boolean hasRated = true;
    public static boolean smsSending = false;
    public static boolean isPayForGold = false;
    public static boolean isPayForLevel = false;
    public static boolean isPayForGame = false;
    public static boolean smsFinished = false;
    public static boolean isPayForWeapon = false;
    public static boolean isPayForBox = false;
    public static boolean isPayForHalfPrice = false;
    public static boolean isPayForSlot2 = false;
    public static boolean isPayForSlot8 = false;
    public static boolean isPayForSlot9 = false;
    public static boolean purchaseStarted = false;
    public static boolean purchaseFinished = false;
    public static boolean purchaseFailed = false;
    public static boolean purchaseConfirmed = false;
    /**
     * Passed as the order argument to purchase.order in orderProduct.
     */
    public static String orderId = "0000000000";
    public static Purchase purchase;
    /**
     * Eight rows, so valid indexes are 0 to 7. showPurchaseDialog shows column 0 as the name,
     * column 4 as the description and column 3 as the price in yuan. DialogClickListener treats
     * row 1 specially on cancel.
     */
    public static String[][] products = {
            {"购买剧情", "0411C1103511022189373711022189304601MC099338000000000000000000000000", "10659811004", "4", "激活游戏所有关卡"},
            {"原地复活", "0211C1103511022189373711022189304701MC099338000000000000000000000000", "10659811002", "2", "角色死亡后原地复活，短时间无敌，赠送3次免费复活，一万金钱"},
            {"钻石礼包", "0211C1103511022189373711022189304801MC099338000000000000000000000000", "10659811002", "2", "立即获得100钻石币，轻松强化合成修炼，神装人物等你来"},
            {"升级礼包", "0211C1103511022189373711022189304901MC099338000000000000000000000000", "10659811002", "2", "立即连升5级，首次点播赠送双倍经验功能，人物大于94级点播时立即升级到上限99级"},
            {"金钱礼包", "0211C1103511022189373711022189305001MC099338000000000000000000000000", "10659811002", "2", "获得兑换3万金币，首次点播赠送双倍金钱功能（怪物掉落），让你获取金钱更轻松"},
            {"契约之誓", "0211C1103511022189373711022189305101MC099338000000000000000000000000", "10659811002", "2", "立即与契约武器定下誓言，解除所有契约武器的封印，各种地图武器等你来拿"},
            {"英雄之触", "0211C1103511022189373711022189304401MC099338000000000000000000000000", "10659811002", "2", "立即获得开锁技能，开启所有高级宝箱锁"},
            {"惊喜打折", "0211C1103511022189373711022189304501MC099338000000000000000000000000", "10659811002", "2", "立即获得打折卡，让你半价购买装备，附魔，药水，精炼石"}
    };

    /**
     * Only ever set to -1 here, and resetPendingDialog puts it back to that value.
     */
    static int pendingDialogId = -1;
    /**
     * flag for initialize purchase module in SDK
     */
    public boolean initPending;
    public GameSurfaceView surfaceView;
    ProgressDialog smsDialog;
    public int densityDpi = 0;
    public boolean exitRequested = false;
    /**
     * Created with the no-argument Handler constructor while the activity is constructed, so exit
     * messages run on the thread that built the activity, even when sent from another thread.
     */
    public Handler handler = new ExitHandler(this);
    private GameThread gameThread;
    private ProgressDialog loadingDialog;
    private PurchaseListener purchaseListener;
    /**
     * Registered in onCreate for the "SENT_SMS_ACTION" broadcast.
     */
    private BroadcastReceiver smsReceiver = new SmsResultReceiver(this);

    /**
     * The key combines a fixed prefix with the id, e.g. id 3 writes smsSent[3] as "bSecondSMS3".
     * commit writes synchronously, and instance must already be set.
     */
    public static void saveSmsFlag(int id) {
        SharedPreferences sp = instance.getSharedPreferences("data", Context.MODE_PRIVATE);
        String key = "bSecondSMS" + id;
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(key, smsSent[id]);
        editor.commit();
    }

    // removes the progress dialog of the first or the second SMS
    static void removeSmsDialog(GameActivity activity, int id) {
        // Dialog ids 0 and 1 match the two cases in onCreateDialog. removeDialog also discards the
        // managed dialog, so the next showDialog for that id builds a new one.
        if (!smsSent[id]) {
            activity.removeDialog(0);
        } else {
            activity.removeDialog(1);
        }
    }

    public static GameActivity getInstance() {
        return instance;
    }

    /**
     * Every key defaults to false, so on first run all purchases read as unpaid and hasRated
     * becomes false. The keys must stay the same as in savePayFlags.
     */
    public static void loadPayFlags() {
        SharedPreferences sp = instance.getSharedPreferences("data", Context.MODE_PRIVATE);
        isPayForGame = sp.getBoolean("isPayForGame", false);
        isPayForLevel = sp.getBoolean("isPayForLevel", false);
        isPayForGold = sp.getBoolean("isPayForGold", false);
        isPayForWeapon = sp.getBoolean("isPayForWeapon", false);
        isPayForBox = sp.getBoolean("isPayForBox", false);
        isPayForHalfPrice = sp.getBoolean("isPayForHalfPrice", false);
        isPayForSlot2 = sp.getBoolean("isPayForSlot2", false);
        isPayForSlot8 = sp.getBoolean("isPayForSlot8", false);
        isPayForSlot9 = sp.getBoolean("isPayForSlot9", false);
        hasRated = sp.getBoolean("hasRated", false);
    }

    /**
     * Writes the same ten keys that loadPayFlags reads, so a new persisted flag needs an entry in
     * both methods.
     */
    public static void savePayFlags() {
        SharedPreferences sp = instance.getSharedPreferences("data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("isPayForGame", isPayForGame);
        editor.putBoolean("isPayForLevel", isPayForLevel);
        editor.putBoolean("isPayForGold", isPayForGold);
        editor.putBoolean("isPayForWeapon", isPayForWeapon);
        editor.putBoolean("isPayForBox", isPayForBox);
        editor.putBoolean("isPayForHalfPrice", isPayForHalfPrice);
        editor.putBoolean("isPayForSlot2", isPayForSlot2);
        editor.putBoolean("isPayForSlot8", isPayForSlot8);
        editor.putBoolean("isPayForSlot9", isPayForSlot9);
        editor.putBoolean("hasRated", hasRated);
        editor.commit();
    }

    static void resetPendingDialog() {
        pendingDialogId = -1;
    }

    /**
     * Goes through handler instead of calling finish directly, so another thread can call it and
     * the shutdown still runs on the handler's thread.
     */
    public final void sendExitMessage() {
        Message msg = new Message();
        msg.what = -999;
        handler.sendMessage(msg);
    }

    /**
     * With showSMS true the message is built from the row, e.g. index 2 gives
     * "购买钻石礼包，立即获得100钻石币…信息费2元…", and confirming goes to RetryClickListener. With false a short
     * "确定支付？" confirms through ContinueClickListener. Cancel always uses DialogClickListener,
     * which resumes the game.
     */
    public final void showPurchaseDialog(int index, boolean showSMS) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        if (showSMS) {
            builder.setMessage("购买" + products[index][0] + "，" + products[index][4] + "信息费" + products[index][3]
                    + "元（不含通信费），通过短信代收，是否确认购买？");
            builder.setPositiveButton("确定", new RetryClickListener(this, index));
        } else {
            builder.setMessage("确定支付？");
            builder.setPositiveButton("确定", new ContinueClickListener(this, index));
        }
        builder.setNegativeButton("取消", new DialogClickListener(this, index));
        builder.show();
    }

    public final boolean openUrl(String url) {
        boolean supported = true;
        Uri uri;
        if (url.startsWith("http://")) {
            uri = Uri.parse(url);
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } else if (url.startsWith("tel:")) {
            uri = Uri.parse(url);
            startActivity(new Intent(Intent.ACTION_DIAL, uri));
        } else if (url.startsWith("market://")) {
            uri = Uri.parse(url);
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } else {
            supported = false;
            Log.w("", "Not supported " + url);
        }
        return supported;
    }

    /**
     * The builder uses the static instance rather than this. onKeyDown pauses the game before
     * calling this.
     */
    public final void confirmExit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(instance);
        builder.setTitle("确认退出");
        builder.setMessage("您确定要退出游戏吗？");
        builder.setPositiveButton(new String("确定"), new PayDialogClickListener(this));
        builder.setNegativeButton(new String("取消"), new NoOpClickListener(this));
        builder.show();
    }

    public final void showRatePrompt() {
        AlertDialog.Builder builder = new AlertDialog.Builder(instance);
        builder.setMessage("Please rate us, we will give you 30,000 gold, thanks.");
        builder.setPositiveButton(new String("确定"), new EnableFlagClickListener(this));
        builder.setNegativeButton(new String("取消"), new DismissClickListener(this));
        builder.show();
    }

    /**
     * An exception from order is only printed, so the caller gets no failure signal. Order results
     * arrive through purchaseListener.
     */
    public final void orderProduct() {
        try {
            purchase.order(this, GameActivity.orderId, purchaseListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The null check covers calls made before onCreate has built the dialog. Dismissing a dialog
     * that is not showing is skipped.
     */
    public final void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        surfaceView = new GameSurfaceView(this, null);
        // Set before loadPayFlags and the other static helpers run, because they all read the
        // preferences through instance.
        instance = this;
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        densityDpi = dm.densityDpi;
        Log.i("densityDpi", densityDpi + "");

        setContentView(R.layout.main);
        surfaceView = (GameSurfaceView) findViewById(R.id.gameview);
        // This is the thread of the view inflated from the layout, the one that its surfaceChanged
        // later starts.
        gameThread = surfaceView.getGameThread();

        GameHandler gameHandler = new GameHandler(this);
        // The same listener is passed to both purchase.init and purchase.order.
        purchaseListener = new PurchaseListener(this, gameHandler);

        // fill in application information and initialize
        purchase = Purchase.getInstance();
        try {
            // A failure here is only printed, and init is still attempted afterwards.
            purchase.setAppInfo(
                    "APP_ID",
                    "APP_KEY");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            initPending = true;
            purchase.init(this, purchaseListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // wait until the purchase SDK has finished initializing
        while (initPending) {
        }
        // Created only once and then reused. It stays visible until dismissLoadingDialog is
        // called.
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setIndeterminate(true);
            loadingDialog.setMessage("请稍候.....");
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
        // A fresh launch initializes the game. A recreated activity restores the state that
        // onSaveInstanceState saved through gameThread.saveState.
        if (savedInstanceState == null) {
            gameThread.initialize();
            Log.w(this.getClass().getName(), "SIS is null");
        } else {
            gameThread.restoreState();
            Log.w(this.getClass().getName(), "SIS is nonnull");
        }
        registerReceiver(smsReceiver, new IntentFilter("SENT_SMS_ACTION"));
        // Runs last in onCreate, after instance has been set.
        loadPayFlags();
    }

    protected Dialog onCreateDialog(int id) {
        new Dialog(this);
        Dialog dialog = null;
        switch (id) {
            // Id 0 is the first-SMS progress dialog and the only one given a
            // WaitingDismissListener. ProgressDialog.show already displays it, and both ids store
            // their dialog in smsDialog, so smsDialog always refers to the last one created.
            case 0:
                smsDialog = ProgressDialog.show(this, "请稍后",
                        "正在发送短信(这是第一条)，您将会收到外部短信，请不要切出游戏手动回复短信，请直接点击确认即可，稍后将发送第二条短信");
                smsDialog.setOnDismissListener(new WaitingDismissListener(this));
                dialog = smsDialog;
                break;
            case 1:
                smsDialog = ProgressDialog.show(this, "请稍后", "正在发送短信(这是第二条)，您将会收到外部短信，请不要切出游戏手动回复短信，请直接点击确认即可完成付费。");
                dialog = smsDialog;
                break;
            default:
                dialog = null;
        }
        return dialog;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Kills the process right after stopping drawing; if the process is still there, the game
     * thread is joined and then dropped.
     */
    public void onDestroy() {
        super.onDestroy();
        Log.v(this.getClass().getName(), "onDestroy");
        gameThread.setDrawing(false);
        android.os.Process.killProcess(android.os.Process.myPid());
        Log.i("exit", "ok");
        boolean retry = true;
        while (retry) {
            try {
                gameThread.join();
                retry = false;
            } catch (InterruptedException e) {
            }
        }
        gameThread = null;
    }

    /**
     * Back pauses the game and asks for confirmation. Every other key code goes to the game. The
     * method returns false for every key, so it never reports an event as consumed.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            gameThread.game.pause();
            confirmExit();
        } else {
            gameThread.game.handleKey(keyCode);
        }
        return false;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * The touch point is reset to (-1, -1) before the thread pauses, so no press is left held
     * while the activity is paused.
     */
    protected void onPause() {
        super.onPause();
        UsageReporter.onPause(this);
        // Clears the touch point (-1, -1) before the thread pauses.
        GameSession.state.setTouchPoint((short) -1, (short) -1);
        surfaceView.getGameThread().pause();
    }

    protected void onResume() {
        super.onResume();
        UsageReporter.onResume(this);
        surfaceView.getGameThread().unpause();
    }

    /**
     * Pairs with restoreState in onCreate when the activity is recreated.
     */
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        gameThread.saveState();
        Log.w(this.getClass().getName(), "SIS called");
    }

}
