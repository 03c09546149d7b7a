package dalrodor.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.View;

import com.facebook.AccessToken;
import com.facebook.login.LoginResult;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dalrodor.player.state.PlayerState;

@RunWith(RobolectricTestRunner.class)
public class MemberLoginTest {
    private final Device device = new Device();

    private MemberActivity openLogin() {
        device.startApp().showLogin();
        device.runUntil(() -> device.top instanceof MemberActivity, 10000);
        return (MemberActivity) device.top;
    }

    @Test
    public void anEmailLoginIsKeptOnlyWhenTheServerKnowsIt() throws Exception {
        MemberActivity member = openLogin();
        SharedPreferences myU = member.getSharedPreferences("myU", 0);

        Device.typeLogin(member, "", "demo1234");
        assertNull(shadowOf(Device.app()).peekNextStartedService());
        assertEquals(View.VISIBLE, member.loginLayout.getVisibility());

        Device.typeLogin(member, "demo@mail.example", "wrong");
        assertTrue(device.runUntil(() -> member.loginLayout.getVisibility() == View.VISIBLE, 10000));
        assertEquals("", myU.getString("id", ""));
        assertEquals("", PlayerState.loginId);

        Device.typeLogin(member, "demo@mail.example", "demo1234");
        assertTrue(device.runUntil(member::isFinishing, 10000));
        assertEquals("demo@mail.example", myU.getString("id", ""));
        assertTrue(new String(Files.readAllBytes(PlayerState.myUFavFile.toPath())).contains("1009"));
    }

    @Test
    public void aFacebookLoginLoadsTheFacebookUsersLists() throws Exception {
        MemberActivity member = openLogin();
        new FbLoginListener(member).onSuccess(new LoginResult(new AccessToken("1000001", "Fan", "fan@mail.example")));
        assertTrue(device.runUntil(member::isFinishing, 10000));
        SharedPreferences myU = member.getSharedPreferences("myU", 0);
        assertEquals("FB", myU.getString("from", ""));
        assertEquals("magicFB_", PlayerState.loginPrefix);
        assertTrue(new String(Files.readAllBytes(PlayerState.myUFavFile.toPath())).contains("1003"));
    }
}
