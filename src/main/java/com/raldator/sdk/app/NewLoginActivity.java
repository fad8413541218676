/*
 * Runs the SDK login screen and hands one login result back to its caller. On creation it first
 * fetches the API address if BaseAPI.API_URL is unset, then tries a silent token login for the
 * stored current user. If that token is missing or rejected, it shows either the most recent saved
 * account (the "footprint") or a menu of guest, mobile and account logins. Every network request
 * goes through LoginAPI with a request code, and refresh routes each reply by that code. Every
 * successful path, whether here, in a child activity or after the bind prompt, ends in exit, which
 * sets the result, finishes the activity and posts the same intent on EventBus.
 */
package com.raldator.sdk.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldator.sdk.app.adapter.OptionsAdapter;
import com.raldator.sdk.app.api.BaseAPI;
import com.raldator.sdk.app.api.LoginAPI;
import com.raldator.sdk.app.model.Account;
import com.raldator.sdk.app.model.MessageEvent;
import com.raldator.sdk.app.util.AccountParse;
import com.raldator.sdk.app.util.ApiCrypter;
import com.raldator.sdk.app.util.ChannelUtil;
import com.raldator.sdk.app.util.ConfigUtil;
import com.raldator.sdk.app.util.MD5Util;
import com.raldator.sdk.app.util.NoticeFloatingLayer;
import com.raldator.sdk.app.util.ToastView;
import com.raldator.sdk.app.util.UserInfo;
import com.raldator.sdk.app.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * @描述︰登陆切换界面Activity
 */

public class NewLoginActivity extends Activity implements Handler.Callback, Base, Constants {
    /**
     * Request codes passed to LoginAPI and echoed back as param[0] of refresh, which switches on
     * them. They must stay distinct from each other and from ERROR, which comes from an
     * implemented interface.
     */
    private static final int LOGIN_SIGN_CODE = 1200 + 1;
    private static final int TOKEN_LOGIN_CODE = 1200;
    private static final int API_CODE = 1200 + 2;
    private static final int TOURIST_CODE = 1200 + 3;
    /**
     * Preference store behind UserInfo, read for both the current user and the saved account
     * history; onCreate sets it before any request can need it.
     */
    private ConfigUtil cfg;
    private Context mContext;
    //菜单
    private RelativeLayout raldator_login_menu_rl;

    //续命
    private FrameLayout raldator_login_fl;
    private RelativeLayout raldator_login_footprint_rl;
    private Button raldator_login_footprint_btn;
    private TextView raldator_login_footprint_tv;
    private RelativeLayout raldator_login_footprint_rl_;
    private ImageView raldator_login_footprint_open;

    private AlertDialog mDialog;
    private AlertDialog mDialog2;
    private Handler mHandler;
    /**
     * True while the menu is shown over a footprint after the "more" tap; the back key then
     * returns to the footprint instead of ending the login.
     */
    private boolean isMore = false;
    private LoginAPI api = null;
    private Map<String, String> input = null;
    /**
     * Saved accounts in stored order. saveAccount appends the newest login, so the last entry is
     * the most recently used one and is what verify picks. initDatas may replace this object, so
     * any adapter must be rebuilt after it.
     */
    private ArrayList<Account> datas = new ArrayList<Account>();
    private OptionsAdapter optionsAdapter;
    private PopupWindow selectPopupWindow;
    /**
     * Account chosen for footprint login, either by verify or from the popup list; getToken sends
     * these three values.
     */
    private String mUserName;
    private String mToken;
    private String mUserid;
    /**
     * Becomes true once the window has focus and the popup widgets exist; until then verify and
     * the open arrow skip all popup work.
     */
    private boolean isFlag = false;
    /**
     * Copies of the last login reply, kept by dialog2 so that onActivityResult can still return
     * that login if binding in BoundActivity does not succeed.
     */
    private String state;
    private String userid;
    private String token;
    private String time;
    private String sign;
    private int version;
    private String download;
    private String edition;
    private String force;

