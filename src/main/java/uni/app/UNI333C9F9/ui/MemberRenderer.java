package uni.app.UNI333C9F9.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import uni.app.UNI333C9F9.R;
import uni.app.UNI333C9F9.model.VipCoupon;
import uni.app.UNI333C9F9.model.VipStatus;
import uni.app.UNI333C9F9.model.VipTier;

/**
 * Draws the member centre: VIP status, the tiers to choose from, the user's coupons, the pay
 * channel and the open button. The chosen coupon is owned by the caller: a tap only reports it
 * through {@link Listener#onCouponSelected}, and {@link #setCoupon} shows it.
 */
public class MemberRenderer {

    public interface Listener {
        void onBackClicked();

        void onAgreementClicked();

        void onCouponSelected(VipCoupon coupon);

        void onOpenClicked(long tierId, String payChannel);
    }

    private static final int SELECTED_BACKGROUND = 0x2207C160;

    private final View content;
    private final View loading;
    private final View error;
    private final TextView errorText;
    private final UiButton retry;
    private final TextView name;
    private final TextView status;
    private final LinearLayout tierList;
    private final LinearLayout couponList;
    private final RadioButton payAlipay;
    private final UiButton open;

    private Listener listener;
    private List<VipTier> tiers = new ArrayList<>();
    private List<VipCoupon> coupons = new ArrayList<>();
    private VipTier selectedTier;
    private VipCoupon selectedCoupon;
    private boolean paying;

    public MemberRenderer(View root) {
        content = root.findViewById(R.id.member_content);
        loading = root.findViewById(R.id.member_loading);
        error = root.findViewById(R.id.member_error);
        errorText = root.findViewById(R.id.member_error_text);
        retry = root.findViewById(R.id.member_retry);
        name = root.findViewById(R.id.member_name);
        status = root.findViewById(R.id.member_status);
        tierList = root.findViewById(R.id.member_tiers);
        couponList = root.findViewById(R.id.member_coupons);
        payAlipay = root.findViewById(R.id.member_pay_alipay);
        open = root.findViewById(R.id.member_open);
        open.setType(ButtonStyle.Type.GREEN);
        retry.setType(ButtonStyle.Type.SECONDARY);
        root.findViewById(R.id.member_back).setOnClickListener(v -> {
            if (listener != null) listener.onBackClicked();
        });
        root.findViewById(R.id.member_agreement).setOnClickListener(v -> {
            if (listener != null) listener.onAgreementClicked();
        });
        open.setOnClickListener(v -> {
            if (listener != null && selectedTier != null) {
                listener.onOpenClicked(selectedTier.id, payAlipay.isChecked() ? "alipay" : "wechat");
            }
        });
    }

    /** Shows the page; the chosen tier stays chosen while it is still offered. */
    public void render(List<VipTier> tiers, VipStatus status, String displayName, String avatar,
                       Listener listener) {
        // The avatar is not drawn: no remote image loading.
        this.listener = listener;
        this.tiers = tiers == null ? new ArrayList<>() : new ArrayList<>(tiers);
        VipTier keep = null;
        for (VipTier tier : this.tiers) {
            if (selectedTier != null && tier.id == selectedTier.id) keep = tier;
        }
        selectedTier = keep != null ? keep : (this.tiers.isEmpty() ? null : this.tiers.get(0));
        name.setText(displayName);
        updateStatus(status);
        error.setVisibility(View.GONE);
        content.setVisibility(View.VISIBLE);
        drawTiers();
        drawCoupons();
        drawOpen();
    }

    public void updateStatus(VipStatus vip) {
        if (vip != null && vip.isActive()) {
            status.setText((vip.tierName.isEmpty() ? "会员" : vip.tierName) + " · 有效期至 " + vip.vipExpireAt);
        } else {
            status.setText("未开通会员");
        }
    }

    public void setCoupons(List<VipCoupon> coupons, Listener listener) {
        this.listener = listener;
        this.coupons = coupons == null ? new ArrayList<>() : new ArrayList<>(coupons);
        drawCoupons();
    }

    public void setCoupon(VipCoupon coupon) {
        selectedCoupon = coupon;
        drawCoupons();
        drawOpen();
    }

