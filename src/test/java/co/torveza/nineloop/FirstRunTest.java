/*
 * Steps through the first-run screens, each built directly with Robolectric: the guide's start
 * button, the three terms checkboxes, phone verification against the SMS codes the stub server
 * records, the expiry of the code timer, and making the first group. Each step is judged by the
 * short class name that nextScreen returns for the screen it opens.
 */
package co.torveza.nineloop;

import static co.torveza.nineloop.TestSupport.app;
import static co.torveza.nineloop.TestSupport.nextScreen;
import static co.torveza.nineloop.TestSupport.server;
import static co.torveza.nineloop.TestSupport.settle;
import static co.torveza.nineloop.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import co.torveza.nineloop.domain.Group;

import me.philio.pinentry.PinEntryView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Guide, terms, SMS login and the first group. */
public class FirstRunTest extends AppTest {
    @Test
    public void guideLeadsToTermsAndCheckingAllOpensCertification() {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        guide.findViewById(R.id.btnGuideStart).performClick();
        assertEquals(".TermsActivity", nextScreen(guide));

        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class).setup().get();
        terms.findViewById(R.id.ivCheck1).performClick();
        // Tapping the checked image unchecks box 1 again and brings back the unchecked image.
        terms.findViewById(R.id.ivChecked1).performClick();
        assertEquals(View.VISIBLE, terms.findViewById(R.id.ivCheck1).getVisibility());
        terms.findViewById(R.id.ivCheck2).performClick();
        terms.findViewById(R.id.ivCheck3).performClick();
        // With only boxes 2 and 3 checked nothing is started; checking box 1 completes the set and
        // opens certification.
        assertNull(org.robolectric.Shadows.shadowOf(terms).peekNextStartedActivity());
        terms.findViewById(R.id.ivCheck1).performClick();
        assertEquals(".CertificationActivity", nextScreen(terms));
    }

    @Test
    public void smsLogin() {
        CertificationActivity activity = Robolectric.buildActivity(CertificationActivity.class).setup().get();
        EditText phone = activity.findViewById(R.id.etPhoneNum);
        PinEntryView pin = activity.findViewById(R.id.pvCerti);
        activity.findViewById(R.id.btnGetCertiNum).performClick();
        // An empty number is refused by animating the field, and the PIN entry stays hidden.
        assertNotNull(phone.getAnimation());
        assertEquals(View.GONE, pin.getVisibility());

        phone.setText("010-2222-3333");
        activity.findViewById(R.id.btnGetCertiNum).performClick();
        assertEquals(View.VISIBLE, pin.getVisibility());
        // Asking for a code shows the PIN entry and starts the timer at 3:00.
        assertEquals("3:00", ((TextView) activity.findViewById(R.id.tvTimer)).getText().toString());
        // The number was typed with dashes, but the server records it under digits only.
        waitFor(() -> server().smsCodes.containsKey("01022223333"));
        String code = server().smsCodes.get("01022223333");

        // The wrong code is chosen so that it can never equal the real one; it brings a toast and
        // clears the entry.
        pin.setText(code.equals("11111") ? "22222" : "11111");
        waitFor(() -> "인증번호가 틀렸습니다.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", pin.getText().toString());

        // The right code opens CreateFirstGroup, stores an access token and later registers an FCM
        // token for the member.
        pin.setText(code);
        assertEquals(".CreateFirstGroup", nextScreen(activity));
        assertTrue(app().getToken().getAccess_token().length() > 0);
        String memberUid = app().getMemberUid();
        waitFor(() -> server().fcmToken(memberUid) != null);
    }

    @Test
    public void codeTimerRunningOutReturnsToNumberEntry() {
        CertificationActivity activity = Robolectric.buildActivity(CertificationActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.etPhoneNum)).setText("01044445555");
        activity.findViewById(R.id.btnGetCertiNum).performClick();
        // 181 seconds is one second past the 3:00 timer.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(181));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnGetCertiNum).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pvCerti).getVisibility());
        assertEquals("유효시간이 지났습니다.\n다시 인증번호를 요청해주세요.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void firstGroupIsCreatedWithItsCategoryAsTag() throws Exception {
        String memberUid = TestSupport.logIn("01066667777");
        CreateFirstGroup activity = Robolectric.buildActivity(CreateFirstGroup.class).setup().get();
        EditText category = activity.findViewById(R.id.etGroupCate);
        EditText name = activity.findViewById(R.id.etGroupName);
        category.setText("회사");
        activity.findViewById(R.id.btnConfrimGroupInfo).performClick();
        // A category without a name is refused by animating the name field, and no dialog opens.
        assertNotNull(name.getAnimation());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        name.setText("점심팀");
        activity.findViewById(R.id.btnConfrimGroupInfo).performClick();
        // The confirm dialog's positive button sends the group. The new group's first tag is the
        // category, and its first member is the logged-in user.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(".MainActivity", nextScreen(activity));
        Group group = app().getGroup();
        assertEquals("점심팀", group.getGroupName());
        assertEquals("회사", group.getTagEntities().get(0).getTagName());
        assertEquals(memberUid, group.getMemberEntities().get(0).getMemberUid());
    }
}
