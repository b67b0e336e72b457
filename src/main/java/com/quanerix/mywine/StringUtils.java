/*
 * Static helpers for joining arrays, null-or-empty checks, {n} placeholder formatting, HTML tag
 * stripping and MD5 hex digests. They also cover lenient number and date parsing and readable file
 * sizes, durations and relative times. The methods are independent, except that formatSmartTime
 * falls back to formatDateTime and parseDate uses the shared dateFormat field.
 */
package com.quanerix.mywine;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {
    public static final String CHARSET = "UTF-8";
    /**
     * A shared pattern used only by parseDate.
     */
    private static java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static String join(String separator, String[] array) {
        // handle null, zero and one elements before building a buffer
        if (array == null) {
            return null;
        }
        if (array.length == 0) {
            return "";
        }
        // The first element seeds the buffer so separators go only between elements; "," with
        // {"a","b","c"} gives "a,b,c".
        StringBuilder buf = new StringBuilder(array[0]);
        for (int i = 1, end= array.length; i < end; i++) {
            buf.append(separator).append(array[i]);
        }
        return buf.toString();
    }
    public static String join(String separator, Integer[] array) {
        // handle null, zero and one elements before building a buffer
        if (array == null) {
            return null;
        }
        if (array.length == 0) {
            return "";
        }
        StringBuilder buf = new StringBuilder(array[0].toString());
        for (int i = 1, end = array.length; i < end; i++) {
            // Later null elements are appended as "null" by StringBuilder.
            buf.append(separator).append(array[i]);
        }
        return buf.toString();
    }

    public static boolean isNullOrEmpty(String s) {
        return (s == null || s.length() <= 0);
    }

    /**
     * 将字节数转为友好的文件大小显示
     */
    public static String formatFileSize(int fileSize) {
        String fileSizeString = "";
        // Integer division chooses the unit; below 1024 bytes the raw count is shown, so 500 gives
        // "500Byte(s)".
        int wholeKb = fileSize/1024; //转为kb
        //1024字节 等于1kb
        if(wholeKb<1) {
            fileSizeString=fileSize+"Byte(s)";
        }
        else{
            double kb= fileSize/1024.0;
            if(kb/1024.0<1) {//判断是kb还是mb
                // Sizes are rounded half-up to two places, so 1536 bytes is 1.5 KB and prints
                // "1.50KB".
                fileSizeString=new BigDecimal(Double.toString(kb)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()+"KB";
            }else{
                double mb=kb/1024.0;
                if(mb/1024.0<1) {//判断mb与gb
                    // The same rule applies in megabytes; 1572864 bytes gives "1.50MB".
                    fileSizeString=new BigDecimal(Double.toString(mb)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()+"MB";
                }else{
                    double gb=mb/1024.0;
                    if(gb/1024.0<1) {//判断gb与tb
                        fileSizeString=new BigDecimal(Double.toString(gb)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()+"GB";
                    }else{
                        double tb=gb/1024.0;
                        fileSizeString=new BigDecimal(tb).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()+"TB";
                    }
                }

            }

        }
        return fileSizeString;
    }

    /**
     * 格式化时间
     */
    public static String formatDateTime(Date datetime, String format) {
        if (datetime == null) return null;
        //yyyyMMdd HHmm
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
        return simpleDateFormat.format(datetime);
    }

    /**
     * 时长
     */
    public static String formatDuration(int seconds) {
        StringBuilder result = new StringBuilder();
        //>1天
        int days = seconds / 86400; //60*60*24
        if (days > 0) {
            result.append(days).append("天");
            seconds = seconds % 86400;
        }
        //>1小时
        int hours = seconds / 3600; //60 * 60
        if (hours > 0) {
            result.append(hours).append("小时");
            seconds = seconds % 3600;
        }
        //>1天,不格式化分
        if (days <= 0) {
            int minutes = seconds / 60;
            if (minutes > 0) {
                result.append(minutes).append("分");
            }
        }
        return result.toString();
    }
    /**
     * 格式化字符串, 只支持{No}的格式化,  {0},{1},{2}...
     */
    public static String format(String format, Object... args) {
        if (format == null || "".equals(format)) {
            return "";
        }
        // With no arguments, placeholders are left untouched.
        if (args.length == 0) {
            return format;
        }
        //匹配{0},{1},{2}的字符串
        String reg = "\\{(\\d+)\\}";
        //用reg的正则表达式创建一个样式对象.
        Pattern pattern=Pattern.compile(reg);
        //用pattern的matcher()方法生成一个 regex Matcher对象.
        Matcher matcher  = pattern.matcher(format);
        // The matcher scans the original string while the replacements accumulate in format.
        while (matcher.find()){
            int index = Integer.parseInt(matcher.group(1));
            // A placeholder with no matching argument, such as {2} with two args, stays in the
            // output as written.
            if (index < args.length) {
                String v = "null";
                //处理null
                if (args[index] != null) {
                    v = args[index].toString();
                }
                // String.replace swaps every copy of this placeholder; format("{0}-{1}-{0}", "a",
                // null) gives "a-null-a".
                format = format.replace(matcher.group(),v);
            }
        }
        return format;
    }
    //去除html标签, 替换&nbsp;并去除首尾空格
    public static String innerText(String html) {
        // A non-greedy match removes each tag from '<' to the next '>', so "<p>a&nbsp;b</p> "
        // becomes "a b". html must not be null.
        return html.replaceAll("<.*?>", "").replace("&nbsp;", " ").trim();
    }
    /**
     * MD5摘要, 16个字节, 以32个16进制字符表示
     */
    public static String MD5Encode(String word) {
        MessageDigest digest;
        try {
            //1.指定MD5 算法
            digest = MessageDigest.getInstance("MD5");
            //2.任意类型数据
            digest.update(word.getBytes(CHARSET));
            //3.获取摘要
            byte[] result = digest.digest();

            //每个字节输出为2个16进制字符
            StringBuffer sb = new StringBuffer("");
            for (int i = 0; i < result.length; i++) {
                // Java bytes are signed, so -1 becomes 255 before it is formatted.
                int num = result[i];
                if (num < 0) { //负数字节转为0-255
                    num += 256;
                }
                // A single hex digit gets a leading zero, so 10 becomes "0a", which keeps the
                // output at 32 characters for 16 bytes.
                if (num < 16) {//不足两位, 补个零
                    sb.append("0");
                }
                sb.append(Integer.toHexString(num));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Reached only when MD5 or UTF-8 is unavailable.
        return null;
    }
    /**
     * A null input gives null, while an unparseable string is printed and gives 0; "abc" returns
     * 0L.
     */
    public static Long parseLong(String str) {
        try {
            if(str==null) return null;
            return Long.parseLong(str);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return 0L;
    }
    /**
     * Follows the same null and fallback rules as parseLong, returning 0.
     */
    public static Integer parseInt(String str) {
        try {
            if(str==null) return null;
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return 0;
    }
    public static Double parseDouble(String str) {
        try {
            if(str==null) return null;
            return Double.parseDouble(str);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return 0.0;
    }
    /**
     * Expects the yyyy-MM-dd HH:mm:ss pattern; an unparseable string gives null.
     */
    public static Date parseDate(String str) {
        Date date = null;
        try {
            if(str==null) return null;
            date = dateFormat.parse(str);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }
    public static int getBytes(String str) {
        if(str==null) return 0;
        try {
            // Counts GBK bytes, where a Chinese character takes two and an ASCII character one, so
            // "酒a" counts 3.
            return str.getBytes("GBK").length;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * 获得2小时前这样的说法 用于评论列表的时间显示
     */
    public static String formatSmartTime(Date createdTime,String defaultFormat) {
        if(createdTime==null) return null;
        // Counts whole minutes elapsed since createdTime; a future time gives a negative count and
        // so "刚刚".
        long minute = (System.currentTimeMillis()-createdTime.getTime())/(1000*60);//分钟数
        if(minute<=59) {
            if(minute<=9) return "刚刚";//就10分钟内
            return minute+"分钟前";
        }
        // Recomputed as whole hours, so 150 minutes gives "2小时前"; from 24 hours on, the date is
        // formatted with defaultFormat.
        minute = (System.currentTimeMillis()-createdTime.getTime())/(1000*60*60);//小时数
        if(minute<=23) return minute+"小时前";
        return formatDateTime(createdTime, defaultFormat);
    }

}
