package uni.app.UNI333C9F9.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import uni.app.UNI333C9F9.R;
import uni.app.UNI333C9F9.model.UserInfo;
import uni.app.UNI333C9F9.model.VipStatus;

/** Fills the profile tab: the account header, one row per action and the version lines. */
public class ProfileRenderer {

    public interface Listener {
        void onVipClicked();

        void onLoginClicked();

        void onLogoutClicked();

        void onGridCutClicked();

        void onLongImageClicked();

        void onPrivacyClicked();

        void onAccountSecurityClicked();

        void onUserAgreementClicked();

        void onAboutClicked();

        void onClearCacheClicked();

        void onCustomerServiceClicked();

        void onDeleteAccountClicked();
    }

    private final LinearLayout content;

    public ProfileRenderer(View root) {
        content = root.findViewById(R.id.profile_content);
    }

    public void renderLoggedOut(String appVersion, String wgtVersion, Listener listener) {
        content.removeAllViews();
        addText("未登录", 20, true);
        addButton("登录 / 注册", ButtonStyle.Type.GREEN, listener::onLoginClicked);
        addRow("开通会员", listener::onVipClicked);
        addCommonRows(appVersion, wgtVersion, listener);
    }

    public void renderLoggedIn(UserInfo user, String appVersion, String wgtVersion, VipStatus vip,
                               Listener listener) {
        content.removeAllViews();
        addText(UserInfo.displayName(user), 20, true);
        addText("ID: " + UserInfo.idLine(user), 14, false);
        addRow(vip != null && vip.isActive()
                ? (vip.tierName.isEmpty() ? "会员" : vip.tierName) + " 有效期至 " + vip.vipExpireAt
                : "未开通会员", listener::onVipClicked);
        addCommonRows(appVersion, wgtVersion, listener);
        addRow("账号与安全", listener::onAccountSecurityClicked);
        addRow("注销账号", listener::onDeleteAccountClicked);
        addButton("退出登录", ButtonStyle.Type.SECONDARY, listener::onLogoutClicked);
    }

    private void addCommonRows(String appVersion, String wgtVersion, Listener listener) {
        addRow("九宫格切图", listener::onGridCutClicked);
        addRow("长图拼接", listener::onLongImageClicked);
        addRow("隐私政策", listener::onPrivacyClicked);
        addRow("用户协议", listener::onUserAgreementClicked);
        addRow("关于我们", listener::onAboutClicked);
        addRow("清理小应用缓存", listener::onClearCacheClicked);
        addRow("联系客服", listener::onCustomerServiceClicked);
        addText("App 版本 " + appVersion, 12, false);
        addText("小应用版本 " + wgtVersion, 12, false);
    }

    private void addText(String text, int sizeSp, boolean bold) {
        TextView view = new TextView(content.getContext());
        view.setText(text);
        view.setTextSize(sizeSp);
        view.setTextColor(bold ? 0xFF1F2329 : 0xFF8A8F99);
        if (bold) {
            view.setTypeface(Typeface.DEFAULT_BOLD);
        }
        int pad = ButtonStyle.dp(content.getContext(), 16);
        view.setPadding(pad, pad / 2, pad, pad / 2);
        content.addView(view);
    }

    private void addRow(String text, Runnable action) {
        Context context = content.getContext();
        int pad = ButtonStyle.dp(context, 16);
        TextView row = new TextView(context);
        row.setText(text);
        row.setTextSize(16);
        row.setTextColor(0xFF1F2329);
        row.setBackgroundColor(Color.WHITE);
        row.setPadding(pad, pad, pad, pad);
        row.setOnClickListener(v -> action.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = 1;
        content.addView(row, params);
    }

    private void addButton(String text, ButtonStyle.Type type, Runnable action) {
        Context context = content.getContext();
        int pad = ButtonStyle.dp(context, 16);
        UiButton button = new UiButton(context);
        button.setText(text);
        button.setType(type);
        button.setOnClickListener(v -> action.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(pad, pad / 2, pad, pad / 2);
        content.addView(button, params);
    }
}
