/*
 * Unity host activity that sets up service configuration and two payment plugins when created,
 * then forwards lifecycle events to them. onCreate initialises PPConfigs, hands it to the
 * PPServiceManager singleton, publishes this activity through static fields, starts the payment
 * service, and then initialises GooglePayV3Plugin and UnionPayplugin. onDestroy and
 * onActivityResult pass through to each plugin's current instance only when that instance is
 * non-null, so either plugin may be absent without failing.
 */
package com.Belvaren.Unity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.Belvaren.Enum.Language;
import com.Belvaren.Model.ServerResultMsg;
import com.Belvaren.PPConfigs;
import com.Belvaren.PPServiceManager;
import com.Belvaren.Plugin.PayMent.GooglePayV3.GooglePayV3Plugin;
import com.Belvaren.Plugin.PayMent.UNION.UnionPayplugin;
import com.Belvaren.Service.InterFace.ServerActionCallBack;
import com.unity3d.player.UnityPlayerNativeActivity;

public class MainActivity extends UnityPlayerNativeActivity
{
    public static Activity currect;
    public static Activity current;
    public static String mtaEnable = "false";
    /**
     * Callback reads tag only when it is called, so tag being declared below is fine: by then
     * static initialisation has finished.
     */
    public static ServerActionCallBack defaultCallBack = new ServerActionCallBack()
    {

        @Override
        public void Callback(ServerResultMsg output)
        {
            Log.v(tag, "unity call back done");
        }

    };
    public static String tag = "com.ifree.MainActivity";

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The manager must receive the config before InitPaymentService is called further down.
        PPConfigs pc = new PPConfigs();
        pc.init("", Language.CHS, this);
        PPServiceManager.GetInstance().Init(pc);

        // Both static references are set to this activity before the payment service and plugins
        // are initialised.
        currect = this;
        current = this;
        PPServiceManager.GetInstance().InitPaymentService();
        UnityInterFace.current = new UnityInterFace();
        UnityInterFace.context = this;
        GooglePayV3Plugin.Init(this);

        UnionPayplugin.Init(this);
    }

    public void onDestroy()
    {
        Log.v(tag, "onDestroy");
        // The base class is torn down first, and then each plugin that exists is destroyed.
        super.onDestroy();
        if (GooglePayV3Plugin.current != null)
        {
            GooglePayV3Plugin.current.Destroy();
        }
        if (UnionPayplugin.current != null)
        {
            UnionPayplugin.current.Destroy();
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.v(tag, "onActivityResult , equestCode:" + requestCode + "  resultCode:" + resultCode);
        // Every result goes to both plugins whatever its requestCode; any filtering by requestCode
        // is left to the plugins.
        super.onActivityResult(requestCode, resultCode, data);
        if (GooglePayV3Plugin.current != null)
        {
            GooglePayV3Plugin.current.HandleActivityResult(requestCode, resultCode, data);
        }
        if (UnionPayplugin.current != null)
        {
            UnionPayplugin.current.HandleActivityResult(requestCode, resultCode, data);
        }
    }

    public void onConfigurationChanged(Configuration newConfig)
    {
        // Only logs the event; the base class still handles the change.
        Log.v(tag, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    public void onWindowFocusChanged(boolean hasFocus)
    {
        // Only logs the focus change and then defers to the base class.
        Log.v(tag, "onWindowFocusChanged");
        super.onWindowFocusChanged(hasFocus);

    }
}
