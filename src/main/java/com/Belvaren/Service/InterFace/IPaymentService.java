/*
 * Payment operations, each answering through a ServerActionCallBack. Pay comes in two forms: one
 * takes a PayChannelProductInfo, the other takes the channel, product, appId and price separately.
 * YeePay adds a quantity and the card amount, number and password.
 */
package com.Belvaren.Service.InterFace;

import com.Belvaren.Enum.PayChannel;
import com.Belvaren.Model.PayChannelProductInfo;

/**
 * 支付业务
 */
public interface IPaymentService {

	void YeePay(PayChannel payChannel, String userName, String gameRoleId, String productId, String quantity,
			String pa7CardAmt, String pa8CardNo, String pa9CardPwd, ServerActionCallBack callBack);

	void Pay(PayChannelProductInfo productInfo, String udid, String userName, String gameRoleId,
			ServerActionCallBack callBack);

	void Pay(PayChannel payChannel, String udid, String userName, String gameRoleId, String productId,
			String appId, String price, ServerActionCallBack callBack);

	void GetPayChannels(ServerActionCallBack callBack);

	void GetPayChannelProducts(String pcId, ServerActionCallBack callBack);
}
