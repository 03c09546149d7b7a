package dalrodor.player;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.login.LoginResult;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;

class FbLoginListener implements FacebookCallback<LoginResult> {
    final MemberActivity mainActivity;

    FbLoginListener(MemberActivity activity) {
        this.mainActivity = activity;
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        mainActivity.loadingLayout.setVisibility(View.VISIBLE);
        mainActivity.loginLayout.setVisibility(View.GONE);
        GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), (object, response) -> {
            try {
                if (object == null) {
                    throw new JSONException("No profile data");
                }
                String id = object.getString("id");
                String email = object.getString("email");
                String name = object.getString("name");
                SecretKeySpec key = new SecretKeySpec("HMAC_KEY_PLACEHOLDER".getBytes(StandardCharsets.UTF_8), "HmacMD5");
                Mac mac = Mac.getInstance("HmacMD5");
                mac.init(key);
                byte[] bytes = mac.doFinal(id.getBytes(StandardCharsets.US_ASCII));
                StringBuilder buffer = new StringBuilder();
                for (byte aByte : bytes) {
                    String hexString = Integer.toHexString(aByte & 0xFF);
                    if (hexString.length() == 1) {
                        buffer.append('0');
                    }
                    buffer.append(hexString);
                }
                String idMD5 = buffer.toString();
                mainActivity.loginWithProvider("FB", email, idMD5, name);
            } catch (JSONException | InvalidKeyException | NoSuchAlgorithmException ignored) {
                Toast.makeText(mainActivity.getApplicationContext(), R.string.error, Toast.LENGTH_SHORT).show();
                mainActivity.loadingLayout.setVisibility(View.GONE);
                mainActivity.loginLayout.setVisibility(View.VISIBLE);
            }
        });

        Bundle projection = new Bundle();
        projection.putString("fields", "id,name,email");
        request.setParameters(projection);
        request.executeAsync();
    }

    @Override
    public void onError(FacebookException ignoredError) {
        
    }
}
