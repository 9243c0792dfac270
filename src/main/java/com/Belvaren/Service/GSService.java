/*
 * Loads the login game server list. GetLoginGameServers sends gameName, locale and a UDID as the
 * action "getLoginGameServers" to PP_SERVER_URL through ServerAction. The callback parses
 * returnObjs into gameServerGroup and builds its gameServers list from the GAME_SERVER text. Every
 * reply ends in the listener's OnGetLoginGameServersComplete with the caller's state object.
 */
package com.Belvaren.Service;

import com.Belvaren.Model.GameServer;
import com.Belvaren.Model.GameServerGroup;
import com.Belvaren.Model.ServerResultMsg;
import com.Belvaren.PPConfigs;
import com.Belvaren.Service.InterFace.IGSService;
import com.Belvaren.Service.InterFace.ServerActionCallBack;
import com.Belvaren.Service.Listener.GSServiceListener;
import com.Belvaren.Service.ServerLayer.ServerAction;
import com.Belvaren.Utils.SysUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GSService implements IGSService {
    private PPConfigs configs;
    private GSServiceListener gsServiceListener;

    /**
     * Null until a reply parses; it is assigned before the server entries are read, so a failing
     * entry leaves it holding the entries parsed so far.
     */
    public GameServerGroup gameServerGroup;

    public GSService(PPConfigs configs, GSServiceListener gsServiceListener) {
        this.configs = configs;
        this.gsServiceListener = gsServiceListener;
    }

    /**
     * state is never read here and is handed back to the listener unchanged.
     */
    public final void GetLoginGameServers(final Object state) {
        final String actionName = "getLoginGameServers";

        try {
            final JSONObject paras = new JSONObject();
            paras.put("gameName", PPConfigs.gameName);
            paras.put("locale", PPConfigs.locale.toString());
            paras.put("udid", new SysUtils().getOpenUDID());


            final ServerAction action = new ServerAction();
            action.DoAction(PPConfigs.PP_SERVER_URL, actionName, paras, new ServerActionCallBack() {
                @Override
                public void Callback(ServerResultMsg msg) {
                    try {
                        JSONObject returnObjsJson=new JSONObject(msg.returnObjs);
                        gameServerGroup = GameServerGroup.DeserializeFromJsonStr(returnObjsJson);

                        // GAME_SERVER holds the server array as text, and each element is parsed
                        // again from its string form into a GameServer.
                        JSONArray servers = new JSONArray(gameServerGroup.GAME_SERVER);
                        gameServerGroup.gameServers = new ArrayList<GameServer>();
                        for(int i=0;i<servers.length();i++)
                        {
                            GameServer server=GameServer.DeserializeFromJsonStr(new JSONObject(servers.get(i).toString()));
                            gameServerGroup.gameServers.add(server);
                        }

                        gsServiceListener.OnGetLoginGameServersComplete(msg,state);
                    } catch (Exception ex) {
                        // a list that can't be read is still answered, and never as a success
                        if (msg.returnCode == 0) {
                            // A non-zero code from the server is forwarded unchanged; only 0 is
                            // replaced, by -1 with the exception text, and returnObjs is kept.
                            msg = new ServerResultMsg(-1, "game server list can't be read: " + ex, msg.returnObjs);
                        }
                        gsServiceListener.OnGetLoginGameServersComplete(msg, state);
                    }
                }
            });

        } catch (Exception ex) {

        }
    }

}
