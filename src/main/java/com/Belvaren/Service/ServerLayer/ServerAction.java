/*
 * Sends a named service call to a server as a JSON envelope through HttpUtils and turns the text
 * reply into a ServerResultMsg for a caller-supplied callback. DoAction builds the envelope with
 * SerializeCallMessage, posts it, and in the response callback parses the reply with
 * DeserializeResultMsg; the parsed result is also kept in the shared serverResultMsg field,
 * overwritten on each reply.
 */
package com.Belvaren.Service.ServerLayer;

import android.util.Log;

import com.Belvaren.Model.ServerResultMsg;
import com.zalronex.service.CallBack_String;
import com.Belvaren.Service.InterFace.ServerActionCallBack;
import com.Belvaren.Utils.HttpUtils;

import org.json.JSONObject;

public class ServerAction
{
    protected ServerResultMsg serverResultMsg;

    protected String SerializeCallMessage(JSONObject paras, String ActionName)
    {
        // A null parameter object fails fast here, before any request is built or sent.
        if (paras == null)
            throw new RuntimeException("please init the Action first");
        String Result = "";
        try
        {
            // For action "login" and paras {"a":1} this yields {"serviceName":"login","callPara":
            // {"a":1} }.
            Result = "{\"serviceName\":\"" + ActionName + "\",\"callPara\": " + paras.toString() + " }";
        }
        catch (Exception e)
        {
        }
        return Result;
    }

    public ServerResultMsg DeserializeResultMsg(String resultMessageString)
    {
        // This preset result (code -1, "unknown error") is what gets returned when parsing throws,
        // because the empty catch leaves it in place.
        serverResultMsg = new ServerResultMsg();
        serverResultMsg.returnCode = -1;
        serverResultMsg.returnMsg = "unknown error";
        try
        {
            serverResultMsg = ServerResultMsg.DeserializeFromJsonStr(resultMessageString);
        }
        catch (Exception ee)
        {
        }
        return serverResultMsg;
    }

    public final void DoAction(String url, final String serviceName, JSONObject paras, final ServerActionCallBack actionCallBack)
    {
        HttpUtils httpUtils = new HttpUtils();
        final String callMessage = SerializeCallMessage(paras, serviceName);
        httpUtils.HttpPostAsync(url, callMessage, new CallBack_String()
        {
            @Override
            public void callback(String output)
            {
                Log.v("com.ifree.DoAction", "" + output);
                // The field is updated before the caller's callback runs, so the callback sees the
                // same object.
                serverResultMsg = DeserializeResultMsg(output);
                actionCallBack.Callback(serverResultMsg);
            }
        });
    }
}
