/*
 * Holds the on/off state and last update time of a Wd or Pir sensor, refreshed from JSON through
 * setWdPir. Both are turned into display text, chosen by the sensor type given at construction.
 */
package com.bravavex.intelligentpow.model;

import com.bravavex.intelligentpow.R;
import com.bravavex.intelligentpow.tools.AppConfig;
import com.bravavex.intelligentpow.tools.LogUtil;

import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class WdPir {

    private static final String ONOFF = "onOff";
    private static final String UPDATETIME = "updateTime";

    private int onoff;
    /**
     * Value of "updateTime"; it starts at 0 and is not reset by setWdPir, so an update without the
     * key keeps the previous time.
     */
    private long time;

    private SimpleDateFormat sdf = new SimpleDateFormat("y-MM-dd HH:mm:ss");
    private int type;

    public WdPir(JSONObject jsonWdPir, int type){
        this.type = type;
        setWdPir(jsonWdPir);
    }

    /**
     * Formats time as milliseconds since the epoch in the default time zone, using the pattern
     * above.
     */
    public String getTime(){
        return sdf.format(time);
    }

    /**
     * Only onoff is reset to DEFAULT, not time. updateTime is read before onOff, so a
     * JSONException on the time skips the state and leaves it at DEFAULT.
     */
    public void setWdPir(JSONObject jsonWdPir){
        this.onoff = Device.DEFAULT;

        if(jsonWdPir != null)
            try{
                if (jsonWdPir.has(UPDATETIME))
                    this.time = jsonWdPir.getLong(UPDATETIME);

                if (jsonWdPir.has(ONOFF))
                    this.onoff = jsonWdPir.getInt(ONOFF);
            }catch (JSONException ex){
                LogUtil.v("Bravavex", "Parse WdPir fail");
            }
    }

    /**
     * The text depends on both onoff and type; DEFAULT, other values, or a type other than Wd and
     * Pir give an empty string.
     */
    public String getText(){
        String s = "";

        switch (onoff){
            case Device.OFF:
                if (type == Device.Wd)
                    s = AppConfig.getInstance().getContext().getString(R.string.wd_off);
                else if (type == Device.Pir)
                    s = AppConfig.getInstance().getContext().getString(R.string.pir_off);
                break;
            case Device.ON:
                if (type == Device.Wd)
                    s = AppConfig.getInstance().getContext().getString(R.string.wd_on);
                else if (type == Device.Pir)
                    s = AppConfig.getInstance().getContext().getString(R.string.pir_on);
                break;
            default:
                break;
        }
        return s;
    }

}
