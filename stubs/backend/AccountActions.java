// Part of the backend stand-in (BackendStandIn): the wallet's server work (each doctor's balance, income, bank cards, withdrawals
// and their PIN, transfers with recharge, red packets, points, the labour contract and its ID card reading), computed from the balance and its records.
package backend;

import static backend.RecordLookup.ack;
import static backend.RecordLookup.find;
import static backend.RecordLookup.money;
import static backend.RecordLookup.num;
import static backend.RecordLookup.param;
import static backend.RecordLookup.str;
import static backend.RecordLookup.where;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

final class AccountActions {

    private AccountActions() {
    }

    static void register() {
        BackendStandIn.ACTIONS.put("addBankAccount", AccountActions::addBankAccount);
        BackendStandIn.ACTIONS.put("saveWithdrawV2", AccountActions::withdraw);
        BackendStandIn.ACTIONS.put("doctorTransferToDoctor", AccountActions::transfer);
        BackendStandIn.ACTIONS.put("recharge", AccountActions::recharge);
        BackendStandIn.ACTIONS.put("checkGiftPackage", p -> giftPackage(p, false));
        BackendStandIn.ACTIONS.put("receiveGiftPackagesForDoctor", p -> giftPackage(p, true));
        BackendStandIn.ACTIONS.put("submitSalaryContract", AccountActions::submitSalaryContract);
        BackendStandIn.ACTIONS.put("parseIDcard", AccountActions::parseIdCard);
        BackendStandIn.ACTIONS.put("getUnReadArticleNum", AccountActions::unreadWithLuckyMoney);
        BackendStandIn.ACTIONS.put("updateLuckyMontyStatus", AccountActions::takeLuckyMoney);
        BackendStandIn.ACTIONS.put("getDoctorAccountBalance", AccountActions::ownBalance);
        BackendStandIn.ACTIONS.put("getDoctorAccountBalanceV2", AccountActions::ownBalance);
        BackendStandIn.ACTIONS.put("getBankAccountsInfo", AccountActions::ownBalance);
        BackendStandIn.ACTIONS.put("getDoctorPointsItems", AccountActions::ownPoints);
        BackendStandIn.ACTIONS.put("getDoctorBalanceLogs", p -> {
            Map<String, String> own = new LinkedHashMap<>(p);
            own.put("doctorAccountNo", param(p, "fromAccountNo"));
            return BackendStandIn.read("DoctorBalanceLogs", own, false);
        });
        BackendStandIn.ACTIONS.put("updateWithdrawPassword", p -> keepPin(p, BackendStandIn.unseal(param(p, "password"))));
        BackendStandIn.ACTIONS.put("checkWithdrawPassword", p -> pinSent(p) ? ack("", null) : BackendStandIn.envelope("FAIL", "密码输入错误"));
        BackendStandIn.ACTIONS.put("deleteWithdrawPassword", p -> pinSent(p) ? keepPin(p, null) : BackendStandIn.envelope("FAIL", "密码输入错误"));
    }

    /** The doctors' withdraw PINs by account; the withdrawPassword flag of a doctor's record tells whether he has one. */
    private static JsonObject pins() {
        return BackendStandIn.doc(BackendStandIn.entity("WithdrawPin"), true);
    }

    /** Keeps the doctor's PIN (null: clears it) and sets his record's flag. */
    private static JsonObject keepPin(Map<String, String> p, String pin) {
        JsonObject doctor = find("Doctor", "accountNo", param(p, "fromAccountNo"));
        if (doctor == null) return BackendStandIn.envelope("FAIL", "账号不存在");
        if (pin == null) pins().remove(param(p, "fromAccountNo"));
        else pins().addProperty(param(p, "fromAccountNo"), pin);
        doctor.addProperty("withdrawPassword", pin == null ? 0 : 1);
        return BackendStandIn.envelope("ACK", BackendStandIn.DONE);
    }

    /** Whether the PIN sent (password, sealed with the gateway's key) is the doctor's. */
    private static boolean pinSent(Map<String, String> p) {
        String pin = str(pins(), param(p, "fromAccountNo"));
        return !pin.isEmpty() && pin.equals(BackendStandIn.unseal(param(p, "password")));
    }

