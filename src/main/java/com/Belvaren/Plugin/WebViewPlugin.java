/*
 * Shows web pages inside the game, in a full-screen dialog with a WebView and a close button. The
 * constructor takes the Activity from PPServiceManager's configs and then builds the dialog, so
 * the manager must already be initialized. Pages open through loadUrl or follow, and the dialog is
 * shown with show and removed with close or the button.
 */
package com.Belvaren.Plugin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;

import com.Belvaren.PPServiceManager;
import com.Vallabex.R;

/**
 * 应用内置WebViewPlugin
 */
public class WebViewPlugin{

	public Activity mActivity;
	
	public Dialog root;
    /**
     * WebView对象
     */
	public WebView webView;
	
	/**
	 * 关闭按钮
	 */
	public ImageView closeBtn;
	
	
	public WebViewPlugin(){
	
		// Throws RuntimeException if PPServiceManager.Init has not been called.
		this.mActivity = PPServiceManager.GetInstance().GetPPConfigs().context;
	
		init();
	}
	
	/**
	 * 显示窗体
	 */
	public void show() {
		root.show();
	}
	
	/**
	 * 初始化相关对象
	 */
	public void init(){
		
		root = new Dialog(mActivity,R.style.FullScreenDialog);
		
		root.setContentView(R.layout.webview_layout);	
		
		webView=root.findViewById(R.id.webView1);
		
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setFocusable(true);
		// With no cache, every load fetches the page again.
		webView.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE);
		webView.setWebChromeClient(new CustomChromeClient());
		
		
		closeBtn=root.findViewById(R.id.imageButton1);
		closeBtn.setClickable(true);
		closeBtn.setOnClickListener(new View.OnClickListener( ) {
			
			@Override
			public void onClick(View v) {
				// cancel notifies any cancel listener before dismissing; close() dismisses without
				// that notification.
				root.cancel();	
			}
		});
		
		
	}
	
	/**
	 * 关闭
	 */
	public void close(){
		root.dismiss();
		
	}
	
	/**
	 * 加载页面
	 * @param url URL地址
	 */
	public void loadUrl(String url){

		
		webView.loadUrl(url);
	}
	
	/**
	 * 跟随页面里的链接：home所在站点的页面在本窗体打开，其他站点的交给浏览器，不让它们碰到"droid"接口
	 * @param url 链接地址
	 * @param home 本窗体所属站点的地址
	 */
	public void follow(String url, String home){
		// Compares hosts only: two links on the same host with different paths stay in this view.
		// A home without a host makes getHost return null and throws NullPointerException; a url
		// without a host never matches, so it is sent to an external viewer.
		if (Uri.parse(home).getHost().equals(Uri.parse(url).getHost()))
			webView.loadUrl(url);
		else
			mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
	
	/**
	 * 重设布局
	 * @param width 宽
	 * @param height 高
	 * @param top y坐标
	 * @param left x坐标
	 */
	public void ResetLayout(int width,int height,int top,int left){
		Window dialogWindow = root.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		
		// With RIGHT gravity, lp.x is an offset from the right edge, so the left argument counts
		// from the right.
		dialogWindow.setGravity(Gravity.RIGHT | Gravity.TOP);
		 
		lp.x = left; // 新位置X坐标
		lp.y = top; // 新位置Y坐标				
		lp.width = width; // 宽度
		lp.height = height; // 高度
	}
	
	
	
}
