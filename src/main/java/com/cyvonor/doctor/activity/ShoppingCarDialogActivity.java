/*
 * Lists the medicines of a shopping cart in a full-screen dialog-style window and lets each row's
 * quantity be edited in place. The cart arrives as the serializable shoppingCarItems extra and is
 * shown through the inner adapter, which keeps a reference to that list rather than a copy. Every
 * quantity edit writes the parsed number into its Medicine and posts message 10 carrying that
 * Medicine to the handler. The handler itself shows a toast for messages 4 and 5. The cancel
 * button closes the window with a slide animation, and bottom_btn returns bottomString to the
 * caller when one is set.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.model.Medicine;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.annotation.view.ViewInject;

public class ShoppingCarDialogActivity extends BaseActivity implements android.view.View.OnClickListener {

	@ViewInject(click = "click", id = R.id.cancel_btn)
	private ImageView cancelBtn;
	@ViewInject(id = R.id.listview)
	private ListView mListView;
	private LayoutInflater inflater;
	private Context context;
	private MyHandler handler;
	private Intent intent;
	private String bottomString;
	private ShoppingCarAdater mAdapter;
	private ArrayList<Medicine> shoppingCarItems;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		context = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shoppingcar_dialog);
		// Stretches the window to fill the screen in both directions, since a dialog-styled window
		// would otherwise wrap its content.
		this.getWindow().setLayout(
				android.view.WindowManager.LayoutParams.FILL_PARENT,
				android.view.WindowManager.LayoutParams.FILL_PARENT);
		handler = new MyHandler(ShoppingCarDialogActivity.this);
		inflater = LayoutInflater.from(this);

		intent = getIntent();
		if (intent != null) {
			shoppingCarItems = (ArrayList<Medicine>) intent
					.getSerializableExtra("shoppingCarItems");
			// Without the extra no adapter is set, so the list stays empty and row taps are not
			// wired.
			if (shoppingCarItems != null) {
				mAdapter = new ShoppingCarAdater(context, shoppingCarItems);
				mListView.setAdapter(mAdapter);
				mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
					}
				});
			}
		}

		cancelBtn.setOnClickListener(this);
	}

	/**
	 * The row plus and minus icons are also wired to this method, but neither id has a case, so
	 * their taps do nothing here.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.bottom_btn:
			// With bottomString set, it goes back as the content extra on the launching intent
			// with RESULT_OK; otherwise the window closes with no result set.
			if (bottomString != null) {
				intent.putExtra("content", bottomString);
				setResult(RESULT_OK, intent);
				finish();
			} else {
				finish();
			}
			break;
		case R.id.cancel_btn:
			finish();
			// Called right after finish so this exit uses the bottom and top slide animations
			// instead of the default transition.
			overridePendingTransition(R.anim.activity_open_from_bottom,
					R.anim.activity_close_from_top);
			break;
		}
	}

	/**
	 * Keeps only a weak reference so pending messages cannot hold the activity, and ignores
	 * messages once it is gone.
	 */
	static class MyHandler extends Handler {
		WeakReference<ShoppingCarDialogActivity> mActivity;

		MyHandler(ShoppingCarDialogActivity activity) {
			mActivity = new WeakReference<ShoppingCarDialogActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ShoppingCarDialogActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			switch (msg.what) {

			case 4:
				// Message 4 must carry a String in obj; any other type throws ClassCastException
				// here.
				String text = (String) msg.obj;
				Toast.makeText(theActivity, text, Toast.LENGTH_SHORT).show();
				break;
			case 5:
				Toast.makeText(theActivity, "网络异常", Toast.LENGTH_SHORT).show();
				break;

			}
		}
	}

	/**
	 * 购物车item
	 * */
	private class ShoppingCarAdater extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;
		private List<Medicine> mList;

		/**
		 * Works on the caller's list directly, so quantity changes made through setQty land in the
		 * same Medicine objects that the activity holds.
		 */
		ShoppingCarAdater(Context context, List<Medicine> list) {
			this.inflater = LayoutInflater.from(context);
			this.mList = list;
			this.context = context;
		}

		@Override
		public int getCount() {
			// A null list counts as empty, so the ListView shows no rows instead of throwing.
			if (this.mList != null) {
				return this.mList.size();
			}
			return 0;
		}

		@Override
		public Medicine getItem(int position) {
			return this.mList.get(position);
		}

		@Override
		public long getItemId(int i) {
			// Every row reports id 0, so item ids cannot tell rows apart.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Medicine medicine = this.mList.get(position);

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.adapter_shoppingcar,
						null);
			}
			TextView name = convertView.findViewById(R.id.name);
			ImageView minus_iv = (ImageView) convertView
					.findViewById(R.id.minus_iv);
			ImageView plus_iv = (ImageView) convertView
					.findViewById(R.id.plus_iv);
			final TextView amount = (TextView) convertView
					.findViewById(R.id.amount_tv);

			// The amount field carries its Medicine, and both icons carry the amount field plus
			// each other under id keys, so a click on either icon can reach the row's field and
			// data.
			amount.setTag(medicine);
			
			minus_iv.setTag(amount);
			minus_iv.setTag(R.id.plus_iv, plus_iv);
			minus_iv.setTag(R.id.minus_iv, minus_iv);

			plus_iv.setTag(amount);
			plus_iv.setTag(R.id.plus_iv, plus_iv);
			plus_iv.setTag(R.id.minus_iv, minus_iv);

			convertView.setTag(amount);

			minus_iv.setOnClickListener(ShoppingCarDialogActivity.this);
			plus_iv.setOnClickListener(ShoppingCarDialogActivity.this);

			// Done clears focus, hides the keyboard and returns true to consume the action; any
			// other action returns false and keeps the default handling.
			amount.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						amount.clearFocus();
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(amount.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						return true;
					}
					return false;
				}
			});
			
            // A recycled convertView's earlier watcher is removed, so only this row's watcher stays.
            TextWatcher oldWatcher = (TextWatcher) amount.getTag(R.id.amount_tv);
            if (oldWatcher != null) {
                amount.removeTextChangedListener(oldWatcher);
            }
            TextWatcher watcher = new TextWatcher() {
                /**
                 * 编辑框的内容发生改变之前的回调方法
                 */
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {

                }

                /**
                 * 编辑框的内容正发生改变时的回调方法
                 */
                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                }

                /**
                 *
                 * 编辑框的内容改变以后的回调方法
                 *
                 */
                @Override
                public void afterTextChanged(Editable s) {
					// An empty field counts as 0; typing "12" sets the quantity to 12, while text
					// that does not parse, such as a value above Integer.MAX_VALUE, is caught and
					// leaves the quantity unchanged.
					String textString = amount.getText().toString();
					if(TextUtils.isEmpty(textString)){
						textString ="0";
					}
					try{
						int count =Integer.valueOf(textString);
						medicine.setQty(count);
						// The updated Medicine is put in the message's data bundle under
						// updatedMedicine rather than in obj.
						Message msg =handler.obtainMessage(10);
						msg.getData().putSerializable("updatedMedicine",medicine);
						handler.sendMessage(msg);
					}catch (NumberFormatException e) {
						e.printStackTrace();
					}
                }
            };
            // Storing the watcher under the amount_tv key is what lets the next reuse of this view
            // find and remove it.
            amount.setTag(R.id.amount_tv, watcher);
            amount.addTextChangedListener(watcher);


			// The watcher is already attached when setText runs, so each bind fires it once and
			// posts message 10 with the current quantity.
			if (medicine != null) {
				if (medicine.getName() != null)
					name.setText(medicine.getName());
				amount.setText(""+medicine.getQty());
			}

			return convertView;
		}

		@Override
		public int getViewTypeCount() {
			// Every row returns type 1, so all rows share one recycle pool; the count must stay
			// above the highest type returned.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return 1;
		}

	}
}
