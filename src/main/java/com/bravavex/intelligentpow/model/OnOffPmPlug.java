/*
 * Holds a plug's on/off state read from the "onOff" JSON key, toggles it locally and turns it into
 * display text.
 */
package com.bravavex.intelligentpow.model;

import com.bravavex.intelligentpow.R;
import com.bravavex.intelligentpow.tools.AppConfig;
import com.bravavex.intelligentpow.tools.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class OnOffPmPlug {

    private static final String ONOFF  = "onOff";

    private int onoff;

    public int getOnoff(){
        return onoff;
    }

    /**
     * Anything other than ON becomes ON, so an unknown state of DEFAULT (-1) toggles to ON and a
     * second call gives OFF.
     */
    public void setOnoff(){
        if (onoff == Device.ON)
            onoff = Device.OFF;
        else
            onoff = Device.ON;
    }

    public OnOffPmPlug(JSONObject jsonOnOffPmPlug){
        setOnOffPmPlug(jsonOnOffPmPlug);
    }

    /**
     * Resets to DEFAULT first, so a null object, a missing key or a parse error leaves -1 rather
     * than the previous value.
     */
    public void setOnOffPmPlug(JSONObject jsonOnOffPmPlug){
        this.onoff = Device.DEFAULT;

        if(jsonOnOffPmPlug != null)
            try{
                if (jsonOnOffPmPlug.has(ONOFF))
                    this.onoff = jsonOnOffPmPlug.getInt(ONOFF);
            }catch (JSONException ex){
                LogUtil.v("Bravavex", "Parse OnOffPmPlug fail");
            }
    }

    /**
     * Returns an empty string for DEFAULT or any value other than ON and OFF.
     */
    public String getText(){
        String s = "";

        switch (onoff){
            case Device.OFF:
                s = AppConfig.getInstance().getContext().getString(R.string.plug_off);
                break;
            case Device.ON:
                s = AppConfig.getInstance().getContext().getString(R.string.plug_on);
                break;
            default:
                break;
        }

        return s;
    }
}