    /**
     * The content view and widgets must be bound before initListener attaches handlers, and cfg
     * must exist before loadData reads UserInfo. When no API address is known yet, getApi runs
     * first and its reply calls loadData, so the login flow always starts after the address
     * lookup.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this.getApplicationContext();
        int id = Util.getIdByName(mContext, "layout", "raldator_login");
        setContentView(id);
        init();
        initListener();
        api = new LoginAPI();
        if (cfg == null) {
            cfg = ConfigUtil.ins(mContext);
        }
        if (BaseAPI.API_URL == null) {
            getApi();
        } else {
            loadData();
        }
    }

    /**
     * 加载数据
     */
    private void loadData() {
        // A stored token means a previous session, which is tried silently; only a missing token,
        // or one rejected in refresh, leads to the manual choices in verify.
        String token = UserInfo.getToken(cfg);
        String username = UserInfo.getUsername(cfg);
        String userid = UserInfo.getUserid(cfg);
        if (TextUtils.isEmpty(token)) {
            verify();
        } else {
            getSavedToken(token, username, userid);
        }
    }

    /**
     * Shows the login frame and reloads the account history. With saved accounts the last one
     * becomes the footprint; with none, the menu of login types is shown. Example: history [a, b]
     * puts b in the footprint and, after focus, shows the arrow for picking a.
     */
    private void verify() {
        raldator_login_fl.setVisibility(View.VISIBLE);
        initDatas();
        // The popup is rebuilt only after the first focus, because it needs mHandler and the
        // measured width set up in initWedget; rebuilding here binds the adapter to the list
        // initDatas just loaded.
        if (isFlag) {
            initPopuWindow();
        }
        if (datas.size() > 0) {
            mUserName = datas.get(datas.size() - 1).getAccount();
            mToken = datas.get(datas.size() - 1).getToken();
            mUserid = datas.get(datas.size() - 1).getUserid();
            raldator_login_menu_rl.setVisibility(View.GONE);
            raldator_login_footprint_rl.setVisibility(View.VISIBLE);
            raldator_login_footprint_tv.setText(mUserName);
        } else {
            raldator_login_menu_rl.setVisibility(View.VISIBLE);
            raldator_login_footprint_rl.setVisibility(View.GONE);
        }
    }

