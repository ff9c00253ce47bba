/*
 * Parses the "devices" array of a JSON object into Device objects and keeps each kept entry's raw
 * JSON in a parallel list, so index i in both lists refers to the same device. setDevices replaces
 * the whole contents on each call. The other methods read these lists by position and build index
 * lists that select devices by ownership, switch state or energy support.
 */
package com.bravavex.intelligentpow.model;

import com.bravavex.intelligentpow.tools.LogUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Devices {

    /**
     * Parallel to devices: both are appended together in setDevices, so they stay the same length.
     */
    private ArrayList<JSONObject> jsonObjects;
    private ArrayList<Device> devices;
    /**
     * JSON of array entry 0, set only if that entry passes the filter.
     */
    private JSONObject jsonDevice;

    private static final String DEVICES = "devices";
    private static final String MAC = "mac";
    private static final String TYPE = "type";

    public Devices(){
        devices = new ArrayList<Device>();
        jsonObjects = new ArrayList<JSONObject>();
    }

    /**
     * Clears everything first, so null input or a missing "devices" key leaves an empty list, and
     * a JSONException stops the loop, keeping the entries added before it. Entries without "mac"
     * or with a type outside AC..Lamp are skipped. For example, types [1, 2, 5] keep the second
     * and third entries at positions 0 and 1, and jsonDevice stays null because entry 0 was
     * skipped.
     */
    public void setDevices(JSONObject jsonDevices) {
        this.jsonDevice = null;
        this.devices.clear();
        this.jsonObjects.clear();

        if(jsonDevices != null)
            try {
                if (jsonDevices.has(DEVICES)) {
                    JSONArray jsonArray = jsonDevices.getJSONArray(DEVICES);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String mac = null;
                        int type = -1;

                        if (jsonObject.has(MAC))
                            mac = jsonObject.getString(MAC);

                        if (jsonObject.has(TYPE))
                            type = jsonObject.getInt(TYPE);

                        // only known device types (AC .. Lamp) are kept
                        if ((mac != null) && type >= Device.AC && type <= Device.Lamp) {
                            jsonObjects.add(jsonObject);
                            devices.add(new Device(jsonObject, mac, type));

                            if(i == 0)
                                jsonDevice = jsonObject;
                        }
                    }
                }
            } catch (JSONException ex) {
                LogUtil.v("Bravavex", "Parse DEVICES fail");
            }
    }

    /**
     * Position counts in the filtered list, the same index as getDevice.
     */
    public JSONObject getJson(int position){
        return jsonObjects.get(position);
    }

    public JSONObject getJsonDevice(){
        return jsonDevice;
    }

    public Device getDevice(int position){
        return devices.get(position);
    }

    /**
     * Returns the internal list itself, so changes made through it are not mirrored in
     * jsonObjects.
     */
    public ArrayList<Device> getDevices(){
        return devices;
    }

    public int getCount(){
        return devices.size();
    }

    public int getCountOwner(){
        int result = 0;

        for(int i=0;i<devices.size();i++){
            if (devices.get(i).getOwner() == Device.ADMIN)
                result++;
        }

        return result;
    }

    /**
     * Indices of devices that can be turned on: switchable, ONLINE and currently OFF. For an
     * online AC that is on, an online OnOffPlug that is off and a Pir, this gives [1];
     * getCloseList is the same test with ON and gives [0].
     */
    public ArrayList getOpenList(){
        ArrayList<Integer> list = new ArrayList<Integer>();

        for (int i=0;i<devices.size();i++){
            if (devices.get(i).hasOnoff()
                    && (devices.get(i).getStatus() == Device.ONLINE)
                    && devices.get(i).getOnoff() == Device.OFF){

                list.add(i);
            }
        }

        return list;
    }

    public ArrayList getCloseList(){
        ArrayList<Integer> list = new ArrayList<Integer>();

        for (int i=0;i<devices.size();i++){
            if (devices.get(i).hasOnoff()
                    && (devices.get(i).getStatus() == Device.ONLINE)
                    && devices.get(i).getOnoff() == Device.ON){

                list.add(i);
            }
        }

        return list;
    }

    /**
     * Indices where hasEnergy is true; for the example above this gives [0], since only the AC
     * qualifies.
     */
    public ArrayList getEnergyList(){
        ArrayList<Integer> list = new ArrayList<Integer>();

        for (int i=0;i<devices.size();i++){
            if (devices.get(i).hasEnergy())
                list.add(i);
        }

        return list;
    }


}
