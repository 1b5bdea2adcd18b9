/*
 * Lists reports sent to a doctor; each row shows the patient name, the diagnosis (hidden when
 * empty), the visit date, the mobile number and an avatar. The confirm button calls the
 * ReportListener set through setListener with the report id and row position. The avatar is looked
 * up first in ImageCache's memory by account number, then in a file under the ".anan" account icon
 * folder, and otherwise the default icon is shown while a background thread downloads the image.
 * That thread resizes and caches the image, then sends message 1 to the handler so the host can
 * redraw before the file is written to disk.
 */
package com.cyvonor.doctor.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.Patient;
import com.cyvonor.model.ReportToDoctorBean;
import com.cyvonor.model.ReportToDoctorBean.Reports;
import com.cyvonor.util.BitmapUtil;
import com.cyvonor.util.FileUtil;
import com.cyvonor.util.ImageCache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

public class ReportToDoctorAdapter extends BaseAdapter {

    private List<Reports> mData;
    private Context mContext;
    private ReportListener mListener;
    private Handler handler;
    /**
     * Decoded once in the constructor and shared by every row that has no avatar yet.
     */
    private Bitmap defaultIcon;

    public ReportToDoctorAdapter(List<Reports> mData, Context context, Handler handler) {
        super();
        this.mData=mData;
        this.mContext=context;
        this.handler = handler;
        defaultIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_man);
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Reports getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if(convertView==null){
            convertView=View.inflate(mContext, R.layout.adapter_report_doctor, null);
            holder=new ViewHolder();
            holder.icon_iv = convertView.findViewById(R.id.icon_iv);
            holder.patient_fullName=convertView.findViewById(R.id.patient_fullName);
            holder.content=(TextView) convertView.findViewById(R.id.hospital);
            holder.confirm_btn=(TextView) convertView.findViewById(R.id.pay_btn);
            holder.time_type=(TextView) convertView.findViewById(R.id.time);
            holder.mobile = convertView.findViewById(R.id.patient_mobile);

            convertView.setTag(holder);
        }else{
            holder=(ViewHolder) convertView.getTag();
        }

