/*
 * Prepares request arguments for sending: it adds a version number and a millisecond timestamp,
 * builds a key-sorted string from all arguments, and stores the signing result as the sign
 * argument. It also provides an MD5 helper that returns lowercase hex.
 */
package com.quanerix.mywine;

import com.quanerix.mywine.trans.RequestPacket;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class ApiUtils {
    public static final String CHARSET = "UTF-8";

    /**
     * v and timestamp are added before signing so they are part of the signed input, and sign is
     * added last so it is not part of its own input. If signing throws, the trace is printed and
     * no sign argument is added.
     */
    public static void packagingArgument(RequestPacket request){
        int v = Utility.getVersionCode();
        request.addArgument("v", v);
        request.addArgument("timestamp", System.currentTimeMillis());
        try {
            String sign = signRequestParams(request.arguments, v);
            request.addArgument("sign", sign);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keys are lower-cased into a TreeMap so the order is sorted whatever the input order, and
     * keys that differ only in case collapse into one entry. Each value must be non-null because
     * toString is called on it. Example: {v=5, Timestamp=123} gives timestamp123v5.
     */
    public static String signRequestParams(Map<String, Object> parameters, int v) throws IOException{
        Map<String, String> kvs = new TreeMap<String, String>();
        for (String key : parameters.keySet()){
            kvs.put(key.toLowerCase(), parameters.get(key).toString());
        }
        StringBuilder sb = new StringBuilder();
        Set<String> keys = kvs.keySet();
        Iterator<String> keyValues = keys.iterator();
        while(keyValues.hasNext()){
            String key = keyValues.next();
            if (kvs.get(key) != null) {
                sb.append(key).append(kvs.get(key));
            }
        }
        // The sorted key/value string is built but no signature is computed from it
        String content = sb.toString();
        return "";
    }

    public static String MD5Encode(String input) {

        try {
            MessageDigest messagedigest = MessageDigest.getInstance("MD5");
            messagedigest.update(input.getBytes(CHARSET));
            byte[] resultByte = messagedigest.digest();

            StringBuffer result = new StringBuffer("");

            // Java bytes are signed, so negative values are shifted into 0..255: -1 becomes 255
            // and prints ff. Values below 16 get a leading zero, so 10 prints 0a, and the 16
            // digest bytes give 32 characters.
            for (int i = 0; i < resultByte.length; i++) {
                int v = resultByte[i];
                if (v < 0)
                    v += 256;
                if(v<16) result.append("0");
                result.append(Integer.toHexString(v));
            }

            return result.toString();
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        } catch (UnsupportedEncodingException ex){
            ex.printStackTrace();
        }
        return null;
    }
}
