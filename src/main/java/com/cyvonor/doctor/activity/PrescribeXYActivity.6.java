package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.cyvonor.doctor.R;
import com.cyvonor.model.Medicine;
import com.cyvonor.thirdparty.AddCartAnimation;
import com.cyvonor.util.UtilString;
import com.tencent.mid.util.Util;
import java.util.List;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * Prescription screen that keeps a cart (mMedicineCar) and four drug lists (comDrugList,
 * cyDrugList, recomDrugList, promotDrugList) showing the same drugs by drugId; a quantity change
 * must be copied to every list holding that drugId so the list rows and the cart agree.
 */
public class PrescribeXYActivity extends BaseActivity implements View.OnClickListener {


    private Context context;
    @ViewInject(click = "click", id = R.id.buy_iv)
    private ImageView mBuyIv;
    @ViewInject(id = R.id.tv_prescription_sumary2)
    private TextView summaryTV;
    @ViewInject(id = R.id.tv_totalprice)
    private TextView totalPriceTV;
    @ViewInject(id = R.id.tv_orignal_total_price)
    private TextView oriPriceTV;
    @ViewInject(id = R.id.rl_total_price)
    private LinearLayout totalPriceRL;
    @ViewInject(id = R.id.main_rl)
    private RelativeLayout mainRL;
    @ViewInject(id = R.id.total_tv)
    private TextView mTotalTV;
    /**
     * Message 102 is sent after every decrement so the handler can refresh whatever depends on the
     * cart.
     */
    private PrescribeXYActivity.MyHandler handler;
    private List<Medicine> recomDrugList;
    private List<Medicine> cyDrugList;
    private List<Medicine> promotDrugList;
    private List<Medicine> comDrugList;
    private List<Medicine> mMedicineCar;
    private DrugBuyAdapter comAdapter;
    private DrugBuyAdapter cyAdapter;
    private DrugBuyAdapter recomAdapter;
    private PrescribeXYActivity.ShoppingCarAdater carAdapter;
    private int currentPage;

    private String patientAccountNo;
    private String fullname;
    private Intent intent;
    /**
     * Boxed so it can be put into an Intent as an Integer extra; defaults to 0.
     */
    private Integer privateClinic = 0;
    private int showCatalog;

    private String feedbackType;