    /**
     * Confirms a guest login: the second button starts getTourist, the first only closes the
     * dialog. Any copy already open is dismissed first, so only one is ever on screen.
     */
    private void dialog() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        mDialog = new AlertDialog.Builder(this).create();
        mDialog.show();
        int id = Util.getIdByName(mContext, "layout", "raldator_dialog");
        mDialog.getWindow().setContentView(id);
        mDialog.getWindow().findViewById(Util.getIdByName(mContext, "id", "raldator_dialog_btn1")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });
        mDialog.getWindow().findViewById(Util.getIdByName(mContext, "id", "raldator_dialog_btn2")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                getTourist();
            }
        });
    }

    /**
     * Prompt shown after a login whose reply has a non-zero auth. The reply values are first saved
     * in fields for onActivityResult. auth 1 asks for identity details and auth 2 for a phone; any
     * other value closes the prompt and returns the login at once. setCancelable(false) keeps the
     * user from leaving without choosing a button.
     */
    private void dialog2(String state, String userid, String token, String time, String sign, int version, String download, String edition, boolean isTra, int auth, String force) {
        this.state = state;
        this.userid = userid;
        this.token = token;
        this.time = time;
        this.sign = sign;
        this.version = version;
        this.download = download;
        this.edition = edition;
        this.force = force;
        // Hides the footprint so that only the prompt remains in view.
        raldator_login_footprint_rl.setVisibility(View.GONE);
        if (mDialog2 != null && mDialog2.isShowing()) {
            mDialog2.dismiss();
        }
        mDialog2 = new AlertDialog.Builder(this).create();
        mDialog2.show();
        mDialog2.setCancelable(false);
        int id = Util.getIdByName(mContext, "layout", "raldator_dialog2");
        mDialog2.getWindow().setContentView(id);
        TextView raldator_dialog2_tv = (TextView) mDialog2.getWindow().findViewById(Util.getIdByName(mContext, "id", "raldator_dialog2_tv"));
        if (auth == 1) {
            raldator_dialog2_tv.setText("按照政府部门关于实名注册的要求，在您未绑定有效身份信息之前，帐号无法充值，敬请谅解。");
        } else if (auth == 2) {
            raldator_dialog2_tv.setText("为保障你的游戏数据安全，请尽快绑定一个手机账号，以免因刷机等原因导致游戏数据丢失！");
        } else {
            mDialog2.dismiss();
            exit("success", userid, token, time, sign, version, download, edition, force);
        }
        // The first button skips binding and returns the login unchanged.
        mDialog2.getWindow().findViewById(Util.getIdByName(mContext, "id", "raldator_dialog2_btn1")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog2.dismiss();
                exit("success", userid, token, time, sign, version, download, edition, force);
            }
        });
        // The second button opens BoundActivity. "BA" tells it whether the login came from the
        // silent token path (isTra true), and "B" says which binding the auth value asked for. Its
        // result comes back to onActivityResult under REQUEST_CODE_BOUND.
        mDialog2.getWindow().findViewById(Util.getIdByName(mContext, "id", "raldator_dialog2_btn2")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog2.dismiss();
                Intent intent = new Intent(mContext, BoundActivity.class);
                if (isTra) {
                    intent.putExtra("BA", "tra");
                } else {
                    intent.putExtra("BA", "transparent");
                }
                if (auth == 1) {
                    intent.putExtra("B", "card");
                } else if (auth == 2) {
                    intent.putExtra("B", "phone");
                }
                startActivityForResult(intent, REQUEST_CODE_BOUND);
            }
        });
    }

    private void initListener() {
        findViewById(Util.getIdByName(mContext, "id", "raldator_login_menu_ll1")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog();
            }
        });
        findViewById(Util.getIdByName(mContext, "id", "raldator_login_menu_ll2")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(mContext, MobileAccountActivity.class), REQUEST_CODE_MOBILE);
            }
        });
        findViewById(Util.getIdByName(mContext, "id", "raldator_login_menu_ll3")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(mContext, RaldatorAccountActivity.class), REQUEST_CODE_ACCOUNT);
            }
        });
        // "More" keeps the footprint account selected but swaps in the login menu; isMore lets the
        // back key undo the swap.
        findViewById(Util.getIdByName(mContext, "id", "raldator_login_footprint_more")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isMore = true;
                raldator_login_menu_rl.setVisibility(View.VISIBLE);
                raldator_login_footprint_rl.setVisibility(View.GONE);
            }
        });
        // Logs in with the footprint account's saved token.
        raldator_login_footprint_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getToken();
            }
        });

    }

    private void init() {
        raldator_login_fl = (FrameLayout) findViewById(Util.getIdByName(mContext, "id", "raldator_login_fl"));
        raldator_login_menu_rl = (RelativeLayout) findViewById(Util.getIdByName(mContext, "id", "raldator_login_menu_rl"));
        raldator_login_footprint_rl = (RelativeLayout) findViewById(Util.getIdByName(mContext, "id", "raldator_login_footprint_rl"));
        raldator_login_footprint_btn = (Button) findViewById(Util.getIdByName(mContext, "id", "raldator_login_footprint_btn"));
        raldator_login_footprint_tv = (TextView) findViewById(Util.getIdByName(mContext, "id", "raldator_login_footprint_tv"));
        raldator_login_footprint_rl_ = (RelativeLayout) findViewById(Util.getIdByName(mContext, "id", "raldator_login_footprint_rl_"));

    }

    /**
     * 关闭activity
     */
    private void exit(String str, String userid, String token, String time, String sign, int version, String download, String edition, String force) {
        // Builds the result for the caller. With "success" it carries the user id, the token under
        // "msg", time, sign and version data; any other str yields only "data" = "error". The same
        // intent is sent as the activity result and as a MessageEvent with 0 as its second
        // argument, so listeners on either channel receive it.
        Intent intent = new Intent();
        if (str.equals("success")) {
            intent.putExtra("data", "success");
            intent.putExtra("userid", userid);
            intent.putExtra("msg", token);
            intent.putExtra("time", time);
            intent.putExtra("sign", sign);
            intent.putExtra("edition", edition);
            intent.putExtra("download", download);
            intent.putExtra("version", version);
            intent.putExtra("force", force);
        } else {
            intent.putExtra("data", "error");
        }
        setResult(RaldatorProxy.RESULT_CODE_LOGIN, intent);
        finish();
        EventBus.getDefault().post(new MessageEvent(intent, 0));
    }

    /**
     * Left empty so the system back action never closes the screen without a result; the back key
     * is handled in onKeyDown instead.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Back either returns from the menu to the footprint (when isMore) or ends the login with an
     * "error" result; the key is consumed in both cases. Other keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isMore) {
                isMore = false;
                raldator_login_menu_rl.setVisibility(View.GONE);
                raldator_login_footprint_rl.setVisibility(View.VISIBLE);
            } else {
                exit("error", null, null, null, null, 0, null, null, null);
            }
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The account and mobile activities return a full login, and only "success" ends this
        // screen; otherwise the user stays here to choose again. Because && binds tighter than ||,
        // each request code is matched only with its own result code.
        if (requestCode == REQUEST_CODE_ACCOUNT && resultCode == RESULT_CODE_ACCOUNT || requestCode == REQUEST_CODE_MOBILE && resultCode == RESULT_CODE_MOBILE) {
            if (data.getStringExtra("data").equals("success")) {
                String userid = data.getStringExtra("userid");
                String token = data.getStringExtra("msg");
                String time = data.getStringExtra("time");
                String sign = data.getStringExtra("sign");
                int version = data.getIntExtra("version", 0);
                String download = data.getStringExtra("download");
                String edition = data.getStringExtra("edition");
                String force = data.getStringExtra("force");
                exit("success", userid, token, time, sign, version, download, edition, force);
            }
        }

        // After binding, a success returns the new values. Any other outcome returns the login
        // saved by dialog2, whose state is always "success" in the calls shown, so the login
        // itself is not lost.
        if (requestCode == REQUEST_CODE_BOUND && resultCode == RESULT_CODE_BOUND) {
            if (data.getStringExtra("data").equals("success")) {
                String userid = data.getStringExtra("userid");
                String token = data.getStringExtra("msg");
                String time = data.getStringExtra("time");
                String sign = data.getStringExtra("sign");
                int version = data.getIntExtra("version", 0);
                String download = data.getStringExtra("download");
                String edition = data.getStringExtra("edition");
                String force = data.getStringExtra("force");
                exit("success", userid, token, time, sign, version, download, edition, force);
            } else {
                exit(state, this.userid, this.token, this.time, this.sign, this.version, this.download, this.edition, this.force);
            }
        }
    }

    /**
     * 默认HASH
     */
    private Map<String, String> getBaseMap() {
        // Each call gives a new empty map, so a request never carries keys left over from the
        // previous one in the shared input field.
        Map<String, String> input = new HashMap<String, String>();
        return input;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The loop body runs once, because isFlag is set inside it, and later focus changes do
        // nothing. Setup waits for focus because the popup width reads
        // raldator_login_footprint_rl_.getWidth(), which is zero before layout.
        while (!isFlag) {
            initWedget();
            isFlag = true;
        }
    }

    private void initWedget() {
        // The handler must exist before initPopuWindow passes it to OptionsAdapter, which reports
        // picks and deletions through handleMessage.
        mHandler = new Handler(this);
        raldator_login_footprint_open = (ImageView) findViewById(Util.getIdByName(mContext, "id", "raldator_login_footprint_open"));
        raldator_login_footprint_open.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The arrow opens the list only after setup is done and while at least one account
                // exists.
                if (isFlag) {
                    if (datas.size() > 0) {
                        popupWindwShowing();
                    }
                }
            }
        });
        initPopuWindow();
    }

    @SuppressLint("InflateParams")
    private void initPopuWindow() {
        // The arrow is shown only when there is more than one account, since a single account is
        // already shown in the footprint.
        if (datas.size() > 1) {
            raldator_login_footprint_open.setVisibility(View.VISIBLE);
        } else {
            raldator_login_footprint_open.setVisibility(View.GONE);
        }

        // 加载布局
        View loginwindow = LayoutInflater.from(mContext).inflate(Util.getIdByName(mContext, "layout", "raldator_login_popup"), null);
        // 加载控件
        ListView listView = (ListView) loginwindow.findViewById(Util.getIdByName(mContext, "id", "raldator_login_po_lv"));

        // A new adapter is built on every call, bound to the current datas object and to mHandler.
        optionsAdapter = new OptionsAdapter(mContext, mHandler, datas);
        listView.setAdapter(optionsAdapter);

        // 创建一个PopuWidow对象
        selectPopupWindow = new PopupWindow(loginwindow, raldator_login_footprint_rl_.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // 点击外部时关闭
        selectPopupWindow.setOutsideTouchable(true);
        // 设置背景
        selectPopupWindow.setBackgroundDrawable(new BitmapDrawable());

    }

    /**
     * 显示popupWindow
     */
    private void popupWindwShowing() {
        if (selectPopupWindow != null) {
            // Drops the list below the account row, 2 pixels lower.
            selectPopupWindow.showAsDropDown(raldator_login_footprint_rl_, 0, 2);
        }
    }

    /**
     * 隐藏popupWindow
     */
    private void dismiss() {
        if (selectPopupWindow != null) {
            selectPopupWindow.dismiss();
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        // Messages come from OptionsAdapter: what 1 carries the "selIndex" of a picked account,
        // and what 2 carries the "delIndex" of an account to delete. Both indexes refer to datas.
        Bundle data = message.getData();
        switch (message.what) {
            case 1:
                int selIndex = data.getInt("selIndex");
                // Picking an account makes it the footprint target and closes the list.
                mUserName = datas.get(selIndex).getAccount();
                mToken = datas.get(selIndex).getToken();
                mUserid = datas.get(selIndex).getUserid();
                raldator_login_footprint_tv.setText(mUserName);
                dismiss();
                break;
            case 2:
                int delIndex = data.getInt("delIndex");
                datas.remove(delIndex);
                optionsAdapter.notifyDataSetChanged();
                // With one account left the list is no longer needed, so it is closed, the arrow
                // is hidden and the remaining account is selected. Example: deleting index 0 from
                // [a, b] leaves b selected.
                if (datas.size() == 1) {
                    dismiss();
                    raldator_login_footprint_open.setVisibility(View.GONE);
                    mUserName = datas.get(0).getAccount();
                    mToken = datas.get(0).getToken();
                    mUserid = datas.get(0).getUserid();
                    raldator_login_footprint_tv.setText(mUserName);
                }
                // Saves the shortened list, so the deletion survives a restart.
                deleteAccount();
                break;
        }

        // Returning false lets the Handler's own handleMessage run as well; a plain Handler does
        // nothing there.
        return false;
    }

    /**
     * 初始化数据
     */
    private void initDatas() {
        // Empty stored text leaves an empty list; otherwise the parsed list replaces datas
        // entirely.
        datas.clear();
        String account = UserInfo.getAccount(cfg);
        if (!TextUtils.isEmpty(account)) {
            datas = AccountParse.stringToList(account);
        }
    }

    /**
     * Moves the account to the end of the stored history with its new token and user id. Any
     * existing entry with the same name is removed first, so names stay unique. Example: stored
     * [a, b, c] and a login as b give [a, c, b]. An empty username saves nothing.
     */
    private void saveAccount(String username, String token, String userid) {
        if (!TextUtils.isEmpty(username)) {
            String localAccount = UserInfo.getAccount(cfg);
            if (!TextUtils.isEmpty(localAccount)) {
                int pos = -1;
                ArrayList<Account> results = AccountParse.stringToList(localAccount);
                for (int i = 0; i < results.size(); i++) {
                    if (results.get(i).getAccount().equals(username)) {
                        pos = i;
                        break;
                    }
                }
                if (pos != -1) {
                    results.remove(pos);
                }
                Account account = new Account(token, username, userid);
                results.add(account);
                UserInfo.setAccount(cfg, AccountParse.listToString(results));
            } else {
                ArrayList<Account> results = new ArrayList<Account>();
                Account account = new Account(token, username, userid);
                results.add(account);
                UserInfo.setAccount(cfg, AccountParse.listToString(results));
            }
        }
    }

    /**
     * Writes the in-memory list back as the history; handleMessage calls it after each removal.
     */
    private void deleteAccount() {
        String newAccount = AccountParse.listToString(datas);
        UserInfo.setAccount(cfg, newAccount);
    }

    /**
     * 续命登陆
     */
    private void getToken() {
        // Request for the footprint account. The device UUID is sent as JSON with the time,
        // encrypted with the MD5 of mkey and, as the third argument, characters 8 to 23 of the MD5
        // of mgame. If encryption throws, the field is left out. The sign is the MD5 of game,
        // userid, time, raw device string, token and key joined in that order, so changing the
        // order or any value changes the sign.
        String time = Util.getTimeMillis();
        input = this.getBaseMap();
        input.put("game", RaldatorProxy.mgame);
        input.put("userid", mUserid);
        input.put("time", time);
        String device = Util.getUUID(this);
        if (!TextUtils.isEmpty(device)) {
            try {
                JSONObject jso = new JSONObject();
                jso.put("device", device);
                jso.put("time", time);
                String deviceText = ApiCrypter.encrypt(jso.toString(), MD5Util.MD5(RaldatorProxy.mkey), MD5Util.MD5(RaldatorProxy.mgame).substring(8, 24));
                input.put("device", deviceText);
            } catch (Exception e) {
            }
        }
        input.put("token", mToken);
        input.put("sign", MD5Util.MD5(RaldatorProxy.mgame + mUserid + time + device + mToken + RaldatorProxy.mkey));
        api.sign(input, this, LOGIN_SIGN_CODE, this);
    }

    /**
     * 续命登陆
     */
    private void getSavedToken(String token, String username, String userid) {
        // Same request as getToken, but for the stored current user. It is answered under
        // TOKEN_LOGIN_CODE, so a refusal falls back to verify rather than straight to the menu.
        String time = Util.getTimeMillis();
        input = this.getBaseMap();
        input.put("game", RaldatorProxy.mgame);
        input.put("userid", userid);
        input.put("time", time);
        String device = Util.getUUID(this);
        if (!TextUtils.isEmpty(device)) {
            try {
                JSONObject jso = new JSONObject();
                jso.put("device", device);
                jso.put("time", time);
                String deviceText = ApiCrypter.encrypt(jso.toString(), MD5Util.MD5(RaldatorProxy.mkey), MD5Util.MD5(RaldatorProxy.mgame).substring(8, 24));
                input.put("device", deviceText);
            } catch (Exception e) {
            }
        }
        input.put("token", token);
        input.put("sign", MD5Util.MD5(RaldatorProxy.mgame + userid + time + device + token + RaldatorProxy.mkey));
        api.sign(input, this, TOKEN_LOGIN_CODE, this);
    }

    /**
     * The channel "inv" is sent and signed only when ChannelUtil returns one. Example: game "g",
     * time "t", inv "c" and key "k" give the sign MD5("gtck"); with no channel it is MD5("gtk").
     */
    private void getApi() {
        String time = Util.getTimeMillis();
        input = this.getBaseMap();
        input.put("game", RaldatorProxy.mgame);
        input.put("time", time);
        String inv = ChannelUtil.getChannel(this);
        if (!TextUtils.isEmpty(inv)) {
            input.put("inv", inv);
            input.put("sign", MD5Util.MD5(RaldatorProxy.mgame + time + inv + RaldatorProxy.mkey));
        } else {
            input.put("sign", MD5Util.MD5(RaldatorProxy.mgame + time + RaldatorProxy.mkey));
        }
        api.api(input, this, API_CODE, this);
    }

    /**
     * 游客登陆
     */
    private void getTourist() {
        // Guest login with the same encrypted device field as getToken but no user id or token.
        // The sign covers game, time, raw device, the channel if present, and key, in that order.
        String time = Util.getTimeMillis();
        input = this.getBaseMap();
        input.put("game", RaldatorProxy.mgame);
        input.put("time", time);
        String device = Util.getUUID(this);
        if (!TextUtils.isEmpty(device)) {
            try {
                JSONObject jso = new JSONObject();
                jso.put("device", device);
                jso.put("time", time);
                String deviceText = ApiCrypter.encrypt(jso.toString(), MD5Util.MD5(RaldatorProxy.mkey), MD5Util.MD5(RaldatorProxy.mgame).substring(8, 24));
                input.put("device", deviceText);
            } catch (Exception e) {
            }
        }
        String inv = ChannelUtil.getChannel(this);
        if (!TextUtils.isEmpty(inv)) {
            input.put("inv", inv);
            input.put("sign", MD5Util.MD5(RaldatorProxy.mgame + time + device + inv + RaldatorProxy.mkey));
        } else {
            input.put("sign", MD5Util.MD5(RaldatorProxy.mgame + time + device + RaldatorProxy.mkey));
        }
        api.tourist(input, this, TOURIST_CODE, this);
    }

    @Override
    public void refresh(Object... param) {
        // param[0] is the request code given to LoginAPI; for the codes below, param[1] is the
        // reply JSON text.
        int flag = (Integer) param[0];
        switch (flag) {
            case LOGIN_SIGN_CODE:
                if (param.length > 0 && param[1] != null && param[1] instanceof String) {
                    String jsondata = param[1].toString();
                    try {
                        JSONObject jso = new JSONObject(jsondata);
                        String code = jso.getString("code");
                        // Reply fields are read with getString and getInt, so any missing field
                        // throws and lands in the catch below.
                        if (code.equals("success")) {
                            ToastView.toastInfo(mContext, "登录成功");
                            String userid = jso.getString("userid");
                            String token = jso.getString("msg");
                            String time = jso.getString("time");
                            String sign = jso.getString("sign");
                            int version = jso.getInt("version");
                            String download = jso.getString("download");
                            String edition = jso.getString("edition");
                            String force = jso.getString("force");
                            String user = jso.getString("user");

                            // The login is stored both as the current user, which loadData tries
                            // on the next start, and in the history that verify reads.
                            UserInfo.setUserInfo(cfg, user, token, userid);
                            saveAccount(user, token, userid);
                            // The notice is optional; when it is absent the shared value is set to
                            // null.
                            try {
                                NoticeFloatingLayer.mNotice = jso.getString("notice");
                            } catch (Exception e) {
                                NoticeFloatingLayer.mNotice = null;
                            }

                            // auth 0 needs no prompt; any other value shows the bind prompt, with
                            // isTra false for this path.
                            int auth = jso.getInt("auth");
                            if (auth == 0) {
                                exit("success", userid, token, time, sign, version, download, edition, force);
                            } else {
                                dialog2("success", userid, token, time, sign, version, download, edition, false, auth, force);
                            }
                        } else {
                            // A refused login shows the server's message and falls back to the
                            // menu.
                            ToastView.toastInfo(mContext, jso.getString("msg"));
                            raldator_login_menu_rl.setVisibility(View.VISIBLE);
                            raldator_login_footprint_rl.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastView.toastInfo(mContext, "账户过期，去重新登录吧");
                        raldator_login_menu_rl.setVisibility(View.VISIBLE);
                        raldator_login_footprint_rl.setVisibility(View.GONE);
                    }
                }
                break;
            // Silent login at start-up. It is handled like the case above but without a toast and
            // with isTra true, and any refusal or unreadable reply falls back to verify.
            case TOKEN_LOGIN_CODE:
                if (param.length > 0 && param[1] != null && param[1] instanceof String) {
                    String jsondata = param[1].toString();
                    try {
                        JSONObject jso = new JSONObject(jsondata);
                        String code = jso.getString("code");
                        if (code.equals("success")) {
                            String userid = jso.getString("userid");
                            String token = jso.getString("msg");
                            String time = jso.getString("time");
                            String sign = jso.getString("sign");
                            int version = jso.getInt("version");
                            String download = jso.getString("download");
                            String edition = jso.getString("edition");
                            String force = jso.getString("force");
                            String user = jso.getString("user");

                            UserInfo.setUserInfo(cfg, user, token, userid);
                            saveAccount(user, token, userid);
                            try {
                                NoticeFloatingLayer.mNotice = jso.getString("notice");
                            } catch (Exception e) {
                                NoticeFloatingLayer.mNotice = null;
                            }

                            int auth = jso.getInt("auth");
                            if (auth == 0) {
                                exit("success", userid, token, time, sign, version, download, edition, force);
                            } else {
                                dialog2("success", userid, token, time, sign, version, download, edition, true, auth, force);
                            }
                        } else {
                            verify();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        verify();
                    }
                }
                break;
            case API_CODE:
                if (param.length > 0 && param[1] != null && param[1] instanceof String) {
                    String jsondata = param[1].toString();
                    try {
                        JSONObject jso = new JSONObject(jsondata);
                        String code = jso.getString("code");
                        // On success, the returned address and name become the shared BaseAPI
                        // values used by later requests. loadData runs whether or not the lookup
                        // succeeded.
                        if (code.equals("success")) {
                            String msg = jso.getString("msg");
                            BaseAPI.API_URL = msg;
                            BaseAPI.NAME = jso.getString("name");
                        }
                        loadData();
                    } catch (Exception e) {
                        e.printStackTrace();
                        loadData();
                    }
                }
                break;
            case TOURIST_CODE:
                if (param.length > 0 && param[1] != null && param[1] instanceof String) {
                    String jsondata = param[1].toString();
                    try {
                        JSONObject jso = new JSONObject(jsondata);
                        String code = jso.getString("code");
                        // Guest login skips the auth check and always returns at once on success;
                        // a refusal only shows the message and leaves the screen unchanged.
                        if (code.equals("success")) {
                            ToastView.toastInfo(mContext, "登录成功");
                            String userid = jso.getString("userid");
                            String token = jso.getString("msg");
                            String time = jso.getString("time");
                            String sign = jso.getString("sign");
                            int version = jso.getInt("version");
                            String download = jso.getString("download");
                            String edition = jso.getString("edition");
                            String force = jso.getString("force");
                            String user = jso.getString("user");

                            UserInfo.setUserInfo(cfg, user, token, userid);
                            saveAccount(user, token, userid);
                            exit("success", userid, token, time, sign, version, download, edition, force);
                        } else {
                            ToastView.toastInfo(mContext, jso.getString("msg"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            // ERROR reports a dropped network and leaves the screen unchanged.
            case ERROR:
                ToastView.toastInfo(mContext, "网络中断,请检查网络！");
                break;

        }
    }
}
