/*
 * Offers the doctor three ways to issue a prescription and opens the matching screen. The "camera"
 * option goes straight to the photo prescription screen. The other options first open a
 * prescription-type picker (request 11). The chosen text is mapped to drugType and processingWay
 * and sent, together with sendWay, to PrescriptionAddActivity. sendWay is set on the grid tap and
 * must still hold that value when the picker result arrives.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.adapter.PrescriptionSendWayAdapter;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.OptionVO;
import com.cyvonor.util.UtilString;
import com.cyvonor.view.MyGridView;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.annotation.view.ViewInject;

public class PrescriptionSendWayActivity extends BaseActivity {
    @ViewInject(id = R.id.gv_advice)
    private MyGridView advicesGV;

    @ViewInject(click = "click", id = R.id.toback)
    private ImageView backIV;

    /**
     * Filled by initOption before the adapter is built; grid positions index straight into it.
     */
    private List<OptionVO> adviceList;
    private PrescriptionSendWayAdapter adapter;
    /**
     * Blocks showDrugTypeSelect from opening while set; onActivityResult clears it for request 11.
     */
    private boolean onlinePreOpened = false;
    private String drugType = "";
    /**
     * Set by the type mapping: 0 for decoction pieces, 3 for pills and capsules, and -1 for
     * granules and Western or patent medicine.
     */
    private Integer processingWay = 0;//处理方式
    private String sendWay = "";
    private Doctor doctor;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.context = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prescription_send_way);

        initOption();

        doctor = MyApplication.getInstance().getDoctor();

        adapter = new PrescriptionSendWayAdapter(context, adviceList);
        advicesGV.setAdapter(adapter);
        advicesGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                OptionVO vo = adviceList.get(position);
                nextStep(vo);
            }
        });
    }

    private void nextStep(OptionVO vo) {
        // The second OptionVO field holds the option code ("app", "payByDoctor" or "camera"), not
        // a picture.
        sendWay = vo.getPic();
        if (sendWay.equals("camera")) {
            Intent intent = new Intent();
            intent.setClass(this, SimplePicturePrescriptionActivity.class);
            intent.putExtra("isFirst", true);
            intent.putExtra("isPic", true);
            intent.putExtra("title", "拍照开方");
            startActivityForResult(intent, 50);
        } else {
            showDrugTypeSelect();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 11 is handled here; results from the screens opened with request 50 are
        // ignored.
        if (data != null && resultCode == RESULT_OK) {
            if (requestCode == 11) {
                onlinePreOpened = false;

                String content = data.getStringExtra("content");
                // Blank content opens no screen.
                if (UtilString.isBlank(content)) {
                    return;
                }

                // Matches the exact labels built in genDrugTypeOptions. Text matching none of them
                // keeps the previous drugType and processingWay.
                if (content.equals("中药饮片")) {
                    drugType = "ZY";
                    processingWay = 0;
                } else if (content.equals("丸散膏丹胶囊")) {
                    drugType = "ZY";
                    processingWay = 3;
                } else if (content.equals("中药颗粒剂")) {
                    drugType = "KLJ";
                    processingWay = -1;
                } else if (content.equals("西药及中成药")) {
                    drugType = "ZCY";
                    processingWay = -1;
                }

                gotoPickDrug();
            }
        }
    }

    /**
     * Sends the chosen type, processing way and sendWay. The flags ask the next screen to pick
     * drugs before choosing a patient.
     */
    private void gotoPickDrug() {
        Intent intent = new Intent();
        intent.putExtra("drugType", drugType);
        intent.putExtra("processingWay", processingWay);
        intent.putExtra("isNew", true);
        intent.putExtra("addCommon", false);
        intent.putExtra("selectDrugFrist",true);
        intent.putExtra("unSelectPatient",true);
        intent.putExtra("sendWay", sendWay);
        intent.putExtra("fromIndex","Y");
        intent.setClass(context, PrescriptionAddActivity.class);
        startActivityForResult(intent, 50);
    }

    /**
     * 只选择方剂类型
     */
    private void showDrugTypeSelect() {
        if (onlinePreOpened) {
            return;
        }
        onlinePreOpened = true;
        Intent i = new Intent();
        i.putExtra("title", "请选择处方类型");
        i.putExtra("options", genDrugTypeOptions());
        i.setClass(context, BottomSelectDialogActivity.class);
        startActivityForResult(i, 11);
        onlinePreOpened = false;
    }

    /**
     * 生成处方类型选择对象
     */
    private ArrayList<OptionVO> genDrugTypeOptions() {
        // The granule option appears only when getKljAvail() returns 1; the other three labels are
        // always offered in this order.
        ArrayList<OptionVO> resultObjects = new ArrayList<>();
        resultObjects.add(new OptionVO("西药及中成药", null));
        resultObjects.add(new OptionVO("中药饮片", null));

        if (MyApplication.getInstance().getKljAvail() == 1) {
            resultObjects.add(new OptionVO("中药颗粒剂", null));
        }

        resultObjects.add(new OptionVO("丸散膏丹胶囊", null));

        return resultObjects;
    }

    private void initOption() {
        adviceList = new ArrayList<>();
        // The second argument is the code nextStep reads back through getPic().
        adviceList.add(new OptionVO("在线开方", "app", "开方给微信、手机通讯录、工作室患者"));
        adviceList.add(new OptionVO("代患者购药", "payByDoctor", "患者不会操作，代患者支付购买"));
        adviceList.add(new OptionVO("拍照开方", "camera", "写纸质处方，拍照上传生成处方"));
    }

    public void click(View view) {
        int id = view.getId();
        if (id == R.id.toback) {
            finish();
        }
    }
}
