/*
 * Shows a confirmation dialog for inviting a doctor, filled with the doctor's full name, hospital,
 * department and professional title. The confirm and cancel areas both call one listener from the
 * caller, which receives the clicked view.
 */
package com.cyvonor.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;

public class DialogInviteDoctor extends Dialog {
    private RelativeLayout btn_true;
    private RelativeLayout btn_false;

    private TextView fullNameTV;
    private TextView hospitalNameTV;
    private TextView deptNameTV;
    private TextView professionalV;

    public DialogInviteDoctor(Context context, String fullName, String hospitalName, String deptName, String professional, View.OnClickListener onClickListener) {
        super(context, R.style.dialog_loading_v3);
        setContentView(R.layout.widget_dialog_invite_doctor);

        // Confirm and cancel are the layout's container areas, not the text views inside them, so
        // a click anywhere on either area reaches the listener.
        btn_true = findViewById(R.id.rl_confirm);
        btn_false = findViewById(R.id.rl_cancel);
        fullNameTV = findViewById(R.id.tv_fullName);
        hospitalNameTV = findViewById(R.id.tv_hospital_name);
        deptNameTV = findViewById(R.id.tv_dept_name);
        professionalV = findViewById(R.id.tv_professional);

        // Null values are replaced with empty strings, so a missing value shows as an empty field.
        fullName = (fullName == null) ? "" : fullName;
        hospitalName = (hospitalName == null) ? "" : hospitalName;
        deptName = (deptName == null) ? "" : deptName;
        professional = (professional == null) ? "" : professional;

        this.fullNameTV.setText(fullName);
        this.hospitalNameTV.setText(hospitalName);
        this.deptNameTV.setText(deptName);
        this.professionalV.setText(professional);

        btn_true.setOnClickListener(onClickListener);
        btn_false.setOnClickListener(onClickListener);
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }
}
