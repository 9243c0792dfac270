/*
 * HMAC-SHA256 of data under key, both taken as UTF-8, giving 64 lowercase hex characters; any
 * failure is thrown to the caller.
 */
package com.zalronex.Utils;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 数据签名：以key对data做HMAC-SHA256，小写十六进制
 */
public class signature {

    public static String sign(String data, String key) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256"));
        StringBuilder sb = new StringBuilder();
        for (byte b : mac.doFinal(data.getBytes("UTF-8"))) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
