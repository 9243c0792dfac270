/*
 * Holds the SDK-wide settings: the static server endpoints, the game's name, client type, release
 * channel and locale, plus the game Activity kept on an instance. A static block sets defaults
 * when the class loads. Every init overload ends in the five-argument one, which writes the static
 * fields and this instance's context. setDebug switches all five endpoints and the Union and SKT
 * plugin modes together to one of three sets, and code that reads the static fields afterwards
 * sees the new set.
 */
package com.Belvaren;

import android.app.Activity;

import com.Belvaren.Enum.ClientType;
import com.Belvaren.Enum.Language;
import com.Belvaren.Enum.ReleaseChannel;
import com.Belvaren.Plugin.PayMent.SKT.SKTPayPlugin;
import com.Belvaren.Plugin.PayMent.UNION.UnionPayplugin;

/**
 * (SDK配置类)
 * 用于SDK全局的变量配置等功能
 */
public class PPConfigs {
	
	/**当前游戏的Activity自己*/
	public Activity context;

	/**服务器地址 */
	public static String PP_SERVER_URL = "https://pp.vendor.example/pp/httpService.do";
	
	/**网页版统一充值地址 */
	public static String PP_PaymentWebUrl = "https://im.vendor.example/pp/v2Pay.do";
	
	/**
	 * Login page endpoint; setDebug rewrites it together with the others.
	 */
	public static String PP_LoginWebUrl="https://pp.vendor.example/pp/start.do";

	public static String PP_PaymentUrl="https://pp.vendor.example/pp/pay.do";
	
	/**
	 * Matches PP_PaymentUrl in both non-debug sets; only the debug set points it at the
	 * httpService endpoint instead.
	 */
	public static String StandalonePayUrl="https://pp.vendor.example/pp/pay.do";
	
	
	/**
	 * Shared instance for callers. Most fields are static, so init on any instance changes what
	 * every instance sees, but context belongs to the instance that init was called on.
	 */
	public static PPConfigs pc = new PPConfigs();
	
	
	/**游戏名称*/
	public static String gameName;
	
	/**客户端类型*/
	public static ClientType clientType;
	
	/**发布渠道*/
	public static ReleaseChannel releaseChannel;
	
	/**语言种类*/
	public static Language locale;
	

	static{
		// These defaults only hold until init runs; the shorter init overloads replace plain
		// android with androidNewWindow.
		clientType = ClientType.android;
		releaseChannel = ReleaseChannel.googlePlay;
		locale = Language.CHS;
	}
	

	/**
	 * 设置当前是否为调试模式
	 * @param isDebug 是否为调试模式
	 * @param isBeiJing 非调试模式下是否使用北京服务器
	 */
	@SuppressWarnings("static-access")
	public void setDebug(boolean isDebug,boolean isBeiJing){
		// Debug wins: when isDebug is true, isBeiJing is ignored.
		if(isDebug){
			PP_SERVER_URL = "http://203.0.113.10:8080/pp/httpService.do";
			PP_PaymentWebUrl = "http://203.0.113.10:8080/pp/v2Pay.do";
			PP_LoginWebUrl="http://203.0.113.10:8080/pp/start.do";
			PP_PaymentUrl="http://203.0.113.10:8080/pp/pay.do";
			
			StandalonePayUrl="http://203.0.113.10:8080/pp/httpService.do";
			
			//上线修改此处设置  TODO
			UnionPayplugin.mode = "01";
			SKTPayPlugin.mode = "development";
		}else if(isBeiJing){
			PP_SERVER_URL = "https://bj.partner.example/pp/httpService.do";
			PP_PaymentWebUrl = "https://bj.pay.partner.example/pp/v2Pay.do";
			PP_LoginWebUrl="https://bj.partner.example/pp/start.do";
			PP_PaymentUrl="https://bj.partner.example/pp/pay.do";
			StandalonePayUrl="https://bj.partner.example/pp/pay.do";
			
			UnionPayplugin.mode = "00";
			SKTPayPlugin.mode = "release";
		}else{
			// Repeats the field initializer values, so setDebug(false, false) undoes an earlier
			// debug or Beijing call.
			PP_SERVER_URL = "https://pp.vendor.example/pp/httpService.do";
			PP_PaymentWebUrl = "https://im.vendor.example/pp/v2Pay.do";
			PP_LoginWebUrl="https://pp.vendor.example/pp/start.do";
			PP_PaymentUrl="https://pp.vendor.example/pp/pay.do";
			StandalonePayUrl="https://pp.vendor.example/pp/pay.do";
			
			UnionPayplugin.mode = "00";
			SKTPayPlugin.mode = "release";
		}
	
	}
	
	/**
	 * 使用默认客户端为android双窗口模式，发布渠道为googlePlay，准备初始化PPConfigs。
	 * 调用规则：必须先调用初始化方法，后直接调用GetPPConfigs()方法才会生效。
	 * @param gameName 游戏名称
	 * @param locale 当前语言
	 * @param self 游戏的Activity自己
	 */
	public final void init(String gameName,Language locale, Activity self){
		// Fills in androidNewWindow and googlePlay, so calling this overload ignores the static
		// block's client type.
		init(gameName,ClientType.androidNewWindow,ReleaseChannel.googlePlay,locale,self);
	}
	
	/**
	 * 使用默认客户端为android双窗口模式，发布渠道为googlePlay，语言固定为简体中文，准备初始化PPConfigs。
	 * 调用规则：必须先调用初始化方法，后直接调用GetPPConfigs()方法才会生效。
	 * @param gameName 游戏名称
	 * @param locale 未使用
	 * @param self 游戏的Activity自己
	 */
	public final void init(String gameName,String locale, Activity self){
		// The locale string is never read; the locale is always CHS.
		init(gameName,Language.CHS,self);
	}
	
	/**
	 * 准备初始化游戏配置
	 * 调用规则：必须先调用初始化方法，后直接调用GetPPConfigs()方法才会生效。
	 * @param gameName 游戏名称
	 * @param ct 客户端类型
	 * @param rc 发布渠道
	 * @param locale 当前语言
	 * @param self 游戏的Activity自己
	 */
	@SuppressWarnings("static-access")
	public final void init(String gameName,ClientType ct,ReleaseChannel rc,Language locale,Activity self){
		// These four are static fields assigned through this, so the last init call on any
		// instance wins; nulls are stored as given.
		this.gameName = gameName;
		this.clientType = ct;
		this.releaseChannel = rc;
		this.locale = locale;
		this.context = self;
	}
}
