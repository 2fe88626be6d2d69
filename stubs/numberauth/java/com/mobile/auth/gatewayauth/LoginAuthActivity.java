// Stand-in for the carrier number-auth SDK (com.mobile.auth.gatewayauth), a sign-in service that is
// not rebuilt here: its own login page, built in code.
package com.mobile.auth.gatewayauth;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Answers page-shown when opened, a new token on its login button (once the terms box is checked)
 * and a cancel on back.
 */
public class LoginAuthActivity extends Activity {
    private PhoneNumberAuthHelper helper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helper = PhoneNumberAuthHelper.current();
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        TextView title = new TextView(this);
        title.setText("本机号码一键登录");
        CheckBox protocol = new CheckBox(this);
        protocol.setText("同意服务条款");
        protocol.setChecked(helper.isProtocolChecked());
        Button login = new Button(this);
        login.setText("一键登录");
        login.setOnClickListener(v -> {
            if (protocol.isChecked()) {
                helper.tokenIssued();
            } else {
                Toast.makeText(this, "请先同意服务条款", Toast.LENGTH_SHORT).show();
            }
        });
        root.addView(title);
        root.addView(protocol);
        root.addView(login);
        setContentView(root);
        helper.pageShown(this);
    }

    @Override
    public void onBackPressed() {
        helper.cancelled();
        super.onBackPressed();
    }
}
