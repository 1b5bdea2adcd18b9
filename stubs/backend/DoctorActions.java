// Part of the backend stand-in (stubs/backend): a doctor's account as his record holds it: closing it (im/logoff) and
// its status (checkAccountStatus; a closed account is "unavail" and logs in no more), the web workstation's login codes
// (good only when issued: the LoginQRCode records), his doctor friends found by name, the invite text made from his record,
// his prescription signature, and QR pictures drawn from the links they stand for (his card's and store's).
package backend;

import static backend.RecordLookup.find;
import static backend.RecordLookup.param;
import static backend.RecordLookup.str;
import static backend.RecordLookup.where;

import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

final class DoctorActions {

    private DoctorActions() {
    }

    static void register() {
        Map<String, java.util.function.Function<Map<String, String>, JsonObject>> a = BackendStandIn.ACTIONS;
        a.put("logoff", p -> {
            JsonObject doctor = find("Doctor", "accountNo", param(p, "fromAccountNo"));
            if (doctor == null) return BackendStandIn.envelope("FAIL", "账号不存在");
            doctor.addProperty("accountStatus", "unavail");
            return BackendStandIn.envelope("ACK", "账号已注销");
        });
        a.put("checkAccountStatus", p -> {
            JsonObject reply = BackendStandIn.envelope("ACK", "");
            JsonObject doctor = find("Doctor", "accountNo", param(p, "fromAccountNo"));
            reply.addProperty("result", doctor == null || closed(doctor) ? "unavail" : "avail");
            return reply;
        });
        // the code scanned (tokenKey) waits for the login; the login's scanInfo is sealed with the gateway's key, so it
        // logs in the code scanned
        a.put("checkLoginQRCode", p -> {
            JsonObject code = find("LoginQRCode", "tokenKey", param(p, "tokenKey"));
            if (code == null || str(code, "status").equals("used")) return BackendStandIn.envelope("FAIL", "二维码已失效，请刷新网页后重新扫描");
            code.addProperty("status", "scanned");
            return BackendStandIn.envelope("ACK", "");
        });
        a.put("qrlogin", p -> {
            for (JsonObject code : where("LoginQRCode", "status", "scanned")) {
                code.addProperty("status", "used");
                return BackendStandIn.envelope("ACK", "登录成功");
            }
            return BackendStandIn.envelope("FAIL", "二维码已失效，请刷新网页后重新扫描");
        });
        a.put("getDoctorFriends", p -> {
            Map<String, String> byName = new LinkedHashMap<>(p);
            byName.put("name", param(p, "doctorName"));
            return BackendStandIn.read("DoctorFriends", byName, false);
        });
        // the prescription signature: asked for while his record has no picture; the picture signed is kept on it
        a.put("checkDoctorSign", p -> str(find("Doctor", "accountNo", param(p, "fromAccountNo")), "doctorSignPic").isEmpty()
                ? BackendStandIn.envelope("FAIL", "请先设置处方签名") : BackendStandIn.envelope("ACK", ""));
        a.put("updateDoctorSignPic", p -> {
            JsonObject doctor = find("Doctor", "accountNo", param(p, "doctorAccountNo"));
            if (doctor == null || param(p, "doctorSignPic").isEmpty()) return BackendStandIn.envelope("FAIL", "更新处方签名失败");
            doctor.addProperty("doctorSignPic", param(p, "doctorSignPic"));
            return BackendStandIn.envelope("ACK", "");
        });
        // his record (fromAccountNo), with his QR pictures (business card, store) drawn from the links they stand for: his page, his store's page
        a.put("getDoctorInfoV3", p -> {
            JsonObject d = find("Doctor", "accountNo", param(p, "fromAccountNo"));
            if (d == null) return BackendStandIn.envelope("FAIL", "医生不存在");
            String page = BackendStandIn.baseUrl() + "/web/doctor/" + str(d, "doctorId");
            if (!str(d, "qrcodePic").isEmpty()) qrPicture(str(d, "qrcodePic"), page);
            if (!str(d, "qrcodePicFroStore").isEmpty()) qrPicture(str(d, "qrcodePicFroStore"), page + "/store");
            Map<String, String> his = new LinkedHashMap<>(p);
            his.put("accountNo", str(d, "accountNo"));
            return BackendStandIn.read("DoctorInfoV3", his, false);
        });
        a.put("getInviteMsgContent", p -> {
            JsonObject d = find("Doctor", "accountNo", param(p, "fromAccountNo"));
            if (d == null) return BackendStandIn.envelope("FAIL", "医生不存在");
            return BackendStandIn.envelope("ACK", "您好，我是" + str(d, "hospitalName") + str(d, "departmentName") + "的" + str(d, "professional")
                    + str(d, "name") + ("patient".equals(param(p, "inviteType")) ? "，邀请您关注我，复诊和咨询可在线进行。" : "，邀请您成为同行好友，一起交流病例、互相转诊。"));
        });
    }

    /** Serves at path the QR code of the link (black modules on white, with its quiet zone), a PNG picture. */
    static void qrPicture(String path, String link) {
        try {
            BitMatrix m = new QRCodeWriter().encode(link, BarcodeFormat.QR_CODE, 240, 240);
            BufferedImage picture = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < m.getWidth(); x++) for (int y = 0; y < m.getHeight(); y++) picture.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(picture, "png", png);
            BackendStandIn.putFile(path, png.toByteArray());
        } catch (WriterException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A closed account (im/logoff): its status reads "unavail" and its mobile logs in no more. */
    static boolean closed(JsonObject doctor) {
        return "unavail".equals(str(doctor, "accountStatus"));
    }
}