    /** The wallet document (bankAccounts, each card its doctor's (fromAccountNo), tips...); each doctor's balance is kept on his record. */
    private static JsonObject balance() {
        return BackendStandIn.doc(BackendStandIn.entity("AccountBalance"), true);
    }

    /** The doctor's own balance ("0.00" when he has none). */
    private static String balanceOf(String accountNo) {
        return money(num(str(find("Doctor", "accountNo", accountNo), "accountBalance")));
    }

    /**
     * The wallet with the asking doctor's own balance, bank cards and income from his balance log: all he received
     * (totalIncome) and what he received this month, not yet declared for income tax (preTaxIncome).
     */
    private static JsonObject ownBalance(Map<String, String> p) {
        String accountNo = param(p, "fromAccountNo"), month = new java.text.SimpleDateFormat("yyyy-MM").format(new java.util.Date());
        JsonObject reply = BackendStandIn.read("DoctorAccountBalance", p, false);
        reply.addProperty("accountBalance", balanceOf(accountNo));
        JsonArray cards = new JsonArray();
        for (JsonObject card : where("BankAccount", "fromAccountNo", accountNo)) cards.add(card.deepCopy());
        reply.add("bankAccounts", cards);
        double total = 0, thisMonth = 0;
        for (JsonObject log : where("BalanceLog", "doctorAccountNo", accountNo)) if ("add".equals(str(log, "optType"))) {
            total += num(str(log, "price"));
            if (str(log, "optDate").startsWith(month)) thisMonth += num(str(log, "price"));
        }
        reply.addProperty("totalIncome", money(total));
        reply.addProperty("preTaxIncome", money(thisMonth));
        return reply;
    }

    /** The points' rules and ways to earn them, with the asking doctor's own points, kept on his record (0 when he has none). */
    private static JsonObject ownPoints(Map<String, String> p) {
        JsonObject reply = BackendStandIn.read("DoctorPointsItems", p, false), doctor = find("Doctor", "accountNo", param(p, "fromAccountNo"));
        for (String f : new String[]{"accountPoints", "totalPoints", "usedPoints"}) reply.addProperty(f, (long) num(str(doctor, f)));
        return reply;
    }

