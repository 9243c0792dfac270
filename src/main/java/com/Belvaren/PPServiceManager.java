/*
 * Lazily created single manager that holds the PPConfigs and the user, payment and GS services
 * built from it. Init must be called first, because every getter and every InitX method checks the
 * configs and throws a RuntimeException if they are missing. Each service stays null until its own
 * InitX runs, so a getter called earlier returns null. Destroy releases the Google plugin and
 * clears all references, including the singleton.
 */
package com.Belvaren;

import com.Belvaren.Plugin.PayMent.GooglePayV3.GooglePayV3Plugin;
import com.Belvaren.Service.GSService;
import com.Belvaren.Service.Listener.GSServiceListener;
import com.Belvaren.Service.PaymentService;
import com.Belvaren.Service.UserService;

/**
 * 业务调度管理类
 * <br/>
 * 此类用于统一初始化整个SDK的核心业务功能，提供统一的切换/初始化以及销毁。
 * 
 * 使用步骤如下：
 * 1. 配置游戏参数，插件类型；通过Init方法让SDK加载和配置好需要的业务
 * 2. 调用SDK的各类业务
 * 3. 重写游戏原有的onDestroy方法，在游戏销毁的时候执行Destroy方法（用于销毁SDK业务对象，清除业务环境）
 */
public class PPServiceManager {
	
	private static PPServiceManager pPServiceManager;

	private GSService gsService;
	private PaymentService paymentService;
	private UserService userService;
	private PPConfigs configs;
	
	private PPServiceManager() {
	
	}
	
	public static PPServiceManager GetInstance(){
		
		if(pPServiceManager == null){
			pPServiceManager = new PPServiceManager();
		}
		
		return pPServiceManager;
	}
	
	public void Destroy(){
		
		try {
			if(GooglePayV3Plugin.current != null){
				GooglePayV3Plugin.current.Destroy();
			}
			configs.context = null;
			gsService = null;
			paymentService = null;
			userService = null;
			configs = null;
			
			// After this, GetInstance builds a fresh manager that needs Init again.
			pPServiceManager = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	public final PPConfigs GetPPConfigs(){
		checkPPConfigs();
		return this.configs;
	}
	
	public final UserService GetUserService(){
		// Returns null if InitUserService has not run yet.
		checkPPConfigs();
		return this.userService;
	}
	
	public final PaymentService GetPaymentService(){
		checkPPConfigs();
		return this.paymentService;
	}
	
	public final GSService GetGSService(){
		checkPPConfigs();
		return this.gsService;
	}
	
	/**
	 * Stores the configs without checking them; Init(null) makes every later call throw.
	 */
	public final void Init(PPConfigs m_configs){

		this.configs = m_configs;
		
	}
	
	public final void InitUserService(){
		
		checkPPConfigs();

		this.userService = new UserService(this.configs);
	}
	
	public final void InitPaymentService(){
		
		checkPPConfigs();
		
		// The Google plugin receives the Activity before PaymentService is constructed from the
		// same configs.
		GooglePayV3Plugin.Init(this.configs.context);
		this.paymentService = new PaymentService(this.configs);
	}
	
	public final void InitGSService(GSServiceListener gSServiceListener){
		
		checkPPConfigs();
		this.gsService = new GSService(this.configs,gSServiceListener);
	}
	
	
	private void checkPPConfigs(){
		if(this.configs == null){
			throw new RuntimeException("PPConfigs is not initialized, please call InitPPConfigs first");
		}
	}

}
