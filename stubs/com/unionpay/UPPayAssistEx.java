package com.unionpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Billing stand-in for UnionPay's payment assistant. startPay hands the order (tn) to the
 * UnionPay payment app when it is installed, which answers the activity with requestCode 10
 * and pay_result; without the app it answers -1, and installUPPayPlugin opens its store page.
 */
public class UPPayAssistEx {

    public static final String PAY_APP = "com.unionpay.uppay";

    public static int startPay(Context context, String spId, String sysProvider, String tn, String mode) {
        try {
            context.getPackageManager().getPackageInfo(PAY_APP, 0);
        } catch (Exception e) {
            return -1;
        }
        Intent pay = new Intent(Intent.ACTION_VIEW).setPackage(PAY_APP).putExtra("tn", tn).putExtra("mode", mode);
        ((Activity) context).startActivityForResult(pay, 10);
        return 0;
    }

    public static void installUPPayPlugin(Context context) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PAY_APP)));
    }
}
