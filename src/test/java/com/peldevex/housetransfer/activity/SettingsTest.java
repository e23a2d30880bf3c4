/*
 * Robolectric tests of the settings, feedback, help and about screens. The settings test checks
 * that the sound and vibrate boxes persist as "0"/"1" preferences. It also checks that the version
 * check shows and hides its icon around an up-to-date reply, and that each entry opens its screen.
 * The feedback tests fill and submit the form through one helper and read results from the latest
 * toast and the type-7 request log.
 */
package com.peldevex.housetransfer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.peldevex.housetransfer.AppTestBase;
import com.peldevex.housetransfer.R;
import com.peldevex.housetransfer.util.HouseUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

public class SettingsTest extends AppTestBase {

	@Test
	public void settingsKeepTheSwitchesShowTheVersionCheckForUpdatesAndOpenTheEntries() {
		AC_Setup setup = Robolectric.buildActivity(AC_Setup.class).setup().get();
		// Sound starts as "1". One click on each box flips sound to "0" and vibrate to "1", and a
		// new activity shows both boxes from those values.
		assertEquals("1", HouseUtil.getPreferences(app, "isSound"));
		((CheckBox) setup.findViewById(R.id.checkBox01)).performClick();
		((CheckBox) setup.findViewById(R.id.checkBox02)).performClick();
		assertEquals("0", HouseUtil.getPreferences(app, "isSound"));
		assertEquals("1", HouseUtil.getPreferences(app, "isVibrate"));
		AC_Setup again = Robolectric.buildActivity(AC_Setup.class).setup().get();
		assertFalse(((CheckBox) again.findViewById(R.id.checkBox01)).isChecked());
		assertTrue(((CheckBox) again.findViewById(R.id.checkBox02)).isChecked());

		assertEquals("当前版本：1.0", ((TextView) setup.findViewById(R.id.txt_versionName)).getText().toString());
		// The update icon shows while the check runs and hides once the main looper delivers the
		// up-to-date reply; the version text is unchanged.
		setup.findViewById(R.id.layout_checkVersion).performClick();
		assertEquals(View.VISIBLE, setup.findViewById(R.id.img_versionUpdate).getVisibility());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("您使用的软件已经是最新版本！", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, setup.findViewById(R.id.img_versionUpdate).getVisibility());
		assertEquals("当前版本：1.0", ((TextView) setup.findViewById(R.id.txt_versionName)).getText().toString());

		// The two arrays pair by index: each entry must start the screen at the same position.
		int[] entries = { R.id.layout_help, R.id.layout_feedback, R.id.layout_about };
		Class<?>[] opened = { AC_Help.class, AC_FeedBack.class, AC_HouseTransfer_about.class };
		for (int i = 0; i < entries.length; i++) {
			setup.findViewById(entries[i]).performClick();
			assertEquals(opened[i].getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
		}
		// This entry shows a not-available toast instead of starting a screen.
		setup.findViewById(R.id.layout_advise).performClick();
		assertEquals("友盟反馈服务暂不可用", ShadowToast.getTextOfLatestToast());
		setup.findViewById(R.id.goback).performClick();
		assertTrue(setup.isFinishing());
	}

	/**
	 * Fills in phone, email and text and submits at once, returning the activity so callers can
	 * wait for it to finish.
	 */
	private AC_FeedBack feedback(String phone, String email, String text) {
		AC_FeedBack activity = Robolectric.buildActivity(AC_FeedBack.class).setup().get();
		((TextView) activity.findViewById(R.id.et_yourphone)).setText(phone);
		((TextView) activity.findViewById(R.id.et_youremail)).setText(email);
		((TextView) activity.findViewById(R.id.et_feedback_txt)).setText(text);
		activity.findViewById(R.id.btn_submit).performClick();
		return activity;
	}

	@Test
	public void feedbackChecksItsFieldsThenSendsTypeSeven() {
		// A phone number or an email is required, and a five-digit phone or an email without "@"
		// gets the same message. Text of only spaces counts as empty.
		feedback("12345", "", "房源很好");
		assertEquals("请输入正确的手机号码或邮箱地址", ShadowToast.getTextOfLatestToast());
		feedback("", "not-an-email", "房源很好");
		assertEquals("请输入正确的手机号码或邮箱地址", ShadowToast.getTextOfLatestToast());
		feedback("13800000000", "", "   ");
		assertEquals("请输入 反馈内容", ShadowToast.getTextOfLatestToast());
		// new String(new char[201]) gives 201 NUL characters, each replaced by one Chinese
		// character, so the text is one over the 200 limit.
		feedback("13800000000", "", new String(new char[201]).replace('\0', '好'));
		assertEquals("反馈内容不得多于200个字符", ShadowToast.getTextOfLatestToast());
		// None of the refused forms reached the server.
		assertNull(lastRequest("7"));

		// A valid email alone is enough. The request carries the text, the email and from "2".
		AC_FeedBack sent = feedback("", "user@mail.cn", "希望增加地图找房");
		waitFor(sent::isFinishing);
		assertEquals("感谢您提的宝贵意见!", ShadowToast.getTextOfLatestToast());
		Map<String, String> request = lastRequest("7");
		assertEquals("希望增加地图找房", request.get("contents"));
		assertEquals("user@mail.cn", request.get("email"));
		assertEquals("2", request.get("from"));
	}

	@Test
	public void loggedInFeedbackNeedsNoContact() throws Exception {
		// When logged in, the contact fields are hidden and the request carries the user's id
		// instead of a phone or email.
		loginAs("zhangsan", "123456", "1");
		AC_FeedBack sent = feedback("", "", "好用");
		assertEquals(View.GONE, sent.findViewById(R.id.line_yourphone).getVisibility());
		waitFor(sent::isFinishing);
		assertEquals("zhangsan", lastRequest("7").get("userid"));
	}

	@Test
	public void helpAndAboutShowTheirTexts() {
		Activity help = Robolectric.buildActivity(AC_Help.class).setup().get();
		assertEquals("帮助", ((TextView) help.findViewById(R.id.title)).getText().toString());
		java.util.ArrayList<View> shown = new java.util.ArrayList<View>();
		// Exactly one view in the help screen shows the full help string.
		help.getWindow().getDecorView().findViewsWithText(shown, app.getString(R.string.helpmsg), View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, shown.size());
		Activity about = Robolectric.buildActivity(AC_HouseTransfer_about.class).setup().get();
		// The about screen shows the same version name as settings, with its own label.
		assertEquals("版本：1.0", ((TextView) about.findViewById(R.id.versionText)).getText().toString());
		assertEquals("关于", ((TextView) about.findViewById(R.id.title)).getText().toString());
	}
}
