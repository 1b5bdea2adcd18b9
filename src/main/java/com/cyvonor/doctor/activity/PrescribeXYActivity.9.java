package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.cyvonor.model.Medicine;
import com.cyvonor.util.UtilString;
import java.util.List;

public class PrescribeXYActivity extends BaseActivity implements View.OnClickListener {
	private SharedPreferences sharedata;

	private Context context;
	
	private String doctorAccountNo;

	private MyHandler handler;

	//诊所模式，默认值0
	private Integer privateClinic = 0;

	private class DrugBuyAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		private List<Medicine> mList;
		private Context context;

		private Integer showType;

		DrugBuyAdapter(Context context, List<Medicine> list, Integer showType) {
			inflater = LayoutInflater.from(context);
			mList = list;
			this.context = context;
			this.showType = showType;
		}

		public int getCount() {
			if (mList != null) {
				return mList.size();
			} else {
				return 0;
			}
		}

		public Medicine getItem(int position) {
			return mList.get(position);
		}

		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getItemViewType(int position) {
			return 1;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {


			// Every call inflates a fresh row and ignores convertView, so no view is ever
			// recycled; this is why no state from an earlier row needs resetting below. showType 1
			// picks the alternate background layout.
			if (showType == 1) {
				convertView = inflater.inflate(R.layout.adapter_prescribe_right_drug_pick_bg, null);
			} else {
				convertView = inflater.inflate(R.layout.adapter_prescribe_right_drug_pick, null);
			}			
			final TextView name = (TextView) convertView
					.findViewById(R.id.name);
			final TextView format = (TextView) convertView
					.findViewById(R.id.format);
			// 规格
			TextView tvSpec = (TextView) convertView.findViewById(R.id.tv_spec);

            // 交货期
            final TextView tvDeliveryDelayTip = (TextView) convertView.findViewById(R.id.tv_delivery_delay_tip);

			// 原始价格
			TextView tvOriPrice = (TextView) convertView.findViewById(R.id.tv_ori_price);

			// 折扣
			TextView tvDiscount = convertView.findViewById(R.id.tv_discount);

			// 适应症
			TextView tvIndications = convertView
					.findViewById(R.id.tv_indications);
			RelativeLayout rlIndications = convertView
					.findViewById(R.id.rl_indications);

			// 限购
			TextView tvBuyLimit = convertView.findViewById(R.id.tv_buy_limit);

			// 报错
			TextView tvInfoError = convertView
					.findViewById(R.id.tv_info_error);

			// 高价
			TextView tvHighPrice = convertView
					.findViewById(R.id.tv_high_price);
			// 更多
			RelativeLayout rlMore = (RelativeLayout) convertView.findViewById(R.id.rl_more_menu);
			LinearLayout llMore = (LinearLayout) convertView.findViewById(R.id.ll_more_menu);

			// 进口
			TextView tvOverseas = convertView
					.findViewById(R.id.tv_overseas);

			// 高利润
			RelativeLayout rlRecommDrug = convertView
					.findViewById(R.id.rl_recomm_drug);

			final ImageView ivMemberIcon = (ImageView) convertView.findViewById(R.id.iv_member_icon);
			ImageView ivPriceMore = (ImageView) convertView.findViewById(R.id.iv_price_more);

			LinearLayout llMorePrice = (LinearLayout) convertView.findViewById(R.id.ll_more_price);
			TextView supplier = (TextView) convertView.findViewById(R.id.tv_supplier);
			RelativeLayout minus = (RelativeLayout) convertView.findViewById(R.id.minus_iv);
			RelativeLayout plus = (RelativeLayout) convertView.findViewById(R.id.plus_iv);
			ImageView ivJiahao = (ImageView) convertView.findViewById(R.id.iv_jiahao);
			RelativeLayout rlOutOfStock = (RelativeLayout) convertView.findViewById(R.id.rl_outofstock);
			RelativeLayout rlOutofstockTips = (RelativeLayout) convertView.findViewById(R.id.rl_outofstock_tips);
			RelativeLayout rlSimilarDrugs = (RelativeLayout) convertView.findViewById(R.id.rl_similar_drugs);

			RelativeLayout rlAddQty = (RelativeLayout) convertView.findViewById(R.id.rl_add_qty);

			// 星星
			ImageView iv_star1 = (ImageView) convertView.findViewById(R.id.iv_star1);
			ImageView iv_star2 = (ImageView) convertView.findViewById(R.id.iv_star2);
			ImageView iv_star3 = (ImageView) convertView.findViewById(R.id.iv_star3);
			ImageView iv_star4 = (ImageView) convertView.findViewById(R.id.iv_star4);
			ImageView iv_star5 = (ImageView) convertView.findViewById(R.id.iv_star5);
			LinearLayout llStars = (LinearLayout) convertView.findViewById(R.id.ll_stars);

			final EditText amount3 = (EditText) convertView
					.findViewById(R.id.amount_tv);

			// Only Resources.NotFoundException is caught; any other exception thrown while binding
			// a row propagates out of getView.
			try {
				final Medicine medicine = mList.get(position);

				// 库存数
				Integer stockQty = medicine.getStockQty();
				// 停产替代标记
				Integer offshelfRelated = medicine.getOffshelfRelated();

				if (tvOverseas != null) {
					if (medicine.getOverseas() != null
							&& medicine.getOverseas() == 1) {
						tvOverseas.setVisibility(View.VISIBLE);
					} else {
						tvOverseas.setVisibility(View.GONE);
					}
				}

				// A null stock count is treated as in stock; only zero or negative hides the
				// quantity controls and shows the out-of-stock block.
				if (stockQty != null && stockQty <= 0) {
					rlAddQty.setVisibility(View.GONE);
					rlOutOfStock.setVisibility(View.VISIBLE);

					if(rlOutofstockTips!=null){
						rlOutofstockTips.setVisibility(View.VISIBLE);
					}

					if (rlSimilarDrugs != null) {
						//显示同类药品
						if (offshelfRelated != null && offshelfRelated == 1) {
							rlSimilarDrugs.setVisibility(View.VISIBLE);
						} else {
							rlSimilarDrugs.setVisibility(View.GONE);
						}
					}
				} else {
					rlAddQty.setVisibility(View.VISIBLE);
					rlOutOfStock.setVisibility(View.GONE);

					if(rlOutofstockTips!=null){
						rlOutofstockTips.setVisibility(View.GONE);
					}

					if (rlSimilarDrugs != null) {
						rlSimilarDrugs.setVisibility(View.GONE);
					}
				}

				//适应症
				if(UtilString.isNotBlank(medicine.getIndications())){
					rlIndications.setVisibility(View.VISIBLE);
					tvIndications.setText(medicine.getIndications());
				} else {
					rlIndications.setVisibility(View.GONE);
				}

                //限购
                Integer buyLimit = medicine.getBuyLimit();
                // The purchase limit is shown only once the item has a positive quantity in the
                // prescription. medicine.getQty() is compared with > 0 directly, so it must not be
                // null here.
                if(buyLimit != null && buyLimit > 0 && medicine.getQty() > 0){
                    tvBuyLimit.setText("限购" + buyLimit + medicine.getUnit());
                    tvBuyLimit.setVisibility(View.VISIBLE);
                } else {
                    tvBuyLimit.setText("");
                    tvBuyLimit.setVisibility(View.GONE);
                }

				//高利润
				if(rlRecommDrug != null) {
					if (medicine.getHighProfit() != null
							&& medicine.getHighProfit() == 1) {
						rlRecommDrug.setVisibility(View.VISIBLE);
					} else {
						rlRecommDrug.setVisibility(View.GONE);
					}
				}

				  downloadPic(ivMemberIcon, medicine.getPic());


			  // The quantity EditText carries the drug id and is attached as the default tag of
			  // every clickable view in the row, so the activity's onClick can reach the row's
			  // drug and quantity from whichever view was tapped.
			  amount3.setTag(medicine.getDrugId());
			  
			  minus.setTag(amount3);
			  // Extra keyed tags let the click handler switch the visibility of sibling buttons
			  // without searching the row again.
			  minus.setTag(R.id.plus_iv, plus);
			  minus.setTag(R.id.minus_iv, minus);
			  plus.setTag(amount3);
			  plus.setTag(R.id.plus_iv, plus);
			  plus.setTag(R.id.iv_jiahao, ivJiahao);
			  plus.setTag(R.id.minus_iv, minus);
			  if(rlSimilarDrugs!=null){
			    rlSimilarDrugs.setTag(amount3);
			    //点击图标时,tag为layout
			    rlSimilarDrugs.setTag(R.id.rl_similar_drugs,rlSimilarDrugs);

			    rlSimilarDrugs.setOnClickListener(PrescribeXYActivity.this);
			  }
			  // The row itself is tagged with the same EditText, so code holding only the row view
			  // can reach the quantity field.
			  convertView.setTag(amount3);
			  
			  ivMemberIcon.setOnClickListener(PrescribeXYActivity.this);
			  minus.setOnClickListener(PrescribeXYActivity.this);
			  plus.setOnClickListener(PrescribeXYActivity.this);

			  rlOutOfStock.setTag(amount3);
			  rlOutOfStock.setOnClickListener(PrescribeXYActivity.this);
			  
			  name.setTag(amount3);
			  name.setOnClickListener(PrescribeXYActivity.this);
			  
              tvSpec.setTag(amount3);
              tvSpec.setOnClickListener(PrescribeXYActivity.this);
              
              supplier.setTag(amount3);
              supplier.setOnClickListener(PrescribeXYActivity.this);
              
			  format.setTag(amount3);

			  if (rlMore != null) {
				  rlMore.setTag(amount3);
				  rlMore.setOnClickListener(PrescribeXYActivity.this);

				  // 更多操作
				  rlMore.setTag(R.id.ll_more_menu, llMore);
				  llMore.setTag(amount3);
				  llMore.setOnClickListener(PrescribeXYActivity.this);

			  	//信息错误
			  	  tvInfoError.setTag(amount3);
				  tvInfoError.setOnClickListener(PrescribeXYActivity.this);
				  tvInfoError.setTag(R.id.ll_more_menu, llMore);

				  //高价
				  tvHighPrice.setTag(amount3);
				  tvHighPrice.setOnClickListener(PrescribeXYActivity.this);
				  tvHighPrice.setTag(R.id.ll_more_menu, llMore);


				  if (medicine.getShowFeedback() != null && medicine.getShowFeedback() == 1) {
					  llMore.setVisibility(View.VISIBLE);
				  } else {
					  llMore.setVisibility(View.GONE);
				  }
			  }


				  // Pressing Done on the soft keyboard drops focus and hides the keyboard; other
				  // editor actions are left to default handling.
				  amount3.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
							if (actionId == EditorInfo.IME_ACTION_DONE) {
								amount3.clearFocus();
                                //隐藏键盘
								hideSoftKeyboard();
								return true;
							}
							return false;
						}
					});

