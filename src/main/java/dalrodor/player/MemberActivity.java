package dalrodor.player;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Arrays;

import dalrodor.player.state.PlayerState;

/**
 * The My U login: an e-mail account or Facebook. A login is proved by the user's lists loading
 * (UpdateUService); an account the server refuses is cleared and the form shows again.
 */
public class MemberActivity extends AppCompatActivity {
    View loadingLayout, loginLayout;
    private final Handler handler = new Handler();
    private final CallbackManager callbackManager = CallbackManager.Factory.create();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.member);
        loadingLayout = findViewById(R.id.ll_load);
        loginLayout = findViewById(R.id.ll_login);
        EditText email = findViewById(R.id.et_email);
        EditText password = findViewById(R.id.et_password);
        findViewById(R.id.tv_submit).setOnClickListener(v -> {
            String id = email.getText().toString().trim(), pw = password.getText().toString();
            if (id.equals("") || pw.equals("")) {
                String column = getString(id.equals("") ? R.string.login_email : R.string.login_password);
                Toast.makeText(this, getString(R.string.pls_enter_column).replace("*", column), Toast.LENGTH_SHORT).show();
                return;
            }
            loginWithProvider("", id, pw, "");
        });
        LoginManager.getInstance().registerCallback(callbackManager, new FbLoginListener(this));
        findViewById(R.id.tv_facebook).setOnClickListener(v ->
                LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email")));
        findViewById(R.id.ib_back).setOnClickListener(v -> finish());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /** Keeps the account in prefs myU and PlayerState, then loads the user's lists. */
    void loginWithProvider(String from, String email, String password, String name) {
        getSharedPreferences("myU", MODE_PRIVATE).edit().putString("id", email).putString("pw", password)
                .putString("from", from).putString("nn", name).apply();
        PlayerState.loginId = email;
        PlayerState.loginPassword = password;
        PlayerState.loginProvider = from;
        PlayerState.nickname = name;
        PlayerState.loginPrefix = from.equals("FB") ? "magicFB_" : from.equals("GG") ? "magicGG_" : "";
        loadingLayout.setVisibility(View.VISIBLE);
        loginLayout.setVisibility(View.GONE);
        PlayerState.updatingStatus = "Updating";
        startService(new Intent(this, UpdateUService.class));
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (PlayerState.updatingStatus.equals("Updating")) handler.postDelayed(this, 500);
                else if (PlayerState.updatingStatus.equals("Done") && !refused()) finish();
                else {
                    new SessionCleaner(MemberActivity.this);
                    loadingLayout.setVisibility(View.GONE);
                    loginLayout.setVisibility(View.VISIBLE);
                    Toast.makeText(MemberActivity.this, R.string.login_refused, Toast.LENGTH_LONG).show();
                }
            }
        }, 500);
    }

    /** The server answers NONE for an account it does not know or a wrong password. */
    private static boolean refused() {
        try (BufferedReader reader = new BufferedReader(new FileReader(PlayerState.myUFolderFile))) {
            String line = reader.readLine();
            return line == null || line.contains("!{!{NONE}!}!");
        } catch (Exception e) {
            return true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }
}
