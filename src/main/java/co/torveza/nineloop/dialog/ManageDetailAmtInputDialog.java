/*
 * Collects a money amount in a dimmed dialog. A TextWatcher regroups the digits with thousands
 * separators as the user types and moves the cursor by as many characters as the text grew or
 * shrank. The buttons either hand the text to the listener from the constructor or change it
 * first: one sets it to 0, two add fixed sums. The listener gets the text as the tag of the
 * confirm button view, after which the dialog closes.
 */
package co.torveza.nineloop.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import co.torveza.nineloop.R;
import co.torveza.nineloop.util.KeyboardUtil;

import java.text.DecimalFormat;
import java.text.ParseException;

public class ManageDetailAmtInputDialog extends Dialog implements View.OnClickListener {
	private EditText fixedAmt;
	private Button amtBtn;
	private Button amtBtn1;
	private Button amtBtn2;
	private Button amtBtn3;
	private ImageView manage_detail_close;

	private View.OnClickListener mOnClickListener;

	TextWatcher textWatcher = new TextWatcher() {
		// Set by onTextChanged, which runs before afterTextChanged for the same edit, so the
		// reformat knows whether a decimal separator is present.
		private boolean hasFractionalPart;
		private DecimalFormat df = new DecimalFormat("#,###.##");
		private DecimalFormat dfnd = new DecimalFormat("#,###");

		@Override
		public void afterTextChanged(Editable s) {
			// setText below would call this watcher again; removing it first and adding it back at
			// the end stops the loop.
			fixedAmt.removeTextChangedListener(this);
			try {
				try {
					int inilen = fixedAmt.getText().length();

					// Drops the grouping separator so parse sees plain digits: "12,345" becomes
					// "12345".
					String v = s.toString().replace(String.valueOf(df.getDecimalFormatSymbols().getGroupingSeparator()), "");
					Number n = df.parse(v);
					int cp = fixedAmt.getSelectionStart();
					if (hasFractionalPart) {
						fixedAmt.setText(df.format(n));
					} else {
						fixedAmt.setText(dfnd.format(n));
					}
					int endlen = fixedAmt.getText().length();
					// Shifts the cursor by the change in length: typing 4 at the end of "123"
					// gives inilen 4 and cp 4, the new text "1,234" has length 5, so the cursor
					// lands at 5.
					int sel = (cp + (endlen - inilen));
					if (sel > 0 && sel <= fixedAmt.getText().length()) {
						fixedAmt.setSelection(sel);
					} else {
						fixedAmt.setSelection(fixedAmt.getText().length()-1);
					}
				} catch (NumberFormatException nfe) {
				}
			} catch (ParseException e) {
			}
			fixedAmt.addTextChangedListener(this);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (s.toString().contains(String.valueOf(df.getDecimalFormatSymbols().getDecimalSeparator()))) {
				hasFractionalPart = true;
			} else {
				hasFractionalPart = false;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
		lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND; lpWindow.dimAmount = 0.8f;
		getWindow().setAttributes(lpWindow);
		setContentView(R.layout.dialog_manage_detail_amt_input);

		manage_detail_close = (ImageView) findViewById(R.id.manage_detail_close);
		fixedAmt = (EditText) findViewById(R.id.fixedAmt);

		amtBtn = (Button) findViewById(R.id.amtBtn);
		amtBtn1 = (Button) findViewById(R.id.amtBtn1);
		amtBtn2 = (Button) findViewById(R.id.amtBtn2);
		amtBtn3 = (Button) findViewById(R.id.amtBtn3);

		fixedAmt.addTextChangedListener(textWatcher);

		manage_detail_close.setOnClickListener(this);
		amtBtn.setOnClickListener(this);
		amtBtn1.setOnClickListener(this);
		amtBtn2.setOnClickListener(this);
		amtBtn3.setOnClickListener(this);

		KeyboardUtil.showKeyboard(fixedAmt);
	}
	public ManageDetailAmtInputDialog(Context context, View.OnClickListener onClickListener) {
		super(context);
		mOnClickListener = onClickListener;
	}

	@Override
	public void dismiss() {
		try {
			KeyboardUtil.hideKeyboard(fixedAmt);
		} catch (Exception e) {
		}
		super.dismiss();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.manage_detail_close:
			dismiss();
			break;
		case R.id.amtBtn:
			// The text goes out with its separators, such as "15,000", so the listener must strip
			// them before reading a number.
			v.setTag(fixedAmt.getText().toString());
			mOnClickListener.onClick(v);
			dismiss();
			break;
		case R.id.amtBtn1:
			fixedAmt.setText("0");
			// The watcher formats "0", then the confirm path sends it and closes the dialog.
			amtBtn.callOnClick();
			break;
		case R.id.amtBtn2:
		case R.id.amtBtn3:
			int _amt;
			// Empty text counts as 0. amtBtn2 adds 10000 and amtBtn3 adds 1000, and the watcher
			// regroups the result: 5000 plus 10000 shows "15,000". An amount that is no int, or a
			// sum past the int range, stays as it is.
			String amt = fixedAmt.getText().toString().replaceAll(",", "");
			if (amt.equals("")) {
				_amt = 0;
			} else {
				try {
					_amt = Integer.parseInt(amt);
				} catch (NumberFormatException e) {
					break;
				}
			}
			final int add = v.getId() == R.id.amtBtn2 ? 10000 : 1000;
			if (_amt <= Integer.MAX_VALUE - add) {
				fixedAmt.setText(String.valueOf(_amt + add));
			}
			break;
		}
	}
}
