/*
 * Offers SMS-code, WeChat and one-click login, each passed to the shared LoginCoordinator. The
 * activity also serves as that coordinator's LoginHost, exposing the activity, the consent state,
 * a loading state and error display. The consent box is restored from PrivacyConsentCoordinator
 * and written back on every change, so the box and the stored consent hold the same value.
 * One-click visibility follows prewarm updates from an observer that is registered in bindEvents
 * and removed in onDestroy.
 */
package uni.app.UNI333C9F9;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

import uni.app.UNI333C9F9.auth.LoginCoordinator;
import uni.app.UNI333C9F9.auth.LoginMethod;
import uni.app.UNI333C9F9.auth.LoginResult;
import uni.app.UNI333C9F9.auth.NumberAuthCoordinator;
import uni.app.UNI333C9F9.auth.NumberAuthResult;
import uni.app.UNI333C9F9.auth.NumberAuthState;
import uni.app.UNI333C9F9.base.BaseActivity;
import uni.app.UNI333C9F9.exception.AppException;
import uni.app.UNI333C9F9.privacy.PrivacyConsentCoordinator;
import uni.app.UNI333C9F9.privacy.PrivacyPolicyLinks;
import uni.app.UNI333C9F9.ui.UiToast;
import uni.app.UNI333C9F9.ui.WebViewActivity;

/**
 * Login screen: SMS code, WeChat and one-click login through the LoginCoordinator. The coordinator
 * finishes it with RESULT_OK once a login is complete.
 */
public class LoginActivity extends BaseActivity implements LoginCoordinator.LoginHost {
    /**
     * Taken from App when the activity is constructed, so every login path on this screen talks to
     * that same instance.
     */
    private final LoginCoordinator loginCoordinator = App.loginCoordinator();
    private EditText phoneInput;
    private EditText codeInput;
    private Button sendCodeButton;
    private Button loginButton;
    private Button oneClickButton;
    private Button wechatButton;
    private CheckBox consentBox;

    // One-click is offered only while the coordinator can offer it; prewarm outcomes may arrive
    // off the main thread.
    private final Consumer<NumberAuthState> prewarmObserver = state -> runOnUiThread(() ->
            oneClickButton.setVisibility(loginCoordinator.canOfferOneClick() ? View.VISIBLE : View.GONE));

    /**
     * Shared by the code, WeChat and one-click paths; success needs no action here, and failure
     * surfaces through showError.
     */
    private final LoginCoordinator.LoginCompletion completion = new LoginCoordinator.LoginCompletion() {
        @Override
        public void onSuccess(LoginResult result) {
            // The coordinator sets RESULT_OK and finishes this screen right after.
        }

        @Override
        public void onFailure(AppException error) {
            showError(error);
        }
    };

    @Override
    protected int layoutRes() {
        return R.layout.activity_login;
    }

    @Override
    protected void bindViews() {
        phoneInput = findViewById(R.id.login_phone);
        codeInput = findViewById(R.id.login_code);
        sendCodeButton = findViewById(R.id.login_send_code);
        loginButton = findViewById(R.id.login_submit);
        oneClickButton = findViewById(R.id.login_one_click);
        wechatButton = findViewById(R.id.login_wechat);
        consentBox = findViewById(R.id.login_consent);
        // Restores the stored consent so the box shows the last choice on each visit.
        consentBox.setChecked(PrivacyConsentCoordinator.isLoginChecked(this));
    }

    @Override
    protected void bindEvents() {
        // Each toggle is stored at once, so the choice survives leaving the screen.
        consentBox.setOnCheckedChangeListener((box, checked) ->
                PrivacyConsentCoordinator.setLoginChecked(this, checked));
        findViewById(R.id.login_privacy).setOnClickListener(v -> openPage(PrivacyPolicyLinks.PRIVACY));
        findViewById(R.id.login_agreement).setOnClickListener(v -> openPage(PrivacyPolicyLinks.USER_AGREEMENT));
        // A sent code only brings a toast; the user types the code into codeInput and submits it
        // with the login button.
        sendCodeButton.setOnClickListener(v -> loginCoordinator.sendCode((LoginCoordinator.LoginHost) this, text(phoneInput),
                new LoginCoordinator.LoginCallback() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        UiToast.show(LoginActivity.this, "验证码已发送");
                    }

                    @Override
                    public void onFailure(AppException error) {
                        showError(error);
                    }
                }));
        // Phone and code go into the request as typed and untrimmed; this screen does no
        // validation.
        loginButton.setOnClickListener(v -> {
            JSONObject data = new JSONObject();
            try {
                data.put("phone", text(phoneInput));
                data.put("code", text(codeInput));
            } catch (JSONException e) {
                showError(new AppException("参数构建失败", e));
                return;
            }
            loginCoordinator.submitLogin(LoginMethod.PHONE_CODE, data, this, completion);
        });
        // WeChat login sends an empty JSON object as its data.
        wechatButton.setOnClickListener(v ->
                loginCoordinator.submitLogin(LoginMethod.WECHAT, new JSONObject(), this, completion));
        // One-click runs in two steps: the SDK yields a token result, which handleSdkResult turns
        // into a login with the shared completion, and an SDK failure shows its message.
        oneClickButton.setOnClickListener(v -> loginCoordinator.startNumberAuth(this,
                new NumberAuthCoordinator.AttemptCallback() {
                    @Override
                    public void onToken(NumberAuthResult result) {
                        loginCoordinator.handleSdkResult(result, LoginActivity.this, completion);
                    }

                    @Override
                    public void onFailure(NumberAuthResult result) {
                        showError(new AppException(result.message()));
                    }

                    @Override
                    public void onCancelled() {
                        // The SDK page is gone; the screen stays usable as it is.
                    }
                }));
        // Paired with the removal in onDestroy, after which prewarm updates no longer reach this
        // screen's button.
        loginCoordinator.observePrewarm(prewarmObserver);
    }

    @Override
    protected void onDestroy() {
        // Removed before super.onDestroy so the coordinator stops calling into a destroyed screen.
        loginCoordinator.removePrewarmObserver(prewarmObserver);
        super.onDestroy();
    }

    private void openPage(String url) {
        startActivity(new Intent(this, WebViewActivity.class).putExtra("url", url));
    }

    private static String text(EditText input) {
        return input.getText().toString();
    }

    @Override
    public Activity activity() {
        return this;
    }

    @Override
    public boolean isLoginConsentChecked() {
        return consentBox.isChecked();
    }

    /**
     * Ticks the box and also writes the consent directly, because setChecked fires the change
     * listener only when the state actually changes.
     */
    @Override
    public void persistLoginConsent() {
        consentBox.setChecked(true);
        PrivacyConsentCoordinator.setLoginChecked(this, true);
    }

    /**
     * Disables all four action buttons while a request runs, so a second tap cannot start another
     * login; the consent box stays usable.
     */
    @Override
    public void renderLoading(boolean loading) {
        sendCodeButton.setEnabled(!loading);
        loginButton.setEnabled(!loading);
        oneClickButton.setEnabled(!loading);
        wechatButton.setEnabled(!loading);
    }

    /**
     * Shows the error's message as a toast.
     */
    @Override
    public void showError(AppException error) {
        UiToast.show(this, error.getMessage());
    }
}