        // Each report is expected to carry both a patient and a report body, as both are used
        // without null checks.
        final Reports reports = mData.get(position);
        final Patient p = reports.getPatient();
        final ReportToDoctorBean.ReportToDoctor report = reports.getReportToDoctor();
        holder.patient_fullName.setText(p.getFullName());
        if(!TextUtils.isEmpty(report.getDiagnosis())) {
            holder.content.setVisibility(View.VISIBLE);
            holder.content.setText(report.getDiagnosis());
        }else{
            holder.content.setVisibility(View.GONE);
        }
        holder.time_type.setText(report.getVisitDate());
        holder.mobile.setText(p.getMobile());
        // The listener field is read at click time, so setListener can be called after rows are
        // shown; if no listener is set, clicks do nothing.
        holder.confirm_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (mListener != null) {
                    mListener.confirm(report.getReportId(), position);
                }
            }
        });
        if(ImageCache.getInstance().getBitmap(p.getAccountNo()) != null){
            holder.icon_iv.setImageBitmap(ImageCache.getInstance().getBitmap(p.getAccountNo()));
        }else{
            if(p.getPic() != null && !"".equals(p.getPic().trim())){
                // The folder is created on demand so the disk-cache write below has somewhere to
                // go.
                String folderPath = MyApplication.getInstance().getFileFolder("/.anan") + "/account/icon/";
                File folder = new File(folderPath);
                if (!folder.exists()) {
                    folder.mkdirs();
                }

                // The suffix is taken from the last "." onward. A pic with no "." gets no suffix.
                String suffix = FileUtil.getSuffix(p.getPic());
                // Files are named by account number plus the pic's suffix; for example account
                // "A1" with pic "x/y.png" is stored as "A1.png" in the icon folder.
                final String diskCachePath = folderPath + File.separator + p.getAccountNo() + suffix;
                String realImageUrl = p.getPic();
                // A pic with no "/" is a bare file name placed under /media/account/ on the image
                // host. A pic with a slash is used as a path on that host, so "a.jpg" becomes host
                // + "/media/account/a.jpg".
                if (realImageUrl.indexOf("/") < 0) {
                    realImageUrl = "https://image.medical.example" + "/media/account/" + realImageUrl;
                } else {
                    realImageUrl = "https://image.medical.example" + realImageUrl;
                }
                File file = new File(diskCachePath);
                // A disk hit is also put into the memory cache, so the next bind of this account
                // takes the first branch.
                if(file.exists()) {
                    Bitmap defaultIconBitmap = BitmapUtil.getBitmap(diskCachePath);
                    ImageCache.getInstance().save(p.getAccountNo(), defaultIconBitmap);
                    holder.icon_iv.setImageBitmap(defaultIconBitmap);
                }else{
                    holder.icon_iv.setImageBitmap(defaultIcon);
                    // The URL is checked and marked as downloading before the thread starts, so
                    // other rows showing the same avatar do not start a second download.
                    if(!ImageCache.getInstance().isDownloading(realImageUrl)) {
                        final String url = realImageUrl;
                        ImageCache.getInstance().addDownloadingUrl(url);
                        new Thread(){
                            public void run() {
                                // 后台代码
                                Bitmap downLoadBitmap;
                                try {
                                    InputStream in = new URL(url).openStream();
                                    downLoadBitmap = BitmapFactory.decodeStream(in);
                                    in.close();
                                    if(downLoadBitmap != null) {
                                        // Images larger than 180 on a side, or not square, are
                                        // centre-cropped to a square whose side is the smaller of
                                        // 180 and the short side. For example 400x300 becomes
                                        // 180x180 and 100x80 becomes 80x80, while 150x150 is kept
                                        // as is.
                                        if (downLoadBitmap.getHeight() > 180 || downLoadBitmap.getWidth() > 180 || (downLoadBitmap.getHeight() != downLoadBitmap.getWidth())) {
                                            int min = Math.min(180, Math.min(downLoadBitmap.getHeight(), downLoadBitmap.getWidth()));
                                            downLoadBitmap = ThumbnailUtils.extractThumbnail(downLoadBitmap, min, min);
                                        }
                                        // The memory cache is filled before message 1 is sent, so
                                        // the redraw it triggers finds the bitmap.
                                        ImageCache.getInstance().save(p.getAccountNo(), downLoadBitmap);
                                        handler.sendEmptyMessage(1);
                                        setPriority(MIN_PRIORITY);
                                        Thread.yield();

                                        // 将图片保存到本地 ， 下次可以直接从 本地加载
                                        File file = new File(diskCachePath);
                                        try {
                                            file.createNewFile();
                                            FileOutputStream fos = new FileOutputStream(file);
                                            // Only a suffix of exactly ".png" is saved as PNG;
                                            // every other suffix, including ".PNG" and none at
                                            // all, is saved as JPEG at quality 100.
                                            if(suffix.equals(".png")){
                                                downLoadBitmap.compress(Bitmap.CompressFormat.PNG, 100 , fos);
                                            }else{
                                                downLoadBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                            }
                                            fos.flush();
                                            fos.close();
                                        } catch (FileNotFoundException e) {
                                            e.printStackTrace();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } catch (IOException e) {
                                    // Network or stream errors are reported to ImageCache under
                                    // the URL. A stream that decodes to null raises no error here
                                    // and is simply not cached.
                                    ImageCache.getInstance().recordDownloadFailure(url);
                                    e.printStackTrace();
                                }
                                super.run();
                            }
                        }.start();
                    }
                }
            }else{
                holder.icon_iv.setImageBitmap(defaultIcon);
            }
        }
        return convertView;
    }
    class ViewHolder {
        TextView patient_fullName, content;
        TextView time, reject_btn, confirm_btn, time_type;
        ImageView icon_iv;
        TextView mobile;
        LinearLayout ll_result;
    }

    public void setListener(ReportListener listener) {
        this.mListener = listener;
    }


    /**
     * confirm receives the report id and the row position of the button that was tapped.
     */
    public interface ReportListener {

        void reject(int reportId, int pos);

        void confirm(int reportId, int pos);
    }
}
