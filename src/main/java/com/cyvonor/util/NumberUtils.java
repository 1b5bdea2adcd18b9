/*
 * Null-tolerant helpers that round Doubles to a scale, to whole numbers, to tens or to multiples
 * of five, format to two decimals, and parse strings into boxed numbers. The xxxFromString parsers
 * fall back to 0 on bad input, while the parseToXxx ones return null. calKljQty chains
 * numberFormat and doubleToSingleDigitsV2 to turn stock kilograms into a piece count.
 */
package com.cyvonor.util;

import android.text.TextUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class NumberUtils {

    public static Double numberFormat(Double doubleS, int scale) {
        if (doubleS == null) {
            doubleS = 0.00D;
        }
        if (doubleS == 0) {
            return doubleS;
        }
        // A scale of 0 or less becomes 2, so this never rounds to a whole number.
        if (scale <= 0) {
            scale = 2;
        }
        // String.valueOf gives the shortest decimal form, so 2.675 rounds HALF_UP to 2.68. A
        // BigDecimal built from the double itself would hold 2.67499... and give 2.67.
        BigDecimal b = new BigDecimal(String.valueOf(doubleS));
        return b.setScale(scale, RoundingMode.HALF_UP).doubleValue();
    }

    public static String format2(double d) {
        DecimalFormat df = new DecimalFormat("0.00");
        return df.format(d);
    }

    public static String format3(double dd) {
        // Like format2 there are always two decimals, but via the locale's number format with
        // grouping off, so 12345.678 gives "12345.68" with no thousands separator.
        NumberFormat df = NumberFormat.getNumberInstance();
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(2);
        df.setGroupingUsed(false);
        return df.format(dd);
    }

    public static Double doubleRound(Double double_num) {
        if (double_num == null) {
            double_num = 0.00D;
        }
        if (double_num == 0) {
            return double_num;
        }
        // Rounds up, not to nearest: 2.1 gives 3.0 and -2.7 gives -2.0.
        return Math.ceil(double_num);
    }

    public static Double addDouble(Double double1, Double double2) {
        double double_num1 = 0.0D;
        double double_num2 = 0.0D;
        if (double1 != null) {
            double_num1 = double1.doubleValue();
        }
        if (double2 != null) {
            double_num2 = double2.doubleValue();
        }
        double d;
        d = double_num1 + double_num2;
        return d;
    }

    public static Long longFromString(String longS) {
        if (TextUtils.isEmpty(longS)) {
            return 0L;
        }
        Long l;
        try {
            // Parsing as Double accepts decimals and then truncates toward zero: "12.9" gives 12,
            // "-3.7" gives -3, "NaN" gives 0.
            Double double_num = Double.valueOf(longS);
            l = double_num.longValue();
        } catch (NumberFormatException e) {
            l = 0L;
            e.printStackTrace();
        }
        return l;
    }

    public static Double doubleFromString(String doubleS) {
        if (TextUtils.isEmpty(doubleS)) {
            return 0.0D;
        }
        Double d;
        try {
            d = Double.valueOf(doubleS);
        } catch (NumberFormatException e) {
            d = 0.0D;
        }
        return d;
    }

    public static Integer intFromString(String intS) {
        if (TextUtils.isEmpty(intS)) {
            return 0;
        }
        Integer i;
        try {
            // No trim or decimals here: " 12" and "12.5" both fall back to 0.
            i = Integer.valueOf(intS);
        } catch (NumberFormatException e) {
            i = 0;
        }
        return i;
    }

    public static Float floatFromString(String floatS) {
        if (TextUtils.isEmpty(floatS)) {
            return 0.0F;
        }
        Float f;
        try {
            f = Float.valueOf(floatS);
        } catch (NumberFormatException e) {
            f = 0.0F;
        }
        return f;
    }

    public static Long longIfNull2Zero(Long longS) {
        return longS == null ? 0L : longS;
    }

    public static Double doubleIfNull2Zero(Double doubleS) {
        return doubleS == null ? 0.0D : doubleS;
    }

    public static Integer intIfNull2Zero(Integer integerS) {
        return integerS == null ? 0 : integerS;
    }

    public static Float floatIfNull2Zero(Float floatS) {
        return floatS == null ? 0.0F : floatS;
    }


    /**
     * 四舍五入条成份用
     */
    public static Double doubleToTenDigits(Double double_num) {
        // Rounds up to a whole number, then to a ten by its last digit. For example, 34.2 becomes
        // 35 with digit 5, so 30 + 10 = 40; 33.1 becomes 34 and gives 30.
        double_num = NumberUtils.doubleRound(double_num);
        long l = 0;
        l = double_num.longValue() % 10;
        double_num = double_num - l;
        if (l >= 5) {
            double_num = double_num + 10;
        }
        return double_num;
    }

    /**
     * 对double值四舍五入到整数
     */
    public static Double doubleToSingleDigits(Double double_num) {
        if (double_num == null) {
            return null;
        }
        // HALF_UP at scale 0 on the exact binary value gives the nearest integer, ties away from
        // zero: 2.5 gives 3, -2.5 gives -3.
        BigDecimal a = new BigDecimal(double_num);
        BigDecimal b = a.divide(new BigDecimal(1), 0, RoundingMode.HALF_UP);
        return (double) b.intValue();
    }

    public static Double parseDoubleByHalf(Double num) {
        if (num == null) {
            num = 0.0D;
        }
        // For non-negative input this rounds to the nearest multiple of 5. temp is the value in
        // tenths, temp / 100 counts tens, and temp % 100 is bucketed to 0, 50 or 100. For example,
        // 12.3 gives 123 and bucket 0, so 10.0; 12.5 gives 15.0; and 18.0 gives 200 / 10 = 20.0.
        num = numberFormat(num, 2) * 10;
        Long temp = num.longValue();
        Long rounded = temp / 100;
        temp = temp % 100;
        if (temp >= 0 && temp < 25) {
            temp = 0L;
        } else if (temp >= 25 && temp < 75) {
            temp = 50L;
        } else {
            temp = 100L;
        }
        rounded = rounded * 100 + temp;
        rounded = rounded / 10;
        num = rounded * 1.0;
        return num;
    }

    /**
     * Values above 10000 become whole ten-thousands plus "万+", e.g. "25800" gives "2万+"; 10000 or
     * less, null and non-numeric text return unchanged.
     */
    public static String getNum(String price) {
        try {
            long l = Long.parseLong(price);
            if (l > 10000) {
                int i = 10000;
                long temp = l / i;
                price = String.valueOf(temp) + "万+";
            }
        } catch (Exception e) {
        }
        return price;
    }

    /**
     * Trims first and returns null rather than 0 for null, empty or bad text; parseToIntegerV2
     * gives the same results.
     */
    public static Integer parseToInteger(String temp) {
        if (temp == null || temp.length() == 0) {
            return null;
        }
        Integer result = null;
        try {
            result = Integer.valueOf(temp.trim());
        } catch (Exception e) {
            return null;
        }
        return result;
    }

    public static Integer parseToIntegerV2(String temp) {
        if (temp == null || temp.length() == 0) {
            return null;
        }
        Integer result = null;
        try {
            result = Integer.parseInt(temp.trim());
        } catch (Exception e) {
            return null;
        }
        return result;
    }

    public static Double parseToDouble(String temp) {
        if (temp == null || temp.length() == 0) {
            return null;
        }
        Double result = null;
        try {
            result = Double.valueOf(temp.trim());
        } catch (Exception e) {
            return null;
        }
        return result;
    }

    /**
     * 远离零方向取整
     */
    public static Double doubleToSingleDigitsV2(Double double_num) {
        if (double_num == null) {
            return null;
        }
        // RoundingMode.UP rounds away from zero: 2.1 gives 3, -2.1 gives -3, 2.0 stays 2.
        BigDecimal b = new BigDecimal(double_num);
        b = b.divide(new BigDecimal(1), 0, RoundingMode.UP);
        return (double) b.intValue();
    }

    /**
     * 斤数根据单位重量和庫存公斤来計算库存斤
     * 件数
     *
     * @param cntStroageKg 库存公斤数
     * @param weightPerKg  单位公斤/件
     */
    public static Integer calKljQty(Integer cntStroageKg, Double weightPerKg) {
        // Null stock stays null; a missing or below-1 weight per piece returns the kilograms
        // unchanged as the count.
        if (cntStroageKg == null) {
            return cntStroageKg;
        }
        if (weightPerKg == null || weightPerKg < 1) {
            return cntStroageKg;
        }
        double cntStroageKgD = (double) cntStroageKg;
        double weightPerKgD = (double) weightPerKg;
        // Rounding to two decimals before rounding up keeps float noise like 10.000000000000002 at
        // 10 instead of 11. For example, 25 kg at 2.4 per piece gives 10.4167, then 10.42, then
        // 11.
        cntStroageKgD = cntStroageKgD * (1 / weightPerKgD);
        cntStroageKgD = numberFormat(cntStroageKgD, 2);
        cntStroageKgD = doubleToSingleDigitsV2(cntStroageKgD);
        return (int) cntStroageKgD;
    }

    public static void main(String[] args) {
        doubleToSingleDigits(0.01);
        System.out.println(Math.rint(0.52));
    }
}