					//发送输入框的数值
					amount3.addTextChangedListener(new TextWatcher() {
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {

						}

						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {

						}

						@Override
						public void afterTextChanged(Editable s) {
							// An emptied field counts as quantity 0. Input that does not parse as
							// an int, for example "1.5" or a value over Integer.MAX_VALUE, is
							// logged and ignored, so the medicine keeps its previous quantity.
							String text = amount3.getText().toString();
							if(TextUtils.isEmpty(text)) text = "0";
							int price = 0;
							try {
								price = Integer.valueOf(text);
								// 更改处方数量
								medicine.setQty(price);							
								// Message 12 carries the edited Medicine to the activity handler
								// so the prescription totals can be updated. It is also sent when
								// setText below fills in the initial quantity, because the watcher
								// is already attached by then.
								Message message = handler.obtainMessage(12);
								message.getData().putSerializable("updatedMedicine", medicine);
								handler.sendMessage(message);
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
						}
					});
			  
			  if (medicine != null) {
				  if (medicine.getName() != null) {
					  // 药名
					  name.setText(medicine.getName());
				  }

				  if (medicine.getPar() != null && medicine.getPar() == 1) {
					  name.setTextColor(getResources().getColor(R.color.news_title_color));
				  } else {
					  name.setTextColor(getResources().getColor(R.color.green_default));
				  }

				  //规格
				  if (medicine.getSpec() != null) {
					  tvSpec.setText(medicine.getSpec() + "/" + medicine.getUnit());
				  }

				  //交货期
				  if (UtilString.isBlank(medicine.getDeliveryDelayTip())) {
					  tvDeliveryDelayTip.setText("");
				  } else {
					  tvDeliveryDelayTip.setText(medicine.getDeliveryDelayTip());
				  }

				  // 供应商
				  if (medicine.getSupplier() != null) {
					  supplier.setText(medicine.getSupplier());
				  }


				  // 折扣
				  if (medicine.getDiscounted() != null && medicine.getDiscounted() == 1) {
					  // 原价
					  String platformPrice = medicine.getPlatformPrice() + "";
					  // A double such as 25.0 turns into "25.0", so a trailing ".0" is cut to show
					  // "25". Only that exact ending is stripped; 25.50 still shows as "25.5".
					  if (platformPrice != null && platformPrice.endsWith(".0")) {
						  int ind = platformPrice.indexOf(".0");
						  platformPrice = platformPrice.substring(0, ind);
					  }
					  tvOriPrice.setText("¥" + platformPrice);
					  tvOriPrice.setVisibility(View.VISIBLE);
					  tvOriPrice.setTextColor(context.getResources().getColor(R.color.gray2));
					  tvOriPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG);

					  // 折扣
					  String discountRate = (medicine.getDiscountRate() * 10.0) + "";
					  if (discountRate != null && discountRate.endsWith(".0")) {
						  int ind = discountRate.indexOf(".0");
						  discountRate = discountRate.substring(0, ind);
					  }
					  tvDiscount.setText(discountRate + "折 限"
							  + medicine.getDiscountQty()+ medicine.getUnit());
					  tvDiscount.setVisibility(View.VISIBLE);
				  } else {
					  tvOriPrice.setVisibility(View.GONE);
					  tvDiscount.setVisibility(View.GONE);
				  }




				  // 加号键
				  // 展示加号键(复用)
				  if (medicine.getUnitPrice() != null
						  && medicine.getUnitPrice() > 0) {
					  String unitPrice = medicine.getUnitPrice() + "";
					  if (unitPrice != null && unitPrice.endsWith(".0")) {
						  int ind = unitPrice.indexOf(".0");
						  unitPrice = unitPrice.substring(0, ind);

					  }
					  format.setText("¥" + unitPrice);

					  // 文字水绿色

					  if (medicine.getCustomPrice() != null && medicine
							  .getCustomPrice() > 0) {

						  //设置水绿色

						  format.setTextColor(context.getResources().getColor(R.color.green_default));

					  } else {

						  //红色
						  format.setTextColor(context.getResources().getColor(R.color.news_lucky_red));

					  }

					  plus.setVisibility(View.VISIBLE);

					  // 设置平台售价或采购价
					  if (medicine.getCustomPrice() != null && medicine
							  .getCustomPrice() > 0 ||
							  privateClinic > 0) {
						  // 价格判断
						  String text = "平台售价";
						  String unitPrice1 = "" + medicine.getPlatformPrice();
						  // The purchase price label is used only in a clinic mode and only when a
						  // positive clinic price exists; otherwise the platform price is kept.
						  if (privateClinic > 0 && medicine.getClinicPrice
								  () != null && medicine
								  .getClinicPrice() > 0) {
							  text = "采购价";
							  unitPrice1 = "" + medicine.getClinicPrice();
						  }

						  if (unitPrice1 != null && unitPrice1.endsWith(".0")) {
							  int ind = unitPrice1.indexOf(".0");
							  unitPrice1 = unitPrice1.substring(0, ind);
						  }

						  tvOriPrice.setText(text + " ¥" + unitPrice1);
						  tvOriPrice.setVisibility(View.VISIBLE);
						  tvOriPrice.setTextColor(context.getResources().getColor(R.color.chat_status_orange_color));
					  }


				  } else {

					  //无单价, 其他显示不变
					  plus.setVisibility(View.GONE);
					  format.setText("请设置售价");

				  }

				  //诊所模式为2时只显示采购价
				  if (privateClinic == 2) {
					  // 加号键
					  plus.setVisibility(View.VISIBLE);
					  //单价不显示
					  format.setVisibility(View.GONE);
					  // 采购价
					  String clinicPrice = medicine.getClinicPrice() + "";
					  if (clinicPrice != null && clinicPrice.endsWith(".0")) {
						  int ind = clinicPrice.indexOf(".0");
						  clinicPrice = clinicPrice.substring(0, ind);

					  }
					  tvOriPrice.setText("采购价 ¥" + clinicPrice);
					  tvOriPrice.setVisibility(View.VISIBLE);
					  tvOriPrice.setTextColor(context.getResources().getColor(R.color.news_lucky_red));
				  }

				  // 允许点击
				  if (privateClinic > 0) {
					  // 点击事件
					  format.setOnClickListener(PrescribeXYActivity.this);
				  }

				  // 加号键_结束

				  // 无货，屏蔽原价
				  if (stockQty != null && stockQty <= 0) {
					  tvOriPrice.setVisibility(View.GONE);
				  }

				  String qty = medicine.getQty() + "";
				  amount3.setText(qty);
				  // The cursor is placed after the digits so further typing appends to the
				  // quantity.
				  amount3.setSelection(qty.length());

				  // A zero quantity keeps the field and the minus button INVISIBLE rather than
				  // GONE, so they still take up their space and the row layout does not shift when
				  // the first unit is added.
				  if (medicine.getQty() > 0) {
					  // 数量
					  amount3.setVisibility(View.VISIBLE);
					  minus.setVisibility(View.VISIBLE);
					  // 水绿色
					  amount3.setTextColor(getResources().getColor(
							  R.color.green_default));
					  tvDeliveryDelayTip.setVisibility(View.VISIBLE);
				  } else {
					  // 灰
					  amount3.setTextColor(getResources().getColor(
							  R.color.news_title_color));
					  amount3.setVisibility(View.INVISIBLE);
					  minus.setVisibility(View.INVISIBLE);
					  tvDeliveryDelayTip.setVisibility(View.GONE);
				  }}

