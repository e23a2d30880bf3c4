/*
 * Collects a feedback message and sends it to the server on a background thread, then reports the
 * outcome through a Handler on the main thread. onCreate uses the last saved login to decide
 * whether the phone and email fields are shown. onClick checks the network, then those contact
 * fields when the user is not logged in, then the message text, before it starts the request. The
 * worker thread posts what 0 with an error text or what 1 on success, and the Handler closes the
 * shared progress dialog before acting on either.
 */
package com.peldevex.housetransfer.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.peldevex.housetransfer.R;
import com.peldevex.housetransfer.bean.FeedBackReqeustBean;
import com.peldevex.housetransfer.bean.ResponseBaseBean;
import com.peldevex.housetransfer.bean.UserBean;
import com.peldevex.housetransfer.factory.BusinessFactory;
import com.peldevex.housetransfer.interf.TransferNetInterface;
import com.peldevex.housetransfer.util.HouseUtil;

/**
 * 意见反馈界面
 */
public class AC_FeedBack extends Activity implements View.OnClickListener {
	TextView yourPhone, yourEmail, feedback_txt;
	LinearLayout line_phone, line_email;
	Button btnOk;

	TransferNetInterface transferInterface;
	ProgressDialog pb = null;

	boolean login = false;

	/**
	 * Created on the UI thread, so messages from the worker are handled there. It dismisses the
	 * progress dialog for every message, then shows the error text (or a default) for 0, or thanks
	 * the user and closes the screen for 1.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (pb != null && pb.isShowing())
				pb.dismiss();
			switch (msg.what) {
			case 0:
				if (msg.obj != null) {
					Toast.makeText(AC_FeedBack.this, msg.obj.toString(), Toast.LENGTH_LONG).show();
				} else
					Toast.makeText(AC_FeedBack.this, "反馈失败!", Toast.LENGTH_LONG).show();
				break;
			case 1:
				Toast.makeText(AC_FeedBack.this, "感谢您提的宝贵意见!", Toast.LENGTH_LONG).show();
				finish();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_feedback);
		HouseUtil.showBackButton(this);

		((TextView) findViewById(R.id.title)).setText(R.string.feed_back);

		yourPhone = (TextView) findViewById(R.id.et_yourphone);
		yourEmail = (TextView) findViewById(R.id.et_youremail);
		feedback_txt = (TextView) findViewById(R.id.et_feedback_txt);

		line_phone = (LinearLayout) findViewById(R.id.line_yourphone);
		line_email = (LinearLayout) findViewById(R.id.line_youremail);

		transferInterface = BusinessFactory.getTransferNetImpl(this);
		UserBean user = HouseUtil.getLastLoginUserBean(this);
		// A saved user with a non-empty userid counts as logged in, which hides the contact rows
		// and makes onClick skip their validation.
		if (user != null && !user.userid.equals("")) {
			login = true;

			line_phone.setVisibility(View.GONE);
			line_email.setVisibility(View.GONE);
			feedback_txt.requestFocus();
		} else {
			login = false;
			line_phone.setVisibility(View.VISIBLE);
			line_email.setVisibility(View.VISIBLE);

			yourPhone.requestFocus();

		}

		btnOk = (Button) findViewById(R.id.btn_submit);
		btnOk.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_submit:
			final String context;
			if (!HouseUtil.getNetState(AC_FeedBack.this)) {
				Toast.makeText(AC_FeedBack.this, getResources().getString(R.string.network_err), Toast.LENGTH_LONG).show();
				return;
			}
			// With the rule below, ok ends true only in three cases: a valid phone with a blank
			// email, a valid email with a blank phone, or both valid. Two blank fields, or any
			// filled field that is invalid, give the error toast; blank here means one character
			// or fewer.
			if (!login) {
				boolean ok = false;
				if (yourPhone.getText().length() > 1) {
					if (HouseUtil.isMobile(yourPhone.getText().toString()))
						ok = true;
					else
						ok = false;
				}
				// A phone number that is filled in must be right too.
				if (yourEmail.getText().length() > 1) {
					if (HouseUtil.isEmail(yourEmail.getText().toString()) && (ok || yourPhone.getText().length() <= 1))
						ok = true;
					else
						ok = false;
				}
				if (!ok) {

					Toast.makeText(AC_FeedBack.this, "请输入正确的手机号码或邮箱地址", Toast.LENGTH_LONG).show();

					return;
				}
			}

			// Whitespace is stripped at both ends before the length is measured, so a message of
			// only spaces counts as empty; the accepted range is 1 to 200 characters.
			context = feedback_txt.getText().toString().trim().replaceAll("(^\\s+|\\s+$)", "");

			if (context.length() < 1) {
				feedback_txt.setText("");
				Toast.makeText(AC_FeedBack.this, "请输入 反馈内容", Toast.LENGTH_LONG).show();
				return;
			} else if (context.length() > 200) {
				// Puts the stripped text back so the user edits exactly what was counted.
				feedback_txt.setText(context);
				Toast.makeText(AC_FeedBack.this, "反馈内容不得多于200个字符", Toast.LENGTH_LONG).show();
				return;
			}

			// One dialog is created lazily and reused for later submissions.
			if (pb == null)
				pb = new ProgressDialog(AC_FeedBack.this);
			pb.setMessage("正在提交...");
			pb.show();

			new Thread() {
				public void run() {
					FeedBackReqeustBean request = new FeedBackReqeustBean(AC_FeedBack.this);
					ResponseBaseBean response;

					// The contact fields are read even when they are hidden for a logged-in user,
					// so whatever text they hold is sent.
					request.contents = context;
					request.email = yourEmail.getText().toString();
					request.mobile = yourPhone.getText().toString();

					try {
						response = transferInterface.feedBack(request);
						// Only result "1" counts as success; any other result shows the server's
						// error text, and a thrown exception shows a fixed failure message.
						if (response != null && response.result.equals("1")) {
							handler.sendEmptyMessage(1);

						} else {
							Message m = new Message();
							m.obj = response.error;
							m.what = 0;
							handler.sendMessage(m);
						}
					} catch (Exception e) {
						e.printStackTrace();
						Message m = new Message();
						m.obj = "反馈失败...";
						m.what = 0;
						handler.sendMessage(m);

					}

				};
			}.start();

			break;
		default:
			break;
		}

	}

}
