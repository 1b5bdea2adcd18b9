/*
 * Shows a prescription's drugs as editable rows, each with a delete icon, a name, a usage label
 * and an amount field, all backed by the caller's Drug list. Touching an amount field records its
 * row in focusedPosition, sets isFocused and redraws. getView then rebuilds that row, gives its
 * field focus and shows a bare number, while every other row shows quantity plus unit. While the
 * field has focus, onFocusChange keeps one TextWatcher on it that turns the typed digits into the
 * tagged Drug's quantity. Delete and usage taps go through onClick, which reads the Drug tagged on
 * the tapped view.
 */
package com.cyvonor.doctor.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvonor.doctor.activity.BottomSelectDialogActivity;
import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.Drug;
import com.cyvonor.model.OptionVO;

import java.util.ArrayList;
import java.util.List;

public class PrescribeAdapter extends BaseAdapter implements View.OnClickListener , View.OnFocusChangeListener{
    private LayoutInflater inflater;
    /**
     * Set once in the constructor from the build fingerprint, and used only to decide whether
     * amount fields get a numeric input type.
     */
    private boolean isXiaomi;
    /**
     * 获取焦点的位置
     */
    private int focusedPosition;
    /**
     * 不显示键盘时，不要获取焦点，因为这会让键盘显示出来
     */
    private boolean isFocused;
    /**
     * Launches the usage picker and receives its result.
     */
    private Activity activity;
    /**
     * When false, tapping a usage label only clears the focus flag and opens no picker.
     */
    private boolean isOptEditable;

    public void setFocused(boolean isFocused){
        this.isFocused = isFocused;
    }

