/*
 * Holds one air conditioner's state and the values each mode allows, and turns that state into
 * display text, icons and animations. The constructor builds the range table: fixed tables for AC
 * and Central_AC, or a parsed restriction string for Plug_AC. setModeRange then derives per-mode
 * default temperature and wind lists, index-aligned with modeRange, and only after that can setAc
 * load the current state from JSON, because it writes into those lists at the current mode's
 * index. Step methods cycle mode and wind or nudge temperature inside the current mode's range and
 * store the result back as that mode's default. getTempRange and getWindRange refill shared lists
 * on every call.
 */
package com.bravavex.intelligentpow.model;

import com.bravavex.intelligentpow.R;
import com.bravavex.intelligentpow.tools.AppConfig;
import com.bravavex.intelligentpow.tools.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AC {

    /**
     * Compared against pair in getText; pair stays -1 when the JSON has no isPaired key, which
     * matches neither value.
     */
    public static final int PAIRED = 1;
    public static final int UNPAIR = 0;
    /**
     * Values for onoffRange; only SPECIAL changes behaviour, making getText return an empty
     * string.
     */
    public static final int NORMAL = 0;
    public static final int SPECIAL = 1;
    /**
     * Return codes of tempText: in-range temperature, valid mode with no usable temperature, or
     * neither.
     */
    public static final int NOTEXT = 0;
    public static final int TEMPTEXT = 1;
    public static final int MODETEXT = 2;
    private static final String ONOFF = "onOff";
    private static final String MODE = "mode";
    private static final String TEMP = "acTemp";
    private static final String WIND = "speed";
    private static final String RANGE = "acRestriction";
    private static final String PAIR = "isPaired";
    private static final String UPDOWN = "upDownSwing";
    private static final String MODDEVICETYPE = "rcuId";
    private int onoff;
    private int mode;
    private int temp;
    private int wind;
    private int updown;
    private int pair;
    /**
     * Filled only from the Onoff key of a Plug_AC restriction; stays 0 (NORMAL) for the other
     * device types.
     */
    private int onoffRange = 0;
    private static final String ONOFFRANGE = "Onoff";
    private static final String MODERANGE = "Mode";
    private static final String TEMPRANGE = "Temperature";
    private static final String WINDRANGE = "Fan";
    private static final String INTEMP = "temp";
    private static final String INHUMIDITY = "humidity";
    private static final int MODE_SONGFENG = 0;
    private static final int MODE_ZHIRE = 1;
    private static final int MODE_ZHILENG = 2;
    private static final int MODE_ZIDONG = 3;
    private static final int MODE_CHUSHI = 4;
    private static final int WIND_ZIDONG = 6;
    private static final int WIND_QIANGLI = 5;
    private static final int WIND_JINGYIN = 7;
    private static final int WIND_FOUR = 4;
    private static final int WIND_THREE = 3;
    private static final int WIND_TWO = 2;
    private static final int WIND_ONE = 1;
    private static final int UPDOWN_CLOSE = 0;
    private static final int UPDOWN_OPEN = 1;
    /**
     * Room temperature and humidity; -1 means not reported, and the getters then return an empty
     * string.
     */
    private int intemp;
    private int inhumidity;
    /**
     * One of Device.Central_AC, Device.AC or Device.Plug_AC; any other value leaves range null and
     * modeRange empty.
     */
    private int type;
    /**
     * Keys Mode (array of mode codes), Temperature and Fan (objects keyed by the mode code as a
     * decimal string, each holding a list). Stays null if Plug_AC parsing fails.
     */
    private JSONObject range;
    /**
     * tempDefault and windDefault share indexes with modeRange: entry i is the remembered value
     * for mode modeRange.get(i). tempRange and windRange are scratch lists reused by their
     * getters.
     */
    private ArrayList modeRange, tempRange, windRange, tempDefault, windDefault;
    /**
     * Not reset by setAc, so it keeps its last reported value, or 0 if never reported.
     */
    private int modDeviceType;

    public int getOnoffRange() {
        return onoffRange;
    }

    public String getIntemp() {
        return intemp != -1 ? intemp + "℃" : "";
    }

    public String getInhumidity() {
        return inhumidity != -1 ? inhumidity + "%" : "";
    }

    public int getOnoff() {
        return onoff;
    }

    public int getMode() {
        return mode;
    }

    public int getTemp() {
        return temp;
    }

    public int getWind() {
        return wind;
    }

    public int getPair() {
        return pair;
    }

    public int getUpdown() {
        return updown;
    }

    public int getModDeviceType() {
        return modDeviceType;
    }

    public void setUpdownClose() {
        updown = UPDOWN_CLOSE;
    }

    public void setOnoffClose() {
        onoff = Device.OFF;
    }

    public void setOnoffOpen() {
        onoff = Device.ON;
    }

    /**
     * Makes the state usable before a Plug_AC command. An invalid mode is replaced via setMode,
     * which wraps to the first listed mode and loads its stored temperature and wind. A valid mode
     * keeps its value; an out-of-range temp takes the mode's stored default and an unlisted wind
     * advances to the first listed speed. In both branches a swing value other than 0 or 1 becomes
     * open.
     */
    public void set_Plug_AC_values() {
        if (!hasCorrectMode()) {
            setMode();
            if (updown != UPDOWN_CLOSE && updown != UPDOWN_OPEN) {
                setUpdown();
            }
        } else {
            if (!hasCorrectTemp())
                setTemp((Integer) tempDefault.get(modeRange.indexOf(mode)));
            if (!hasCorrectWind())
                setWind();
            if (updown != UPDOWN_CLOSE && updown != UPDOWN_OPEN) {
                setUpdown();
            }
        }
    }

    /**
     * Any value other than ON, including the -1 of an unreported state, becomes ON.
     */
    public void setOnoff() {
        if (onoff == Device.ON)
            onoff = Device.OFF;
        else
            onoff = Device.ON;
    }

    /**
     * Cycles to the next mode in modeRange and loads that mode's stored temperature and wind. When
     * mode is the last entry, or not in the list at all, no match is found by i == size - 2, so it
     * wraps to index 0. With a single mode the loop never runs, and that mode is taken with its
     * stored values, as setWind does with a single wind.
     */
    public void setMode() {
        if (modeRange.size() == 1) {
            mode = (Integer) modeRange.get(0);
            temp = (Integer) tempDefault.get(0);
            wind = (Integer) windDefault.get(0);
        }
        // Example with modeRange [1,2] and mode 2: only i = 0 runs; 2 does not equal 1, and i
        // equals size - 2, so mode wraps to 1 and takes tempDefault[0] and windDefault[0].
        for (int i = 0; i < modeRange.size() - 1; i++) {
            if (mode == (Integer) modeRange.get(i)) {
                mode = (Integer) modeRange.get(i + 1);
                temp = (Integer) tempDefault.get(i + 1);
                wind = (Integer) windDefault.get(i + 1);
                break;
            }
            if (i == modeRange.size() - 2) {
                mode = (Integer) modeRange.get(0);
                temp = (Integer) tempDefault.get(0);
                wind = (Integer) windDefault.get(0);
                break;
            }
        }
    }

    public void setTempIncrease() {
        // Takes the first entry as the minimum, so the mode's list is expected in ascending order.
        // Example with 16..30: temp -1 snaps to 16, temp 24 becomes 25.
        if (temp < (Integer) getTempRange(mode).get(0)) {
            temp = (Integer) getTempRange(mode).get(0);
        } else {
            temp += 1;
        }
        // Remembers the new value for this mode so that cycling back to it with setMode restores
        // it.
        tempDefault.set(modeRange.indexOf(mode), temp);
    }

    public void setTempDecrease() {
        // The last entry serves as the maximum. Example with 16..30: temp 40 snaps to 30, temp 30
        // becomes 29.
        if (temp > (Integer) getTempRange(mode).get(getTempRange(mode).size() - 1)) {
            temp = (Integer) getTempRange(mode).get(getTempRange(mode).size() - 1);
        } else {
            temp -= 1;
        }
        tempDefault.set(modeRange.indexOf(mode), temp);
    }

    /**
     * Same cycle as setMode, applied to the current mode's fan list. Example with [1,2,3,6]: wind
     * 3 becomes 6; wind 6 matches nothing up to i = 2, which equals size - 2, so it wraps to 1.
     */
    public void setWind() {
        if (getWindRange(mode).size() != 1) {
            for (int i = 0; i < getWindRange(mode).size() - 1; i++) {
                if (wind == (Integer) getWindRange(mode).get(i)) {
                    wind = (Integer) getWindRange(mode).get(i + 1);
                    break;
                }
                if (i == getWindRange(mode).size() - 2) {
                    wind = (Integer) getWindRange(mode).get(0);
                    break;
                }
            }
        } else {
            wind = (Integer) getWindRange(mode).get(0);
        }
        // Stores the chosen speed as this mode's default, mirroring the temperature setters.
        windDefault.set(modeRange.indexOf(mode), wind);
    }

    public void setUpdown() {
        updown = UPDOWN_OPEN;
    }

    public void setTemp(int temp) {
        this.temp = temp;
    }

    /**
     * jsonAc may be null; Plug_AC then falls back to the built-in restriction and every state
     * field stays -1.
     */
    public AC(JSONObject jsonAc, int type) {
        this.type = type;
        // The lists must exist before the range builders and setModeRange add to them.
        modeRange = new ArrayList();
        tempRange = new ArrayList();
        windRange = new ArrayList();
        tempDefault = new ArrayList();
        windDefault = new ArrayList();
        switch (type) {
            case Device.Central_AC:
                getRange_Central_AC();
                break;
            case Device.AC:
                getRange_AC();
                break;
            case Device.Plug_AC:
                // default restriction, used when the device reports none
                String strRange = "[{\"lengths\":[545,1596,4132,8340],\"frequency\":38000,\"pulses\":[243],\"device_id\":\"0205\"},{\"Fan\":{\"0,1,2,3,4\":[1,2,3,6]},\"Mode\":[0,1,2,3,4],\"Temperature\":{\"0,1,2,3,4\":[16,17,18,19,20,21,22,23,24,25,26,27,28,29,30]}}]";

                // A restriction string that fails to parse leaves range null, so the device ends
                // with no modes.
                if (jsonAc == null)
                    getRange_Plug_AC(strRange);
                else if (jsonAc.has(RANGE)) {
                    try {
                        getRange_Plug_AC(jsonAc.getString(RANGE));
                    } catch (JSONException e) {
                        LogUtil.v("Bravavex", "Parse Plug_AC old restriction fail");
                    }
                } else
                    getRange_Plug_AC(strRange);
                break;
        }
        // Must run after range is set and before setAc, which indexes tempDefault and windDefault
        // by mode.
        setModeRange();
        setAc(jsonAc);
    }


    public void setAc(JSONObject jsonAc) {
        // Every field is reset first, so a key missing from this JSON reads as unknown rather than
        // keeping an old value.
        intemp = -1;
        inhumidity = -1;
        onoff = -1;
        mode = -1;
        temp = -1;
        wind = -1;
        pair = -1;
        updown = -1;
        if (jsonAc != null) {
            // A JSONException from getInt stops parsing: fields read before it keep their values,
            // the rest stay -1.
            try {
                if (jsonAc.has(INTEMP))
                    intemp = jsonAc.getInt(INTEMP);
                if (jsonAc.has(INHUMIDITY))
                    inhumidity = jsonAc.getInt(INHUMIDITY);
                if (jsonAc.has(ONOFF))
                    onoff = jsonAc.getInt(ONOFF);
                // mode is read before temperature and wind because their range checks and default
                // indexes depend on it.
                if (jsonAc.has(MODE))
                    mode = jsonAc.getInt(MODE);
                if (jsonAc.has(TEMP)) {
                    temp = jsonAc.getInt(TEMP);
                    // Only an in-range temperature becomes the mode's default, so tempDefault
                    // never receives a rejected value.
                    if (hasCorrectTemp())
                        tempDefault.set(modeRange.indexOf(mode), temp);
                }
                if (jsonAc.has(WIND)) {
                    wind = jsonAc.getInt(WIND);
                    if (hasCorrectWind())
                        windDefault.set(modeRange.indexOf(mode), wind);
                }
                if (jsonAc.has(UPDOWN))
                    updown = jsonAc.getInt(UPDOWN);
                if (jsonAc.has(PAIR))
                    pair = jsonAc.getInt(PAIR);
                if (jsonAc.has(MODDEVICETYPE))
                    modDeviceType = jsonAc.getInt(MODDEVICETYPE);
            } catch (JSONException e) {
                LogUtil.v("Bravavex", "Parse AC fail");
            }
        }
    }

    /**
     * Checks run in order: a SPECIAL onoff restriction, then Plug_AC paired, Plug_AC unpaired,
     * then AC and Central_AC. An onoff value that is neither ON nor OFF, or a Plug_AC with pair
     * -1, leaves the empty string.
     */
    public String getText() {
        String s = "";
        if (onoffRange == SPECIAL) {
            s = "";
        } else if (type == Device.Plug_AC && pair == PAIRED) {
            switch (onoff) {
                case Device.OFF:
                    s = AppConfig.getInstance().getContext().getString(R.string.ac_close);
                    break;
                case Device.ON:
                    s = getModeText() + "   " + getTempText() + "   " + getWindText();
                    break;
            }
        } else if (type == Device.Plug_AC && pair == UNPAIR) {
            s = AppConfig.getInstance().getContext().getString(R.string.ac_unpair);
        } else if (type == Device.AC || type == Device.Central_AC) {
            switch (onoff) {
                case Device.OFF:
                    s = AppConfig.getInstance().getContext().getString(R.string.ac_close);
                    break;
                case Device.ON:
                    s = getModeText() + "   " + getTempText() + "   " + getWindText();
                    break;
            }
        }
        return s;
    }

    // builds the mode list and, per mode, default temperature and wind taken from the middle of their ranges
    private void setModeRange() {
        try {
            if (range != null && range.has(MODERANGE)) {
                JSONArray jsonArray = range.getJSONArray(MODERANGE);
                // Declared outside the loop, so a mode with no temperature or fan list inherits
                // the previous mode's default, or -1 for the first mode.
                int t = -1, w = -1;
                ArrayList t_range = new ArrayList();
                ArrayList w_range = new ArrayList();
                for (int i = 0; i < jsonArray.length(); i++) {
                    int m = jsonArray.getInt(i);
                    modeRange.add(m);
                    // The scratch lists are reused for each mode and must be emptied so one mode's
                    // values don't leak into the next.
                    t_range.clear();
                    w_range.clear();
                    if (range != null && range.has(TEMPRANGE) && range.getJSONObject(TEMPRANGE).has(String.valueOf(m))) {
                        JSONArray t_array = range.getJSONObject(TEMPRANGE).getJSONArray(String.valueOf(m));
                        for (int j = 0; j < t_array.length(); j++) {
                            t_range.add(t_array.getInt(j));
                        }
                    }
                    if (range != null && range.has(WINDRANGE) && range.getJSONObject(WINDRANGE).has(String.valueOf(m))) {
                        JSONArray w_array = range.getJSONObject(WINDRANGE).getJSONArray(String.valueOf(m));
                        for (int j = 0; j < w_array.length(); j++) {
                            w_range.add(w_array.getInt(j));
                        }
                    }
                    // Middle element at size / 2. Plug_AC default: 16..30 has 15 entries, index 7
                    // gives 23; fan [1,2,3,6] gives index 2, value 3. The AC table gives 25 and 4;
                    // Central_AC gives 24 and 3.
                    if (t_range.size() != 0)
                        t = (Integer) t_range.get(t_range.size() / 2);
                    if (w_range.size() != 0)
                        w = (Integer) w_range.get(w_range.size() / 2);
                    tempDefault.add(t);
                    windDefault.add(w);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the same shared list each time, refilled from range, so an earlier result changes on
     * the next call. It is empty when the current mode is invalid or has no Temperature entry. The
     * validity check reads the field mode, and every caller here passes that field.
     */
    private ArrayList getTempRange(int mode) {
        tempRange.clear();
        try {
            if (hasCorrectMode() && range != null && range.has(TEMPRANGE) && range.getJSONObject(TEMPRANGE).has(String.valueOf(mode))) {
                JSONArray jsonArray = range.getJSONObject(TEMPRANGE).getJSONArray(String.valueOf(mode));
                for (int i = 0; i < jsonArray.length(); i++) {
                    tempRange.add(jsonArray.getInt(i));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return tempRange;
    }

    /**
     * Same pattern as getTempRange, over the Fan lists and the shared windRange.
     */
    private ArrayList getWindRange(int mode) {
        windRange.clear();
        try {
            if (hasCorrectMode() && range != null && range.has(WINDRANGE) && range.getJSONObject(WINDRANGE).has(String.valueOf(mode))) {
                JSONArray jsonArray = range.getJSONObject(WINDRANGE).getJSONArray(String.valueOf(mode));
                for (int i = 0; i < jsonArray.length(); i++) {
                    windRange.add(jsonArray.getInt(i));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return windRange;
    }

    /**
     * True when there are several modes, or one mode that the current mode is not, so that setMode
     * would change something.
     */
    public boolean hasMode() {
        return modeRange.size() == 1 && !hasCorrectMode() || modeRange.size() > 1;
    }

    public boolean hasMaxTemp() {
        // False with no range, or when either end of the range is 0; otherwise true while temp is
        // below the last entry.
        return getTempRange(mode).size() == 0 ? false : getMinTemp() == 0 || getMaxTemp() == 0 ? false : temp < getMaxTemp();
    }

    public boolean hasMinTemp() {
        // Mirror of hasMaxTemp: true while temp is above the first entry.
        return getTempRange(mode).size() == 0 ? false : getMinTemp() == 0 || getMaxTemp() == 0 ? false : temp > getMinTemp();
    }

    public boolean hasWind() {
        // Same rule as hasMode, applied to the current mode's fan list.
        return getWindRange(mode).size() == 1 && !hasCorrectWind() || getWindRange(mode).size() > 1;
    }

    /**
     * Swing is shown only for Plug_AC devices whose mode is in the range.
     */
    public boolean hasUpdown() {
        return hasCorrectMode() && type == Device.Plug_AC;
    }

    /**
     * Example with the Plug_AC default range: mode 2 and temp 24 give TEMPTEXT; mode 2 and temp -1
     * give MODETEXT; mode -1 gives NOTEXT.
     */
    public int tempText() {
        return hasCorrectTemp() ? TEMPTEXT : hasCorrectMode() ? MODETEXT : NOTEXT;
    }

    /**
     * Returns 0 when the mode is invalid or is a listed code outside 0..4.
     */
    public int getModeIcon() {
        int i = 0;
        if (hasCorrectMode())
            switch (mode) {
                case MODE_SONGFENG:
                    i = R.drawable.mode_songfeng;
                    break;
                case MODE_ZHIRE:
                    i = R.drawable.mode_zhire;
                    break;
                case MODE_ZHILENG:
                    i = R.drawable.mode_zhileng;
                    break;
                case MODE_ZIDONG:
                    i = R.drawable.mode_zidong;
                    break;
                case MODE_CHUSHI:
                    i = R.drawable.mode_chushi;
                    break;
            }
        return i;
    }

    public String getModeText() {
        String string;
        if (hasCorrectMode())
            switch (mode) {
                case MODE_SONGFENG:
                    string = AppConfig.getInstance().getContext().getString(R.string.ac_mode_songfeng);
                    break;
                case MODE_ZHIRE:
                    string = AppConfig.getInstance().getContext().getString(R.string.ac_mode_zhire);
                    break;
                case MODE_ZHILENG:
                    string = AppConfig.getInstance().getContext().getString(R.string.ac_mode_zhileng);
                    break;
                case MODE_ZIDONG:
                    string = AppConfig.getInstance().getContext().getString(R.string.ac_mode_zidong);
                    break;
                case MODE_CHUSHI:
                    string = AppConfig.getInstance().getContext().getString(R.string.ac_mode_chushi);
                    break;
                default:
                    string = "";
            }
        else
            string = "";
        return string;
    }

    /**
     * A temperature of 0 is hidden even when it lies inside the range.
     */
    private String getTempText() {
        return hasCorrectTemp() && temp != 0 ? temp + "℃" : "";
    }

    /**
     * Empty when swing doesn't apply or updown is neither 0 nor 1.
     */
    public String getUpdownText() {
        String string;
        if (hasUpdown())
            switch (updown) {
                case UPDOWN_CLOSE:
                    string = AppConfig.getInstance().getContext().getString(R.string.ac_updown_close);
                    break;
                case UPDOWN_OPEN:
                    string = AppConfig.getInstance().getContext().getString(R.string.ac_updown_open);
                    break;
                default:
                    string = "";
            }
        else
            string = "";
        return string;
    }

    /**
     * Speeds 4 and 6 share one animation; any wind outside the current mode's list gives 0.
     */
    public int getWindAnim() {
        int i;
        if (hasCorrectWind())
            switch (wind) {
                case WIND_ONE:
                    i = R.anim.tip2;
                    break;
                case WIND_TWO:
                    i = R.anim.tip3;
                    break;
                case WIND_THREE:
                    i = R.anim.tip4;
                    break;
                case WIND_FOUR:
                case WIND_ZIDONG:
                    i = R.anim.tip5;
                    break;
                case WIND_QIANGLI:
                    i = R.anim.tip6;
                    break;
                case WIND_JINGYIN:
                    i = R.anim.tip1;
                    break;
                default:
                    i = 0;
            }
        else
            i = 0;
        return i;
    }


    public String getWindText() {
        // Stays empty when wind is not in the current mode's fan list.
        String string = "";
        // Java matches case Central_AC even though default is written first; every other type uses the
        // general labels. For type 4 the speeds 4, 5 and 7 give an empty string.
        if (hasCorrectWind())
            switch (type) {
                default:
                    switch (wind) {
                        case WIND_ONE:
                            string = AppConfig.getInstance().getContext().getString(R.string.ac_wind_one);
                            break;
                        case WIND_TWO:
                            string = AppConfig.getInstance().getContext().getString(R.string.ac_wind_two);
                            break;
                        case WIND_THREE:
                            string = AppConfig.getInstance().getContext().getString(R.string.ac_wind_three);
                            break;
                        case WIND_FOUR:
                            string = AppConfig.getInstance().getContext().getString(R.string.ac_wind_four);
                            break;
                        case WIND_ZIDONG:
                            string = AppConfig.getInstance().getContext().getString(R.string.ac_wind_zidong);
                            break;
                        case WIND_QIANGLI:
                            string = AppConfig.getInstance().getContext().getString(R.string.ac_wind_qiangli);
                            break;
                        case WIND_JINGYIN:
                            string = AppConfig.getInstance().getContext().getString(R.string.ac_wind_jingyin);
                            break;
                    }
                    break;
                // Speeds 1, 2 and 3 use this type's own labels; speed 6 shares the general label.
                case Device.Central_AC:
                    switch (wind) {
                        case WIND_ONE:
                            string = AppConfig.getInstance().getContext().getString(R.string.ac_wind_disu);
                            break;
                        case WIND_TWO:
                            string = AppConfig.getInstance().getContext().getString(R.string.ac_wind_zhongsu);
                            break;
                        case WIND_THREE:
                            string = AppConfig.getInstance().getContext().getString(R.string.ac_wind_gaosu);
                            break;
                        case WIND_FOUR:

                            break;
                        case WIND_ZIDONG:
                            string = AppConfig.getInstance().getContext().getString(R.string.ac_wind_zidong);
                            break;
                        case WIND_QIANGLI:
                            break;
                        case WIND_JINGYIN:
                            break;
                    }
                    break;
            }
        return string;
    }

    /**
     * The last entry is the maximum, and an empty list makes ArrayList.get throw
     * IndexOutOfBoundsException, so the has* checks test the size first.
     */
    public int getMaxTemp() {
        return (Integer) getTempRange(mode).get(getTempRange(mode).size() - 1);
    }

    public int getMinTemp() {
        return (Integer) getTempRange(mode).get(0);
    }


    /**
     * Linear scan of modeRange; with an empty list, as when range is null, every mode is invalid.
     */
    public boolean hasCorrectMode() {
        boolean isCorrect = false;
        for (int j = 0; j < modeRange.size(); j++)
            if (mode == (Integer) modeRange.get(j)) {
                isCorrect = true;
                break;
            }
        return isCorrect;
    }

    /**
     * getWindRange is empty for an invalid mode, so this is then false.
     */
    public boolean hasCorrectWind() {
        boolean isCorrect = false;
        for (int j = 0; j < getWindRange(mode).size(); j++)
            if (wind == (Integer) getWindRange(mode).get(j)) {
                isCorrect = true;
                break;
            }
        return isCorrect;
    }

    /**
     * Inclusive bounds on the first and last entries, so a value missing from the list but between
     * them still passes. Example with 16..30: 30 passes, 31 fails.
     */
    public boolean hasCorrectTemp() {
        return getTempRange(mode).size() == 0 ? false : temp > getMaxTemp() ? false : temp < getMinTemp() ? false : true;
    }

    /**
     * Modes 0 to 4, fan speeds 1 to 7 and temperatures 18 to 31 are all built from exclusive loop
     * ends; every mode shares the same fan and temperature arrays.
     */
    private void getRange_AC() {
        ArrayList mode = new ArrayList();
        int j;
        for (j = 0; j < 5; j++) {
            mode.add(j);
        }
        ArrayList fan = new ArrayList();
        for (j = 1; j < 8; j++) {
            fan.add(j);
        }
        ArrayList temp = new ArrayList();
        for (j = 18; j < 32; j++) {
            temp.add(j);
        }

        JSONArray jsonArrayMode = new JSONArray(mode);
        JSONArray jsonArrayFan = new JSONArray(fan);
        JSONArray jsonArrayTemp = new JSONArray(temp);
        Map<String, Object> mapfan = new HashMap<String, Object>();
        // Keys are decimal strings because the lookups use String.valueOf(mode).
        mapfan.put("0", jsonArrayFan);
        mapfan.put("1", jsonArrayFan);
        mapfan.put("2", jsonArrayFan);
        mapfan.put("3", jsonArrayFan);
        mapfan.put("4", jsonArrayFan);
        JSONObject windjson = new JSONObject(mapfan);
        Map<String, Object> maptemp = new HashMap<String, Object>();
        maptemp.put("0", jsonArrayTemp);
        maptemp.put("1", jsonArrayTemp);
        maptemp.put("2", jsonArrayTemp);
        maptemp.put("3", jsonArrayTemp);
        maptemp.put("4", jsonArrayTemp);
        JSONObject tempjosn = new JSONObject(maptemp);
        Map<String, Object> map = new HashMap<String, Object>();
        map.put(MODERANGE, jsonArrayMode);
        map.put(WINDRANGE, windjson);
        map.put(TEMPRANGE, tempjosn);
        range = new JSONObject(map);
    }

    private void getRange_Plug_AC(String strRange) {
        try {
            JSONObject jsonObject = (JSONObject) new JSONArray(strRange.replaceAll("\\\\", "")).get(1);
            if (jsonObject.has(ONOFFRANGE))
                onoffRange = jsonObject.getInt(ONOFFRANGE);
            JSONObject tempJson = jsonObject.getJSONObject(TEMPRANGE);
            JSONObject fanJson = jsonObject.getJSONObject(WINDRANGE);
            Iterator itTemp = tempJson.keys();
            Iterator itFan = fanJson.keys();
            Map<String, Object> mapTemp = new HashMap<String, Object>();
            Map<String, Object> mapFan = new HashMap<String, Object>();
            // keys such as "0,1,2" share one range; split them into one entry per mode digit
            while (itTemp.hasNext()) {
                String x = itTemp.next().toString();
                // Each remaining character becomes its own key, so mode codes are read as single
                // digits. If a digit appears in two keys, the key visited later wins.
                String y = x.replace(",", "");
                for (int i = 0; i < y.length(); i++)
                    mapTemp.put(String.valueOf(y.charAt(i)), tempJson.get(x));
            }
            while (itFan.hasNext()) {
                String x = itFan.next().toString();
                String y = x.replace(",", "");
                for (int i = 0; i < y.length(); i++)
                    mapFan.put(String.valueOf(y.charAt(i)), fanJson.get(x));
            }
            Map<String, Object> map = new HashMap<String, Object>();
            map.put(MODERANGE, jsonObject.getJSONArray(MODERANGE));
            map.put(TEMPRANGE, new JSONObject(mapTemp));
            map.put(WINDRANGE, new JSONObject(mapFan));

            range = new JSONObject(map);
        } catch (JSONException e) {
            LogUtil.v("Bravavex", "Parse Plug_AC new restriction fail");
        }
    }

    /**
     * Only modes 1 and 2 exist here, with fans 1, 2, 3 and 6 and temperatures 16 to 32.
     */
    private void getRange_Central_AC() {
        ArrayList mode = new ArrayList();
        mode.add(1);
        mode.add(2);
        ArrayList fan = new ArrayList();
        fan.add(1);
        fan.add(2);
        fan.add(3);
        fan.add(6);
        ArrayList temp = new ArrayList();
        for (int j = 16; j < 33; j++) {
            temp.add(j);
        }
        JSONArray jsonArrayMode = new JSONArray(mode);
        JSONArray jsonArrayFan = new JSONArray(fan);
        JSONArray jsonArrayTemp = new JSONArray(temp);
        Map<String, Object> mapfan = new HashMap<String, Object>();
        mapfan.put("1", jsonArrayFan);
        mapfan.put("2", jsonArrayFan);
        JSONObject windjson = new JSONObject(mapfan);
        Map<String, Object> maptemp = new HashMap<String, Object>();
        maptemp.put("1", jsonArrayTemp);
        maptemp.put("2", jsonArrayTemp);
        JSONObject tempjosn = new JSONObject(maptemp);
        Map<String, Object> map = new HashMap<String, Object>();
        map.put(MODERANGE, jsonArrayMode);
        map.put(WINDRANGE, windjson);
        map.put(TEMPRANGE, tempjosn);
        range = new JSONObject(map);
    }
}
