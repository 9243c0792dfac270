/*
 * Maps a PayChannel to the way it is paid. GetWebPayType gives the name of a web-pay type.
 * CreateInstance picks the plugin: most web channels get a new WebPayPlugin, each Korean carrier
 * gets a new plugin of its own, and GOOGLE_IAP and UNION get the static current instance, which is
 * null if it was never set. TAPJOY, LONGQI_NATIVE, ADWAYS_NATIVE, ALIPAY_NATIVE, payPal and SOHU
 * fall to default and give null. A null channel throws NullPointerException at the switch.
 */
package com.Belvaren.Plugin.PayMent;

import com.Belvaren.Enum.PayChannel;
import com.Belvaren.Plugin.PayMent.GooglePayV3.GooglePayV3Plugin;
import com.Belvaren.Plugin.PayMent.KT.KTPayPlugin;
import com.Belvaren.Plugin.PayMent.LG.LGPayPlugin;
import com.Belvaren.Plugin.PayMent.NHN.NHNPayPlugin;
import com.Belvaren.Plugin.PayMent.SKT.SKTPayPlugin;
import com.Belvaren.Plugin.PayMent.UNION.UnionPayplugin;
import com.Belvaren.Plugin.PayMent.Webpay.WebPayPlugin;

/**
 * 支付组件工厂
 */
public class PaymentPluginFactory {

	/**
	 * 获取网页支付类型名称
	 * @return 类型名称，无对应类型时返回null
	 */
	public static String GetWebPayType(PayChannel payChannel){
		// Only four channels have a name; YEEPAY_WEB, MYCARD_WEB and MO9 get a WebPayPlugin but
		// return null here.
		String type = null;
		switch (payChannel) {
		case PAYPAL_EC:
			type = "Paypal";
			break;
		case ALIPAY_WEB:
			type = "Alipay";
			break;
		case TENPAY_WEB:
			type="Tenpay";
			break;
		case Onecard:
			type="Onecard";
			break;
		default:
			break;
		}
		return type;
	}
	
	
	public static PaymentPluginBase CreateInstance(PayChannel paychannel){
		PaymentPluginBase ppb = null;
		
		switch (paychannel) {
		case PAYPAL_EC:
		case ALIPAY_WEB:
		case YEEPAY_WEB:
		case MYCARD_WEB:
		case TENPAY_WEB:
		case MO9:
		case Onecard:
			ppb = new WebPayPlugin();
			break;
		case KRLG:
			ppb = new LGPayPlugin();
			break;
		case KRSKT:
			ppb = new SKTPayPlugin();
			break;
		case KRKT:
			ppb = new KTPayPlugin();
			break;
		case KRNHN:
			ppb = new NHNPayPlugin();
			break;
		case GOOGLE_IAP:
			// Shared object: repeated calls return the same instance rather than a new one.
			ppb = GooglePayV3Plugin.current;
			break;
		case UNION:
			ppb = UnionPayplugin.current;
			break;
		default:
			break;
		}
		

		return ppb;
	}
	
}