			// 星星渲染
			  Double er = medicine.getStarV2();
			  if(er == null){
				  er = 0d;
			  }
			  Double starV2 = er > 5d ? 5d : er;
				// 星星数
				Integer count = starV2.intValue();
				Double halfCount = starV2 - count * 1d;

				if(er == null){
					count = 0;
				}

				// All five icons are reset to full stars first; each branch then hides the stars
				// past the count and, if there is a remainder, swaps the next icon for a half
				// star.
				if(count >= 0){
					llStars.setVisibility(View.VISIBLE);
					// 5颗亮
					iv_star5.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_fullstar3x));
					iv_star4.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_fullstar3x));
					iv_star3.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_fullstar3x));
					iv_star2.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_fullstar3x));
					iv_star1.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_fullstar3x));
                //5颗星
				if(count == 5){
					iv_star5.setVisibility(View.VISIBLE);
					iv_star4.setVisibility(View.VISIBLE);
					iv_star3.setVisibility(View.VISIBLE);
					iv_star2.setVisibility(View.VISIBLE);
					iv_star1.setVisibility(View.VISIBLE);
				} else if(count == 4){
                //4颗星
					iv_star5.setVisibility(View.INVISIBLE);
					if(halfCount <= 0){
						iv_star5.setVisibility(View.INVISIBLE);
					} else {
						iv_star5.setImageDrawable(getResources().
								getDrawable(R.drawable.icon_comment_halfstar3x));
						iv_star5.setVisibility(View.VISIBLE);
					}
					iv_star4.setVisibility(View.VISIBLE);
					iv_star3.setVisibility(View.VISIBLE);
					iv_star2.setVisibility(View.VISIBLE);
					iv_star1.setVisibility(View.VISIBLE);
				} else if(count == 3){
                       //3颗星
					   iv_star5.setVisibility(View.INVISIBLE);
					if(halfCount <= 0){
						iv_star4.setVisibility(View.INVISIBLE);
					} else {
						iv_star4.setImageDrawable(getResources().
								getDrawable(R.drawable.icon_comment_halfstar3x));
						iv_star4.setVisibility(View.VISIBLE);
					}
					iv_star3.setVisibility(View.VISIBLE);
					iv_star2.setVisibility(View.VISIBLE);
					iv_star1.setVisibility(View.VISIBLE);

				} else if(count == 2){
				 //2颗星
					iv_star5.setVisibility(View.INVISIBLE);
					iv_star4.setVisibility(View.INVISIBLE);
					if(halfCount <= 0){
						iv_star3.setVisibility(View.INVISIBLE);
					} else {
						iv_star3.setImageDrawable(getResources().
								getDrawable(R.drawable.icon_comment_halfstar3x));
						iv_star3.setVisibility(View.VISIBLE);
					}
					iv_star2.setVisibility(View.VISIBLE);
					iv_star1.setVisibility(View.VISIBLE);
				} else if(count == 1){
					//1颗星
					iv_star5.setVisibility(View.INVISIBLE);
					iv_star4.setVisibility(View.INVISIBLE);
					iv_star3.setVisibility(View.INVISIBLE);
					// When count is 1, a remainder below 0.5 shows a single star; a remainder of
					// 0.5 or more hides the whole star bar instead of drawing a half star, unlike
					// the other counts.
					if(halfCount < 0.5d){
						iv_star2.setVisibility(View.INVISIBLE);
						iv_star1.setVisibility(View.VISIBLE);
					} else {
						llStars.setVisibility(View.INVISIBLE);
					}
				} else if(count == 0){
					iv_star5.setVisibility(View.INVISIBLE);
					iv_star4.setVisibility(View.INVISIBLE);
					iv_star3.setVisibility(View.INVISIBLE);
					iv_star2.setVisibility(View.INVISIBLE);
					// A rating of exactly 0 removes the star bar from the layout. Any positive
					// value below 1 shows one half star.
					if(halfCount <= 0){
						llStars.setVisibility(View.GONE);
					} else {
						iv_star1.setImageDrawable(getResources().
								getDrawable(R.drawable.icon_comment_halfstar3x));
						iv_star1.setVisibility(View.VISIBLE);
					}
				}
				} else {
					llStars.setVisibility(View.GONE);
				}



				// 星级结束

					// 大字体
					int bigFontStatus = sharedata.getInt("show_big_font_" + doctorAccountNo, 0);

					if(bigFontStatus == 1){
						name.setTextSize(TypedValue.COMPLEX_UNIT_PT, 18f);
						tvSpec.setTextSize(TypedValue.COMPLEX_UNIT_PT, 15f);
						supplier.setTextSize(TypedValue.COMPLEX_UNIT_PT, 15f);
						format.setTextSize(TypedValue.COMPLEX_UNIT_PT, 16f);
					}

			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}
		
		
			return convertView;
		}
	}

}
