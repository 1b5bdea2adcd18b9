/*
 * Shows a consent dialog whose body is a fixed text covering data collection, each requested
 * permission with its purpose, and auto-start behavior. The text ends with a note that agreeing
 * accepts the privacy policy and the service agreement. The confirm and cancel buttons and the two
 * document links all send clicks to one caller-supplied listener, which must tell them apart by
 * view id.
 */
package com.cyvonor.view;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;

public class DialogPrivacy extends Dialog {
	
	private RelativeLayout btn_true,btn_false;
	private TextView cancelTV,confirmTV,msgTV,title,serviceTV,privacyTV,outDrugsTV;
	
	public DialogPrivacy(Context context,String title,String message,String hintBtnDesc,String confirm,String cancel, android.view.View.OnClickListener onClickListener)
	{
		super(context, R.style.dialog_loading);
		setContentView(R.layout.widget_dialog_privacy);
		btn_true = findViewById(R.id.rl_confirm);
		btn_false = (RelativeLayout) findViewById(R.id.rl_cancel);
		msgTV = (TextView) findViewById(R.id.msg);
		this.title = (TextView) findViewById(R.id.tv_title); 
		cancelTV = findViewById(R.id.tv_cancel); 
		confirmTV = (TextView) findViewById(R.id.tv_confirm);
		serviceTV = (TextView) findViewById(R.id.agreement1);
		privacyTV = (TextView) findViewById(R.id.tv_privacy);
		// Paragraphs are appended in a fixed order. Blank lines separate the sections, and single
		// newlines separate the permission entries and the numbered auto-start points.
		msgTV.setText(new StringBuffer()
				.append("非常感谢您信任并使用云康诊室！")
				.append("云康诊室极为重视保护您的个人隐私，并尊重您对个人隐私的各种权利。我们将严格在国家法律允许范围内，且只以为您提供服务为目的，收集必要的相关信息。我们将尽全力保障这些信息的安全，以避免任何泄漏、滥用等情况的发生。为了便于您更详细了解您的权利和义务，敬请您仔细阅读《云康诊室隐私保护政策》及《云康诊室服务协议》，然后郑重做出授权与否的决定。我们期待与您开启一段追求健康的旅程。")
				.append("\n\n我们会根据您使用服务的具体功能需要收集使用信息，可能使用您以下权限：")
				.append("\n设备信息：使用设备标识码进行统计、账号安全风控 ")
				.append("\n存储权限：查看病例图片、病情照片、影像资料 ")
				.append("\n相机/摄像头：与患者音视频问诊 ")
				.append("\n麦克风：与患者音视频问诊 ")
				.append("\n录音：与患者发送语音消息 ")
				.append("\n通讯录：用于短信邀请同行好友 ")
				.append("\n应用自启动： ")
				.append("\n1:为确保本应用处于关闭或后台运行状态下可正常接收到客户端推送的广播信息，本应用须使用(自启动)能力，将存在一定频率通过系统发送广播唤醒本应用自启动或关联启动行为，是因实现功能及服务所必要的。")
				.append("\n2:当您打开云康诊室内容类推送消息，在征得您的明确同意后，会跳转云康诊室打开相关内容。在未征得您同意的情况下，则不会有关联启动。")
				.append("\n3:当您打开App内部下载的文件后，会关联启动第三方app。")
				.append("\n\n【特别提示】当您点击[同意]即表示您已充分阅读、理解并接受《云康诊室隐私保护政策》及《云康诊室服务协议》的全部内容。")
				.toString());
		
		btn_true.setOnClickListener(onClickListener);
		btn_false.setOnClickListener(onClickListener);
		// The service-agreement and privacy-policy text views share the buttons' listener, so it
		// receives four ids: rl_confirm, rl_cancel, agreement1 and tv_privacy.
		serviceTV.setOnClickListener(onClickListener);
		privacyTV.setOnClickListener(onClickListener);
		// Null or empty labels leave the layout's default button text in place.
		if(!TextUtils.isEmpty(confirm))
		{
			confirmTV.setText(confirm);
		}
		if(!TextUtils.isEmpty(cancel))
		{
			cancelTV.setText(cancel);
		}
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
