package dalrodor.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Process;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowProcess;

import dalrodor.player.state.PlayerState;

@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyTest {
    private final Device device = new Device();
    private final String systemLanguage = PlayerState.systemLanguage;

    @After
    public void deviceLanguageBack() {
        PlayerState.systemLanguage = systemLanguage;
        PlayerState.defaultLanguage = "eng";
    }

    /** Opens the policy from MainActivity's menu on a device set to a language; gives the page it loads. */
    private String policyPage(MainActivity main, String system, String app) {
        PlayerState.systemLanguage = system;
        PlayerState.defaultLanguage = app;
        Activity before = device.top;
        main.findViewById(R.id.ib_menu).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.menu_privacy, 0);
        assertTrue(device.runUntil(() -> device.top != before && device.top instanceof PrivacyPolicyActivity
                && shadowOf((WebView) device.top.findViewById(R.id.wv)).getLastLoadedUrl() != null, 10000));
        return shadowOf((WebView) device.top.findViewById(R.id.wv)).getLastLoadedUrl();
    }

    @Test
    public void thePolicyIsInTheDeviceLanguageOrElseInEnglish() {
        MainActivity main = device.startApp();
        assertEquals("https://www.radio-data.example/web/policy/de.html", policyPage(main, "de", "ger"));
        assertEquals("https://www.radio-data.example/web/policy/en.html", policyPage(main, "fr", "fre"));
    }

    @Test
    public void turningTheScreenOnThePolicyKeepsTheAppRunning() {
        policyPage(device.startApp(), "de", "ger");
        device.rotate(device.top);
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }
}