    /** Picks the usable coupon that saves most on the chosen tier, if any. */
    public void reselectBestCoupon() {
        VipCoupon best = null;
        for (VipCoupon coupon : coupons) {
            if (usable(coupon) && (best == null || saving(coupon) > saving(best))) best = coupon;
        }
        if (best != null && listener != null) listener.onCouponSelected(best);
    }

    /** The open button stays tappable, so a second tap can be told that a payment runs. */
    public void setPaying(boolean paying) {
        this.paying = paying;
        drawOpen();
    }

    public void showLoading() {
        error.setVisibility(View.GONE);
        loading.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        loading.setVisibility(View.GONE);
    }

    public void showError(String message, View.OnClickListener onRetry) {
        content.setVisibility(View.GONE);
        loading.setVisibility(View.GONE);
        error.setVisibility(View.VISIBLE);
        errorText.setText(message);
        retry.setOnClickListener(onRetry);
    }

    private void drawTiers() {
        tierList.removeAllViews();
        for (VipTier tier : tiers) {
            StringBuilder text = new StringBuilder(tier.name).append("  ").append(price(tier.price));
            if (tier.originalPrice > tier.price) text.append("  原价").append(price(tier.originalPrice));
            if (!tier.tag.isEmpty()) text.append("  ").append(tier.tag);
            if (!tier.description.isEmpty()) text.append('\n').append(tier.description);
            TextView row = row(tierList, text.toString(), tier == selectedTier);
            row.setOnClickListener(v -> {
                selectedTier = tier;
                drawTiers();
                // A coupon for another tier is dropped with the change of tier.
                if (selectedCoupon != null && !selectedCoupon.applicableTo(tier) && listener != null) {
                    listener.onCouponSelected(null);
                }
                drawCoupons();
                drawOpen();
            });
        }
    }

    private void drawCoupons() {
        couponList.removeAllViews();
        if (coupons.isEmpty()) {
            row(couponList, "暂无优惠券", false);
            return;
        }
        for (VipCoupon coupon : coupons) {
            boolean chosen = isSelected(coupon);
            String state = coupon.status == VipCoupon.STATUS_USED ? "已使用"
                    : coupon.status == VipCoupon.STATUS_EXPIRED ? "已过期"
                    : !usable(coupon) ? "不可用" : chosen ? "已选" : "可用";
            TextView row = row(couponList, coupon.name + "  " + fold(coupon.discountFolds()) + "折  " + state, chosen);
            if (usable(coupon)) {
                // A second tap on the chosen coupon goes back to paying without one.
                row.setOnClickListener(v -> {
                    if (listener != null) listener.onCouponSelected(chosen ? null : coupon);
                });
            }
        }
    }

    private void drawOpen() {
        if (paying) {
            open.setText("支付中…");
        } else if (selectedTier == null) {
            open.setText("立即开通");
        } else {
            VipCoupon coupon = selectedCoupon != null && usable(selectedCoupon) ? selectedCoupon : null;
            open.setText("立即开通 " + price(selectedTier.price - (coupon == null ? 0.0 : saving(coupon))));
        }
    }

    private boolean usable(VipCoupon coupon) {
        return coupon != null && coupon.claimed && coupon.status == VipCoupon.STATUS_UNUSED
                && coupon.orderIdFor(selectedTier) > 0L;
    }

    /** The coupon's value is a discount in folds: 8 pays 80 % of the price. */
    private double saving(VipCoupon coupon) {
        double folds = coupon.discountFolds();
        if (selectedTier == null || folds <= 0 || folds >= 10) return 0.0;
        return selectedTier.price * (10 - folds) / 10;
    }

    private boolean isSelected(VipCoupon coupon) {
        return selectedCoupon != null && selectedCoupon.id == coupon.id
                && selectedCoupon.claimedId == coupon.claimedId;
    }

    private static TextView row(LinearLayout parent, String text, boolean selected) {
        TextView row = new TextView(parent.getContext());
        int pad = Math.round(12 * parent.getResources().getDisplayMetrics().density);
        row.setPadding(pad, pad, pad, pad);
        row.setText(text);
        if (selected) row.setBackgroundColor(SELECTED_BACKGROUND);
        parent.addView(row);
        return row;
    }

    private static String price(double value) {
        return String.format(Locale.US, "¥%.2f", value);
    }

    private static String fold(double folds) {
        return folds == Math.rint(folds) ? String.valueOf((long) folds) : String.valueOf(folds);
    }
}
