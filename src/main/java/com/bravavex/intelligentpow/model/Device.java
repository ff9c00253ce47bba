/*
 * Holds one device's state parsed from a JSON object and turns it into display text, icons and
 * capability flags. The numeric type code given at construction decides which of three sub-models
 * (AC, OnOffPmPlug, WdPir) is created. The common fields (name, owner, tag, status) are read here,
 * and the same JSON is then passed to that sub-model; later refreshes go through setDevice. The
 * getters and the on/off toggle dispatch on the type to whichever sub-model exists, and types
 * without one fall through to empty or default results.
 */
package com.bravavex.intelligentpow.model;

import com.bravavex.intelligentpow.R;
import com.bravavex.intelligentpow.tools.AppConfig;
import com.bravavex.intelligentpow.tools.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class Device {

    /**
     * JSON keys read by setDevice; OWNER and STATUS further down are the other two.
     */
    private static final String NAME         = "name";

    private static final String TAG         = "tag";
    /**
     * Values of the status field as read from "operStatus": getText shows a fixed message for
     * OFFLINE and EXCEPTION and the sub-model's text for ONLINE.
     */
    public static final int OFFLINE = 0;
    public static final int ONLINE = 1;

    /**
     * Values of owner from the "isPrimary" key; Devices.getCountOwner counts the ADMIN ones.
     */
    public static final int ADMIN  = 1;
    public static final int SHARED = 0;

    /**
     * Switch states shared with the sub-models, which compare their onoff fields against these.
     */
    public static final int OFF = 0;
    public static final int ON = 1;

    public static final int EXCEPTION = 2;

    //Just for net work fail;
    public static final int DEFAULT = -1;


    private static final String OWNER        = "isPrimary";
    private static final String STATUS       = "operStatus";

    /**
     * Type codes passed in by Devices, which only accepts values from AC to Lamp; each switch
     * below maps them to a sub-model, name prefix, icon and capabilities.
     */
    public static final int AC            = 2;
    public static final int Plug_AC       = 3;
    public static final int Central_AC    = 4;
    public static final int OnOffPlug     = 5;
    public static final int OnOffPmPlug   = 6;
    public static final int Wd            = 7;
    public static final int Pir           = 8;
    public static final int HtSensor      = 9;
    public static final int OnOffLight    = 10;
    public static final int Lamp          = 11;

    private String mac;

    private int owner;
    private int status;
    private String name;
    private String tag;

    /**
     * At most one of these three is non-null, picked by type in the constructor; every method only
     * dereferences the one matching the type.
     */
    private AC ac;
    private OnOffPmPlug onOffPmPlug;
    private WdPir wdPir;

    private int type;

    public String getMac(){
        return mac;
    }

    public int getType(){
        return type;
    }

    /**
     * Returns an empty string when the tag is missing or "old" (getTag maps null to "old"),
     * otherwise a space-padded NEW marker for display.
     */
    public String getNewText(){
        return getTag().equals("old") ? "" : "      NEW";
    }

    /**
     * A name from JSON or setName wins. Otherwise the name is a type-specific prefix plus a dash
     * and the last four characters of the mac, so mac "AABBCCDDEEFF" gives prefix + "-EEFF"; the
     * mac needs at least four characters here, and HtSensor, OnOffLight, Lamp or unknown types get
     * "".
     */
    public String getName(){
        String s;
        if (name != null)
            s = name;
        else
            switch(type){
                case AC:
                    s = "\u7a7a\u8c03-" + mac.substring(mac.length()-4, mac.length());
                    break;
                case Plug_AC:
                    s = "\u7a7a\u8c03\u63d2\u5ea7-" + mac.substring(mac.length()-4, mac.length());
                    break;
                case Central_AC:
                    s = "\u9762\u677f-" + mac.substring(mac.length()-4, mac.length());
                    break;
                case OnOffPlug:
                    s = "\u63d2\u5ea7-" + mac.substring(mac.length()-4, mac.length());
                    break;
                case OnOffPmPlug:
                    s = "\u8ba1\u7535\u63d2\u5ea7-" + mac.substring(mac.length()-4, mac.length());
                    break;
                case Wd:
                    s = "\u95e8\u7a97\u4f20\u611f\u5668-" + mac.substring(mac.length()-4, mac.length());
                    break;
                case Pir:
                    s = "\u7ea2\u5916\u4f20\u611f\u5668-" + mac.substring(mac.length()-4, mac.length());
                    break;
                default:
                    s = "";
                    break;
            }

        return s;
    }

    public int getOwner(){
        return owner;
    }

    /**
     * A null tag reads as "old", so a device whose JSON has no tag is never marked new.
     */
    public String getTag(){
        if (tag == null)
            return "old";
        else
            return tag;
    }

    public void setTag(String tag){
        this.tag = tag;
    }

    public int getStatus(){
        return status;
    }

    public AC getAc(){
        return ac;
    }

    public WdPir getWdPir(){
        return wdPir;
    }

    public void setName(String name){
        this.name = name;
    }

    /**
     * With status DEFAULT, getText returns an empty string and Devices leaves the device out of
     * the open and close lists.
     */
    public void setNetFailStatus(){
        status = DEFAULT;
    }

    /**
     * The sub-model must be built before setDevice runs, because setDevice calls into it for the
     * matching types. HtSensor, OnOffLight, Lamp and unknown codes get no sub-model.
     */
    public Device(JSONObject jsonDevice, String mac, int type){

        this.mac = mac;
        this.type = type;

        switch(type){

            case AC:
                ac = new AC(jsonDevice, type);
                break;
            case Plug_AC:
                ac = new AC(jsonDevice, type);
                break;
            case Central_AC:
                ac = new AC(jsonDevice, type);
                break;
            case OnOffPlug:
                onOffPmPlug = new OnOffPmPlug(jsonDevice);
                break;
            case OnOffPmPlug:
                onOffPmPlug = new OnOffPmPlug(jsonDevice);
                break;
            case Wd:
                wdPir = new WdPir(jsonDevice, type);
                break;
            case Pir:
                wdPir = new WdPir(jsonDevice, type);
                break;
            case HtSensor:

                break;
            case OnOffLight:

                break;
            case Lamp:

                break;
            default:
                break;

        }

        setDevice(jsonDevice);

    }

    /**
     * Owner and status are reset to DEFAULT first, so keys absent from the new JSON read as -1;
     * name and tag are not reset and keep earlier values. Keys are read in the order name, owner,
     * tag, status, so a JSONException keeps those read before it and skips the rest. The sub-model
     * is updated even after such a failure and even when the JSON is null.
     */
    public void setDevice(JSONObject jsonDevice){

        this.owner = DEFAULT;
        this.status = DEFAULT;
        if (jsonDevice != null)
            try{
                if (jsonDevice.has(NAME))
                    this.name = jsonDevice.getString(NAME);
                if (jsonDevice.has(OWNER))
                    this.owner = jsonDevice.getInt(OWNER);
                if (jsonDevice.has(TAG))
                    this.tag = jsonDevice.getString(TAG);
                if (jsonDevice.has(STATUS))
                    this.status = jsonDevice.getInt(STATUS);
            }catch (JSONException ex){
                LogUtil.v("Bravavex", "Parse DEVICE fail");
            }

        switch(type){

            case AC:
                ac.setAc(jsonDevice);
                break;
            case Plug_AC:
                ac.setAc(jsonDevice);
                break;
            case Central_AC:
                ac.setAc(jsonDevice);
                break;
            case OnOffPlug:
                onOffPmPlug.setOnOffPmPlug(jsonDevice);
                break;
            case OnOffPmPlug:
                onOffPmPlug.setOnOffPmPlug(jsonDevice);
                break;
            case Wd:
                wdPir.setWdPir(jsonDevice);
                break;
            case Pir:
                wdPir.setWdPir(jsonDevice);
                break;
            case HtSensor:

                break;
            case OnOffLight:

                break;
            case Lamp:

                break;
            default:
                break;

        }

    }

    /**
     * Returns 0, meaning no drawable, for HtSensor, OnOffLight, Lamp and unknown types; the three
     * plug-like types share one icon, and Wd shares the Pir icon.
     */
    public int getIcon(){

        int icon = 0;

        switch (type){
            case AC:
                icon = R.drawable.device_ac;
                break;
            case Plug_AC:
                icon = R.drawable.device_plug_ac;
                break;
            case Central_AC:
                icon = R.drawable.device_central_ac;
                break;
            case OnOffPlug:
                icon = R.drawable.device_plug_ac;
                break;
            case  OnOffPmPlug:
                icon = R.drawable.device_plug_ac;
                break;
            case Wd:
                icon = R.drawable.device_pir;
                break;
            case Pir:
                icon = R.drawable.device_pir;
                break;
            case HtSensor:

                break;
            case OnOffLight:

                break;
            case Lamp:

                break;
            default:
                break;
        }

        return icon;
    }

    /**
     * For ONLINE the text comes from the sub-model; OFFLINE and EXCEPTION use fixed resources, and
     * DEFAULT or any other status gives an empty string.
     */
    public String getText(){
        String s = "";

        switch (status){
            case OFFLINE:
                s = AppConfig.getInstance().getContext().getString(R.string.device_offline);
                break;

            case ONLINE:

                // The AC types are handled before the switch, and the switch has no case for them,
                // so the text set here is kept. Online types without a sub-model return an empty
                // string.
                if (type == AC || type == Central_AC || type == Plug_AC)
                    s = ac.getText();

                switch (type) {
                    case OnOffPlug:
                        s = onOffPmPlug.getText();
                        break;
                    case OnOffPmPlug:
                        s = onOffPmPlug.getText();
                        break;
                    case Wd:
                        s = wdPir.getText();
                        break;
                    case Pir:
                        s = wdPir.getText();
                        break;
                }

                break;

            case EXCEPTION:
                s = AppConfig.getInstance().getContext().getString(R.string.device_exception);
                break;
            default:
                break;
        }

        return s;
    }

    /**
     * True for AC and OnOffPmPlug, and for Plug_AC only when paired; false for every other type,
     * OnOffPlug included.
     */
    public boolean hasEnergy(){
        boolean result = false;

        switch(type){

            case AC:
                result = true;
                break;
            case Plug_AC:
                // only a paired plug reports energy
                if (ac.getPair() == 1)
                    result = true;
                break;
            case Central_AC:

                break;
            case OnOffPlug:

                break;
            case OnOffPmPlug:
                result = true;
                break;
            case Wd:

                break;
            case Pir:

                break;
            case HtSensor:

                break;
            case OnOffLight:

                break;
            case Lamp:

                break;
            default:
                break;

        }
        return result;
    }

    /**
     * Whether the device can be switched. This is true for AC, Central_AC and both plug types;
     * Plug_AC also needs pair 1 and getOnoffRange() of 0. Sensors and the remaining types return
     * false.
     */
    public boolean hasOnoff(){
        boolean result = false;

        switch(type){

            case AC:
                result = true;
                break;
            case Plug_AC:
                if ((ac.getPair() == 1) && (ac.getOnoffRange() == 0))
                    result = true;
                break;
            case Central_AC:
                result = true;
                break;
            case OnOffPlug:
                result = true;
                break;
            case OnOffPmPlug:
                result = true;
                break;
            case Wd:

                break;
            case Pir:

                break;
            case HtSensor:

                break;
            case OnOffLight:

                break;
            case Lamp:

                break;
            default:
                break;

        }
        return result;
    }

    /**
     * Returns -1 for types without a switchable sub-model, which equals neither ON nor OFF, so the
     * open and close lists skip them.
     */
    public int getOnoff(){
        int result = -1;

        switch(type){

            case AC:
                result = ac.getOnoff();
                break;
            case Plug_AC:
                result = ac.getOnoff();
                break;
            case Central_AC:
                result = ac.getOnoff();
                break;
            case OnOffPlug:
                result = onOffPmPlug.getOnoff();
                break;
            case OnOffPmPlug:
                result = onOffPmPlug.getOnoff();
                break;
            case Wd:

                break;
            case Pir:

                break;
            case HtSensor:

                break;
            case OnOffLight:

                break;
            case Lamp:

                break;
            default:
                break;

        }
        return result;
    }

    /**
     * Toggles the state held in the sub-model; for the two plug types this only flips the cached
     * onoff value (see OnOffPmPlug.setOnoff). Plug_AC runs setUpdownClose and set_Plug_AC_values
     * on the AC before toggling. Types without a switch are ignored.
     */
    public void setOnoff(){

        switch(type){

            case AC:
                ac.setOnoff();
                break;
            case Plug_AC:
                ac.setUpdownClose();
                ac.set_Plug_AC_values();
                ac.setOnoff();
                break;
            case Central_AC:
                ac.setOnoff();
                break;
            case OnOffPlug:
                onOffPmPlug.setOnoff();
                break;
            case OnOffPmPlug:
                onOffPmPlug.setOnoff();
                break;
            case Wd:

                break;
            case Pir:

                break;
            case HtSensor:

                break;
            case OnOffLight:

                break;
            case Lamp:

                break;
            default:
                break;

        }

    }

}