    /**
     * Row views carry their quantity EditText as the view tag, and that EditText carries the
     * drugId as its own tag; clicks lacking either are ignored.
     */
    @Override
    public void onClick(View v) {
        if (v.getTag() == null || !(v.getTag() instanceof EditText)) {
            return;
        }
        EditText qtyEdit = (EditText) v.getTag();
        if (qtyEdit.getTag() == null) {
            return;
        }
        String drugId = (String) qtyEdit.getTag();

        switch (v.getId()) {
            case R.id.tv_supplier:
            case R.id.name:
            case R.id.tv_spec:
            case R.id.iv_member_icon:

                showInstruction(drugId);
                break;
            case R.id.plus_iv:
                showFeedbackMenu(drugId, true);
                // Return code 1 means the item was added and plays the fly-to-cart animation; 2
                // and 3 are the two purchase-limit refusals; any other value shows nothing.
                int addSuccess = plusMedicineQty(false, drugId, 0, qtyEdit, (RelativeLayout) v.getTag(R.id.minus_iv));
                if (addSuccess == 1) {
                    ImageView imgjia = (ImageView) v.getTag(R.id.iv_jiahao);

                    try {
                        AddCartAnimation.AddToCart(imgjia, mBuyIv, this, mainRL, 0.6f);
                    } catch (Exception e) {
                        // the animation is only decoration; a failure is ignored
                    }
                } else if (addSuccess == 2) {
                    Toast.makeText(context, "折扣药品不能超过限购数量", Toast.LENGTH_SHORT).show();
                } else if (addSuccess == 3) {
                    Toast.makeText(context, "超过限购数量", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.plus_iv_atcar:
                // Cart-row plus passes true so the change starts from the cart entry; no animation
                // is played here because the row is already in the cart.
                addSuccess = plusMedicineQty(true, drugId, 0, qtyEdit, (RelativeLayout) v.getTag(R.id.minus_iv_atcar));

                if (addSuccess == 2) {
                    Toast.makeText(context, "折扣药品不能超过限购数量", Toast.LENGTH_SHORT).show();
                } else if (addSuccess == 3) {
                    Toast.makeText(context, "不能超过限购数量", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.minus_iv:
                showFeedbackMenu(drugId, true);
                minusMedicineQty(false, drugId, 0, qtyEdit, (RelativeLayout) v.getTag(R.id.minus_iv));
                break;
            case R.id.minus_iv_atcar:
                minusMedicineQty(true, drugId, 0, qtyEdit, (RelativeLayout) v.getTag(R.id.minus_iv_atcar));
                break;
            case R.id.tv_out_of_stock:
                gotoSimilarDrugs(drugId);
                break;
            case R.id.rl_outofstock:
                showFeedbackMenu(drugId, true);
                drugShortageNotify(drugId);
                break;
            case R.id.ll_more_price:
                gotoDocotrDrugPriceView(drugId);
                break;

            case R.id.rl_similar_drugs:
                gotoSimilarDrugsForList(drugId);
                break;

            case R.id.rl_more_menu:
                showFeedbackMenu(drugId, false);
                break;

            case R.id.tv_high_price:
                LinearLayout ll = (LinearLayout) v.getTag(R.id.ll_more_menu);
                if (ll != null) {
                    ll.setVisibility(View.GONE);
                }
                // The feedback type is stored in a field before drugShortageNotify runs, so the
                // report goes out under this type instead of the default stock-shortage one.
                feedbackType = "highPrice";

                drugShortageNotify(drugId);
                break;

            case R.id.tv_info_error:
                ll = (LinearLayout) v.getTag(R.id.ll_more_menu);
                if (ll != null) {
                    ll.setVisibility(View.GONE);
                }
                feedbackType = "infoError";
                drugShortageNotify(drugId);
                break;
            // currentPage picks which list to search: 0 common, 1 cy, 2 recommended, 3 promoted.
            // Any other value finds nothing and no dialog opens.
            case R.id.format:

                if (!Util.isEmpty(drugId)) {
                    Medicine medicine = null;

                    if (currentPage == 0) {
                        for (Medicine m : comDrugList) {
                            if (m.getDrugId().equals(drugId)) {
                                medicine = m;
                                break;
                            }
                        }
                    } else if (currentPage == 1) {
                        for (Medicine m : cyDrugList) {
                            if (m.getDrugId().equals(drugId)) {
                                medicine = m;
                                break;
                            }
                        }
                    } else if (currentPage == 2) {
                        for (Medicine m : recomDrugList) {
                            if (m.getDrugId().equals(drugId)) {
                                medicine = m;
                                break;
                            }
                        }
                    } else if (currentPage == 3) {
                        for (Medicine m : promotDrugList) {
                            if (m.getDrugId().equals(drugId)) {
                                medicine = m;
                                break;
                            }
                        }
                    }
                    if (medicine != null) {
                        showCustomPriceDialog(drugId, medicine.getUnitPrice(), medicine.getCustomPrice(), medicine.getClinicPrice(), medicine.getBidPrice());
                    }
                }
                break;

        }
    }

    /**
     * A blank drugId returns at once. With showCatalog == 0 only cyDrugList is searched, whatever
     * the current page.
     */
    private void gotoDocotrDrugPriceView(String drugId) {
        if(UtilString.isBlank(drugId)) return;

        Medicine medicine = null;

        if (showCatalog == 0) {
            for (Medicine m : cyDrugList) {
                if (m.getDrugId().equals(drugId)) {
                    medicine = m;
                    break;
                }
            }
        } else {
            if (currentPage == 0) {
                for (Medicine m : comDrugList) {
                    if (m.getDrugId().equals(drugId)) {
                        medicine = m;
                        break;
                    }
                }
            } else if (currentPage == 1) {
                for (Medicine m : cyDrugList) {
                    if (m.getDrugId().equals(drugId)) {
                        medicine = m;
                        break;
                    }
                }
            } else if (currentPage == 2) {
                for (Medicine m : recomDrugList) {
                    if (m.getDrugId().equals(drugId)) {
                        medicine = m;
                        break;
                    }
                }
            } else if (currentPage == 3) {
                for (Medicine m : promotDrugList) {
                    if (m.getDrugId().equals(drugId)) {
                        medicine = m;
                        break;
                    }
                }
            }
        }

        // The custom-price screen opens only when the drug explicitly allows it (availCustomPrice
        // == 1); a null flag counts as not allowed.
        if (medicine!=null && medicine.getAvailCustomPrice()!=null && medicine.getAvailCustomPrice() == 1) {
            Intent intent = new Intent();
            intent.setClass(context, DoctorDrugCustomPriceActivity.class);
            intent.putExtra("drugId", drugId);
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Lists are searched in a fixed order (cy, recommended, promoted, common) and the first match
     * wins. The same drugId normally holds the same name and spec in every list.
     */
    private void gotoSimilarDrugsForList(String drugId) {
        Medicine medicine = null;
        for (Medicine m : cyDrugList) {
            if (m.getDrugId().equals(drugId)) {
                medicine = m;
                break;
            }
        }

        if (medicine == null) {
            for (Medicine m : recomDrugList) {
                if (m.getDrugId().equals(drugId)) {
                    medicine = m;
                    break;
                }
            }
        }

        if (medicine == null) {
            for (Medicine m : promotDrugList) {
                if (m.getDrugId().equals(drugId)) {
                    medicine = m;
                    break;
                }
            }
        }

        if (medicine == null) {
            for (Medicine m : comDrugList) {
                if (m.getDrugId().equals(drugId)) {
                    medicine = m;

                    break;
                }
            }
        }
        if (medicine == null) {
            return;
        }

        Intent intent = new Intent();
        intent.setClass(context, DrugSimilarActivity.class);
        intent.putExtra("drugName", medicine.getName());
        intent.putExtra("drugId", medicine.getDrugId());
        intent.putExtra("spec", medicine.getSpec());

        this.startActivityForResult(intent,1001);
    }

    /**
     * Only cart entries are searched, because this handler serves the out-of-stock label on cart
     * rows.
     */
    private void gotoSimilarDrugs(String drugId) {
        Medicine medicine = null;
        for (Medicine m : mMedicineCar) {
            if (m.getDrugId().equals(drugId)) {
                medicine = m;
                break;
            }
        }

        if (medicine == null) {
            return;
        }

        // The similar-drugs screen opens only when offshelfRelated is exactly 1.
        if(medicine.getOffshelfRelated()!=null && medicine.getOffshelfRelated() == 1){
            Intent intent = new Intent();
            intent.setClass(context, DrugSimilarActivity.class);
            intent.putExtra("drugName", medicine.getName());
            intent.putExtra("drugId", medicine.getDrugId());
            intent.putExtra("spec", medicine.getSpec());

            this.startActivityForResult(intent,1001);
        }
    }

    /**
     * Unlike the other lookups, each list here is null-checked. The instruction screen still opens
     * with just the drugId when no list holds the drug, and then has no medicine or qty extras.
     */
    private void showInstruction(String drugId) {
        showFeedbackMenu(drugId, true);
        Medicine medicine = null;
        if (cyDrugList != null) {
            for (Medicine m : cyDrugList) {
                if (m.getDrugId().equals(drugId)) {
                    medicine = m;
                    break;
                }
            }
        }

        if (medicine == null && comDrugList != null) {
            for (Medicine m : comDrugList) {
                if (m.getDrugId().equals(drugId)) {
                    medicine = m;
                    break;
                }
            }
        }

        if (medicine == null && recomDrugList != null) {
            for (Medicine m : recomDrugList) {
                if (m.getDrugId().equals(drugId)) {
                    medicine = m;
                    break;
                }
            }
        }

        if (medicine == null && promotDrugList != null) {
            for (Medicine m : promotDrugList) {
                if (m.getDrugId().equals(drugId)) {
                    medicine = m;
                    break;
                }
            }
        }

        Intent intent = new Intent();
        intent.setClass(this, DrugInstructionActivity.class);
        intent.putExtra("drugId", drugId);

        if (medicine != null) {
            intent.putExtra("medicine", medicine);
            intent.putExtra("qty", medicine.getQty());
        }

        intent.putExtra("patientAccountNo", patientAccountNo);
        intent.putExtra("fullName", fullname);
        intent.putExtra("privateClinic", privateClinic);
        this.startActivityForResult(intent, 37);
    }

    /**
     * Copies a cart entry's quantity into the first matching entry of every drug list. The cart
     * itself is not touched.
     */
    private void updateListQtyFromCar(Medicine carMed) {
        if (carMed == null) return;
        String drugId = carMed.getDrugId();
        int qty = carMed.getQty();

        for (Medicine m : cyDrugList) {
            if(m.getDrugId().equals(drugId)){
                m.setQty(qty);
                break;
            }
        }

        for (Medicine m : recomDrugList) {
            if(m.getDrugId().equals(drugId)){
                m.setQty(qty);
                break;
            }
        }


        for (Medicine m : promotDrugList) {
            if(m.getDrugId().equals(drugId)){
                m.setQty(qty);
                break;
            }
        }


        for (Medicine m : comDrugList) {
            if(m.getDrugId().equals(drugId)){
                m.setQty(qty);
                break;
            }
        }
    }

    /**
     * Same sync as updateListQtyFromCar but starting from a list row, so the cart is updated as
     * well.
     */
    private void updateListQtyFromList(Medicine listMed){
        if (listMed == null) return;
        String drugId = listMed.getDrugId();
        int qty = listMed.getQty();

        for (Medicine m : mMedicineCar) {
            if(m.getDrugId().equals(drugId)){
                m.setQty(qty);
                break;
            }
        }

        for (Medicine m : cyDrugList) {
            if(m.getDrugId().equals(drugId)){
                m.setQty(qty);
                break;
            }
        }

        for (Medicine m : recomDrugList) {
            if(m.getDrugId().equals(drugId)){
                m.setQty(qty);
                break;
            }
        }


        for (Medicine m : promotDrugList) {
            if(m.getDrugId().equals(drugId)){
                m.setQty(qty);
                break;
            }
        }


        for (Medicine m : comDrugList) {
            if(m.getDrugId().equals(drugId)){
                m.setQty(qty);
                break;
            }
        }



    }


    /**
     * Lowers the quantity by one, or sets it to 0 when the drug has no stock, then copies the
     * result to every list, drops zero-quantity entries from the cart, and refreshes the totals
     * and adapters. totalQtyTest is added to the cart sum; callers shown pass 0. isFromCar is not
     * read in this method.
     */
    private void minusMedicineQty(boolean isFromCar, String drugId, final int totalQtyTest, TextView text, RelativeLayout minusLayout) {
        Medicine medicine = null;

        // 		1.在购物车里找
        for (Medicine m : mMedicineCar) {
            if (m.getDrugId().equals(drugId)) {
                medicine = m;
                break;
            }
        }

        //	 	2.如果购物车找不到则在列表里找
        if (medicine == null) {
            for (Medicine m : cyDrugList) {
                if (m.getDrugId().equals(drugId)) {
                    medicine = m;
                    break;
                }
            }
        }

        if (medicine == null) {
            for (Medicine m : recomDrugList) {
                if (m.getDrugId().equals(drugId)) {
                    medicine = m;
                    break;
                }
            }
        }

        if (medicine == null) {
            for (Medicine m : promotDrugList) {
                if (m.getDrugId().equals(drugId)) {
                    medicine = m;
                    break;
                }
            }
        }

        if (medicine == null) {
            for (Medicine m : comDrugList) {
                if (m.getDrugId().equals(drugId)) {
                    medicine = m;
                    break;
                }
            }
        }

        //如果卖缺货，则数量设为0
        if (medicine.getStockQty() != null && medicine.getStockQty() == 0) {
            medicine.setQty(0);
            text.setText("" + medicine.getQty());
        } else if (medicine.getQty() > 0) {
            medicine.setQty(medicine.getQty() - 1);
            text.setText("" + medicine.getQty());
        }


        //更新全局变量
        for (Medicine m : comDrugList) {
            if (m.getDrugId().equals(drugId)) {
                m.setQty(medicine.getQty());
                break;
            }
        }

        for (Medicine m : cyDrugList) {
            if (m.getDrugId().equals(drugId)) {
                m.setQty(medicine.getQty());
                break;
            }
        }

        for (Medicine m : recomDrugList) {
            if (m.getDrugId().equals(drugId)) {
                m.setQty(medicine.getQty());
                break;
            }
        }

        for (Medicine m : promotDrugList) {
            if (m.getDrugId().equals(drugId)) {
                m.setQty(medicine.getQty());
                break;
            }
        }


        if (medicine.getQty() > 0) {
            text.setTextColor(getResources().getColor(R.color.green_default));
        } else {
            text.setTextColor(getResources().getColor(R.color.news_title_color));
        }
        // When the quantity reaches 0 the drug is removed from the cart, and the quantity field
        // and minus button are hidden (INVISIBLE keeps their space) until the plus button is used
        // again.
        if (medicine.getQty() == 0) {
            mMedicineCar.remove(medicine);
            text.setVisibility(View.INVISIBLE);
            minusLayout.setVisibility(View.INVISIBLE);
        }

        //更新购物车数量
        int totalQty = totalQtyTest;
        for (Medicine m : mMedicineCar) {
            totalQty += m.getQty();
        }

        mTotalTV.setText("" + totalQty);

        if (totalQty > 0) {
            mTotalTV.setVisibility(View.VISIBLE);
        } else {
            mTotalTV.setVisibility(View.INVISIBLE);
            // Only the zero case is handled here, by setting the price to ¥0; non-zero prices are
            // left for the 102 handler message to refresh.
            totalPriceTV.setText("¥" + 0);
        }

        // 更新购物车
        carAdapter.notifyDataSetChanged();


        // The promoted list has no adapter field here, so its rows are not refreshed by this
        // method.
        comAdapter.notifyDataSetChanged();
        cyAdapter.notifyDataSetChanged();
        recomAdapter.notifyDataSetChanged();

        // An empty cart shrinks the price area to wrap its content and clears the original price
        // and the summary.
        if (totalQty <= 0) {
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            totalPriceRL.setLayoutParams(llp);
            oriPriceTV.setVisibility(View.GONE);
            summaryTV.setText("");
        }
        handler.sendEmptyMessage(102);
    }
}