    private List<Drug> list;
    /**
     * The list is kept by reference, so removing a row also changes the caller's list.
     */
    public PrescribeAdapter(Activity activity , List<Drug> list , boolean isOptEditable){
        inflater = LayoutInflater.from(activity);
        this.list = list;
        this.activity = activity;
        this.isOptEditable = isOptEditable;
        String fingerPrint = Build.FINGERPRINT;
        if (fingerPrint.contains("Xiaomi")) {
            isXiaomi = true;
        }
    }
    @Override
    public int getCount() {
        if (list != null) {
            return list.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns null for every position, so callers reach a row's Drug through the view tags set
        // in getView instead.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // The focused position always gets a newly inflated row, so the field that requests focus
        // is never one recycled from another position. focusedPosition starts at 0, so row 0 is
        // inflated fresh on every call until a touch moves it.
        if (convertView == null || position == focusedPosition) {
            convertView = inflater.inflate(R.layout.adaptor_precribe_drug, null);
            holder = new ViewHolder();
            holder.deleteIcon = convertView.findViewById(R.id.delete_icon_iv);
            holder.nameTV = convertView.findViewById(R.id.drug_name);
            holder.usageTV = convertView.findViewById(R.id.drug_usage);
            holder.amountET = convertView.findViewById(R.id.drug_amount);
            // On builds whose fingerprint holds the checked vendor string, the field keeps the
            // input type from its layout.
            if (!isXiaomi) {
                holder.amountET.setInputType(InputType.TYPE_CLASS_NUMBER);//设置输入法格式
            }
            // Each of these four editor actions clears the focus state and redraws, so the edited
            // row goes back to showing quantity plus unit. Returning true consumes the action.
            holder.amountET.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    Log.e("actionId", "" + actionId);
                    if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO
                            || actionId == EditorInfo.IME_ACTION_UNSPECIFIED || actionId == EditorInfo.IME_ACTION_NEXT) {
                        setFocused(false);
                        notifyDataSetChanged();
                        return true;
                    }
                    return false;
                }
            });
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Drug drug = list.get(position);
        // Placeholder is "?" followed by the unit, e.g. unit "g" gives "?g".
        holder.amountET.setHint("?" + drug.getUnit());
        // The same Drug is tagged on the delete icon, the usage label and the amount field, so
        // onClick and the TextWatcher find it without a position.
        holder.deleteIcon.setTag(drug);
        holder.deleteIcon.setOnClickListener(this);
        holder.nameTV.setText(drug.getDrugName());
        // A null opt leaves the label's current text untouched.
        if (drug.getOpt() != null) {
            holder.usageTV.setText(drug.getOpt());
        }
        holder.usageTV.setTag(drug);
        holder.usageTV.setOnClickListener(this);
        holder.amountET.setTag(drug);
        Log.e("getView,position=" + position, holder.amountET.toString());
        /**
         * 只有获取焦点的那一项重新请求焦点并显示纯数字，其余项显示数量和单位
         */
        if (isFocused && focusedPosition == position) {
            Log.e("getView", "position=focusedPosition");
            // The focus listener is attached only on the focused row, so only that row's field
            // ever gets a TextWatcher.
            holder.amountET.setOnFocusChangeListener(this);
            holder.amountET.requestFocus();
            if (drug != null && drug.getQty() > 0 ) {
                // Text is rewritten only when it differs, which avoids firing the watcher again
                // and moving the cursor. For example, qty 12 gives text "12" with the cursor at
                // index 2.
                if (!holder.amountET.getText().toString().trim().equals("" + drug.getQty())) {
                    holder.amountET.setText("" + drug.getQty());
                    holder.amountET.setSelection(("" + drug.getQty()).length());
                    Log.e("edittext", "setSelection" + drug.getQty());
                }
            } else if (holder.amountET.getText().toString().trim().length() > 0) {
                holder.amountET.setText("");
            }
        } else {
            Log.e("getView", "position!=focusedPosition");
            // For example, qty 5 and unit "g" show "5g". A quantity of 0 or less shows only the
            // hint.
            holder.amountET.clearFocus();
            if (drug.getQty() > 0) {
                holder.amountET.setText(drug.getQty() + drug.getUnit());//引发界面显示数量
            } else {
                holder.amountET.setText("");
                holder.amountET.setHint("?" + drug.getUnit());
            }
        }

        // On finger-up, the touched row becomes the focused one and the list redraws. Returning
        // false lets the EditText still handle the touch for its cursor and keyboard.
        holder.amountET.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    focusedPosition = position;
                    Log.e("position" + position, "ACTION_UP");
                    if (!isFocused) {
                        setFocused(true);//点击EditText后显示键盘
                    }
                    notifyDataSetChanged();
                }
                return false;
            }
        });
        return convertView;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        final EditText et = (EditText) v;
        Log.e("focusChange", et.toString() + "/" + hasFocus);
        if (hasFocus) {
            TextWatcher watcher = new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    boolean flag = false;
                    String textDigitString = "";
                    // Keeps only '0'..'9', e.g. "1a2" gives "12", sets flag and qty 12. Empty or
                    // all non-digit text leaves qty unchanged, and so does a digit run beyond int
                    // range.
                    for (int i = 0; i < s.length(); i++) {// 迭代结果，待验证整型输入
                        if (s.charAt(i) <= '9' && s.charAt(i) >= '0') {// 字符以整型方式比较
                            textDigitString += s.charAt(i);
                        } else {
                            flag = true;
                        }
                    }
                    // The plain tag on the field is the Drug that getView bound to this row.
                    Drug drug = (Drug) et.getTag();
                    if (drug != null && ( textDigitString != null && textDigitString.length() > 0)) {
                        try {
                            drug.setQty(Integer.parseInt(textDigitString));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                    // Rewriting the text calls onTextChanged again with digits only. On that pass
                    // flag stays false, so it runs once more and then stops.
                    if (flag && et.isFocused()) {// 如果有非整型字符，则取整型字符
                        et.setText(textDigitString);
                        et.setSelection(textDigitString.length());
                    }
                }

                @Override
                public void afterTextChanged(Editable et) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {

                }

            };
            // Removing the stored watcher before adding keeps at most one watcher from this
            // adapter on the field.
            et.removeTextChangedListener((TextWatcher) et.getTag(R.id.drug_amount));
            et.setTag(R.id.drug_amount, watcher);
            et.addTextChangedListener(watcher);
        } else if (et.getTag(R.id.drug_amount) != null) {
            et.removeTextChangedListener((TextWatcher) et.getTag(R.id.drug_amount));
        }
    }

    private class ViewHolder {
        ImageView deleteIcon;
        TextView nameTV;
        TextView usageTV;
        EditText amountET;
    }

    @Override
    public void onClick(View view) {
        Drug drug = (Drug) view.getTag();
        switch (view.getId()) {
            case R.id.delete_icon_iv:
                setFocused(false);
                // Removes the first element equal to the tagged Drug from the shared list. The
                // focus flag is cleared first, so no row requests focus on the redraw.
                list.remove(drug);
                notifyDataSetChanged();
                break;
            case R.id.drug_usage:
                setFocused(false);
                if (isOptEditable) {
                    Intent intent = new Intent();
                    intent.putExtra("drugId", drug.getDrugId());
                    intent.putExtra("title", "请选择");
                    ArrayList<OptionVO> options = genDrugTypeOptions();
                    intent.putExtra("options", options);
                    intent.setClass(activity, BottomSelectDialogActivity.class);
                    // The chosen option comes back to the activity under request code 1, together
                    // with the drugId extra.
                    activity.startActivityForResult(intent, 1);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds four fixed usage labels, each with a null second argument.
     */
    private ArrayList<OptionVO> genDrugTypeOptions() {
        ArrayList<OptionVO> list = new ArrayList<OptionVO>();
        list.add(new OptionVO("常规", null));
        list.add(new OptionVO("后下", null));
        list.add(new OptionVO("先煎", null));
        list.add(new OptionVO("包煎", null));
        return list;
    }

}
