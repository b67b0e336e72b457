/*
 * Shows a title-less dialog built from the aboutme_dialog layout, fills its version label with the
 * app's version name through the setting_version_summ pattern, and dismisses itself when the close
 * button is tapped.
 */
package com.quanerix.mywine;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * 关于对话框，显示应用名称和版本。
 */
public class AboutmeDialog extends Dialog {

	public AboutmeDialog(Context context) {
		super(context);
		// The no-title feature has to be requested before setContentView; Android rejects it once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.aboutme_dialog);
		TextView labVersion = (TextView) findViewById(R.id.labVersion);
		labVersion.setText(Utility.format(context.getString(R.string.setting_version_summ), Utility.getVersionName()));
		Button btnClose = (Button) findViewById(R.id.btnClose);
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