    /** Changes the doctor's balance by the amount and notes it first in the balance log (logCatalog 0 income, 1 withdrawal, 2 reward). */
    private static void change(double amount, String name, int logCatalog, String accountNo) {
        String now = money(num(balanceOf(accountNo)) + amount);
        find("Doctor", "accountNo", accountNo).addProperty("accountBalance", now);
        JsonObject log = new JsonObject();
        log.addProperty("logId", String.valueOf(BackendStandIn.nextId++));
        log.addProperty("doctorAccountNo", accountNo);
        log.addProperty("name", name);
        log.addProperty("optDate", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
        log.addProperty("optType", amount < 0 ? "minus" : "add");
        log.addProperty("price", money(Math.abs(amount)));
        log.addProperty("accountBalance", now);
        log.addProperty("logCatalog", String.valueOf(logCatalog));
        JsonObject logs = BackendStandIn.doc(BackendStandIn.entity("BalanceLog"), true);
        String key = logs.keySet().iterator().next();
        JsonArray newest = new JsonArray();
        newest.add(log);
        newest.addAll(logs.getAsJsonArray(key));
        logs.add(key, newest);
    }

    /** A new card joins the doctor's bank accounts and becomes his latest one; result is its id. */
    private static JsonObject addBankAccount(Map<String, String> p) {
        if (param(p, "bankName").isEmpty() || param(p, "bankNo").isEmpty()) return BackendStandIn.envelope("FAIL", "请填写开户行和卡号");
        JsonObject balance = balance();
        if (!balance.has("bankAccounts")) balance.add("bankAccounts", new JsonArray());
        JsonArray cards = balance.getAsJsonArray("bankAccounts");
        for (int i = 0; i < cards.size(); i++) {
            if (!param(p, "fromAccountNo").equals(str(cards.get(i).getAsJsonObject(), "fromAccountNo"))) continue;
            if (param(p, "bankNo").equals(str(cards.get(i).getAsJsonObject(), "bankNo"))) return BackendStandIn.envelope("FAIL", "该银行卡已添加");
            cards.get(i).getAsJsonObject().addProperty("latest", 0);
        }
        JsonObject card = new JsonObject();
        long id = BackendStandIn.nextId++;
        card.addProperty("bankAccountId", id);
        card.addProperty("fromAccountNo", param(p, "fromAccountNo"));
        for (String f : new String[]{"bankName", "bankNo", "fullName"}) card.addProperty(f, param(p, f));
        card.addProperty("latest", 1);
        card.addProperty("status", 1);
        cards.add(card);
        JsonObject reply = ack("添加成功", null);
        reply.addProperty("result", String.valueOf(id));
        return reply;
    }

    /** A withdrawal no larger than the balance is filed (listed as under review) and taken off the balance. */
    private static JsonObject withdraw(Map<String, String> p) {
        double price = num(param(p, "price"));
        if (price <= 0) return BackendStandIn.envelope("FAIL", "请输入提现金额");
        if (price > num(balanceOf(param(p, "fromAccountNo")))) return BackendStandIn.envelope("FAIL", "提现金额不能大于账户余额");
        JsonObject reply = BackendStandIn.write("save", "WithdrawV2", p);
        change(-price, "提现", 1, param(p, "fromAccountNo"));
        reply.addProperty("errorMsg", "提现申请已提交");
        reply.addProperty("message", "提现申请已提交");
        return reply;
    }

    /**
     * A transfer within the sender's balance is taken off it and added to the receiver's; one above it is kept
     * unpaid and refused with its transferRecordId and the amount to recharge.
     */
    private static JsonObject transfer(Map<String, String> p) {
        double price = num(param(p, "price")), have = num(balanceOf(param(p, "fromAccountNo")));
        if (price <= 0) return BackendStandIn.envelope("FAIL", "请输入转账金额");
        JsonObject to = find("Doctor", "accountNo", param(p, "toAccountNo"));
        if (to == null) return BackendStandIn.envelope("FAIL", "收款医生不存在");
        Map<String, String> record = new LinkedHashMap<>(p);
        record.put("status", price > have ? "unpaid" : "paid");
        JsonObject saved = BackendStandIn.write("add", "TransferRecord", record);
        if (price > have) {
            JsonObject reply = BackendStandIn.envelope("FAIL", "账户余额不足");
            reply.addProperty("transferRecordId", str(saved, "transferRecordId"));
            reply.addProperty("recharge", Double.parseDouble(money(price - have)));
            return reply;
        }
        change(-price, "转账给" + str(to, "name"), 1, param(p, "fromAccountNo"));
        change(price, "收到" + str(find("Doctor", "accountNo", param(p, "fromAccountNo")), "name") + "的转账", 0, str(to, "accountNo"));
        return ack("转账成功", null);
    }

    /** A recharge for a refused transfer: an unpaid order for the amount the transfer lacks. */
    private static JsonObject recharge(Map<String, String> p) {
        JsonObject transfer = find("TransferRecord", "transferRecordId", param(p, "transferRecordId"));
        if (transfer == null || !"unpaid".equals(str(transfer, "status"))) return BackendStandIn.envelope("FAIL", "转账记录不存在");
        Map<String, String> order = new LinkedHashMap<>();
        order.put("fromAccountNo", param(p, "fromAccountNo"));
        order.put("transferRecordId", param(p, "transferRecordId"));
        order.put("price", money(num(param(p, "price"))));
        order.put("needPayPrice", money(num(param(p, "price"))));
        order.put("name", "账户充值");
        order.put("orderType", "recharge");
        order.put("status", "unpaid");
        JsonObject saved = BackendStandIn.write("add", "RechargeOrder", order);
        JsonObject reply = ack("", saved);
        reply.addProperty("paymentNo", str(saved, "orderNo"));
        return reply;
    }

    /**
     * A holiday red packet: checking answers ACK while the doctor has not taken it, else its price and
     * content; taking it adds its price to the balance once.
     */
    private static JsonObject giftPackage(Map<String, String> p, boolean take) {
        JsonObject gift = find("GiftPackage", "packageId", param(p, "packageId"));
        if (gift == null) return BackendStandIn.envelope("FAIL", "红包不存在");
        if (!gift.has("receivedBy")) gift.add("receivedBy", new JsonArray());
        JsonArray receivedBy = gift.getAsJsonArray("receivedBy");
        boolean taken = receivedBy.contains(new com.google.gson.JsonPrimitive(param(p, "fromAccountNo")));
        if (!taken && !take) return ack("", null);
        JsonObject reply = taken ? BackendStandIn.envelope("FAIL", "红包已领取") : ack("领取成功", null);
        if (!taken) {
            receivedBy.add(param(p, "fromAccountNo"));
            change(num(str(gift, "price")), str(gift.getAsJsonObject("giftPackage"), "title"), 2, param(p, "fromAccountNo"));
        }
        reply.add("price", gift.get("price"));
        reply.add("giftPackage", gift.get("giftPackage").deepCopy());
        return reply;
    }

    /** A submitted contract keeps its fields and goes under review. */
    private static JsonObject submitSalaryContract(Map<String, String> p) {
        for (String f : new String[]{"name", "identityNum", "identityPic", "identityBackPic"}) {
            if (param(p, f).isEmpty()) return BackendStandIn.envelope("FAIL", "请完善签约信息");
        }
        BackendStandIn.write("submit", "SalaryContract", p);
        JsonObject contract = BackendStandIn.doc(BackendStandIn.entity("SalaryContract"), true);
        contract.addProperty("status", 1);
        contract.addProperty("statusName", "审核中");
        return ack("提交成功", null);
    }

    /** An ID card photo reads as the doctor's own identity: the name and ID number of his record; nothing is recognised without them. */
    private static JsonObject parseIdCard(Map<String, String> p) {
        JsonObject doctor = find("Doctor", "accountNo", param(p, "fromAccountNo"));
        if (param(p, "identityPic").isEmpty() || str(doctor, "identityNum").isEmpty()) return BackendStandIn.envelope("FAIL", "未能识别身份证信息");
        JsonObject reply = ack("", null);
        reply.addProperty("name", str(doctor, "name"));
        reply.addProperty("idNum", str(doctor, "identityNum"));
        return reply;
    }

    /** The first of the doctor's main-screen red packets not yet taken (status 0), or null. */
    private static JsonObject untakenLuckyMoney(String accountNo) {
        for (JsonObject m : where("LuckyMoney", "doctorAccountNo", accountNo)) if ("0".equals(str(m, "status"))) return m;
        return null;
    }

    /** The unread articles' count, with the red packet the doctor has not taken (luckyMoney 0 when there is none). */
    private static JsonObject unreadWithLuckyMoney(Map<String, String> p) {
        JsonObject reply = BackendStandIn.read("UnReadArticleNum", p, false), money = untakenLuckyMoney(param(p, "fromAccountNo"));
        for (String f : new String[]{"luckyMoneyTitle", "luckMoneyDesc", "luckMoneyUrl"}) reply.addProperty(f, str(money, f));
        reply.addProperty("luckyMoney", money == null ? 0 : money.get("luckyMoney").getAsInt());
        return reply;
    }

    /** The red packet the main screen offered is taken: marked so, and its amount added to the balance once. */
    private static JsonObject takeLuckyMoney(Map<String, String> p) {
        JsonObject money = untakenLuckyMoney(param(p, "fromAccountNo"));
        if (money == null) return BackendStandIn.envelope("FAIL", "红包已领取");
        money.addProperty("status", 1);
        change(num(str(money, "luckyMoney")), str(money, "luckyMoneyTitle"), 2, param(p, "fromAccountNo"));
        return ack("领取成功", null);
    }
}
