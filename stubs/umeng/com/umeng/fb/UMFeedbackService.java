package com.umeng.fb;

import android.content.Context;
import android.widget.Toast;

/**
 * Stand-in for Umeng's feedback SDK, whose service can't be had here: it only says so.
 */
public class UMFeedbackService {
	public static void openUmengFeedbackSDK(Context context) {
		Toast.makeText(context, "友盟反馈服务暂不可用", Toast.LENGTH_SHORT).show();
	}
}
