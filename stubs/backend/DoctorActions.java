// Part of the backend stand-in (stubs/backend): a doctor's account as his record holds it: closing it (im/logoff) and
// its status (checkAccountStatus; a closed account is "unavail" and logs in no more), the web workstation's login codes
// (good only when issued: the LoginQRCode records), his doctor friends found by name and the invite text made from his record.
package backend;

import static backend.RecordLookup.find;
import static backend.RecordLookup.param;
import static backend.RecordLookup.str;
import static backend.RecordLookup.where;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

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
        a.put("getInviteMsgContent", p -> {
            JsonObject d = find("Doctor", "accountNo", param(p, "fromAccountNo"));
            if (d == null) return BackendStandIn.envelope("FAIL", "医生不存在");
            return BackendStandIn.envelope("ACK", "您好，我是" + str(d, "hospitalName") + str(d, "departmentName") + "的" + str(d, "professional")
                    + str(d, "name") + ("patient".equals(param(p, "inviteType")) ? "，邀请您关注我，复诊和咨询可在线进行。" : "，邀请您成为同行好友，一起交流病例、互相转诊。"));
        });
    }

    /** A closed account (im/logoff): its status reads "unavail" and its mobile logs in no more. */
    static boolean closed(JsonObject doctor) {
        return "unavail".equals(str(doctor, "accountStatus"));
    }
}
