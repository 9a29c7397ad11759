/*
 * Keeps a shared static list of three light-mode help items and looks them up by id.
 */
package mx.com.tellalio.coolmanager.popup;

import java.util.ArrayList;

public class Model{

    public static ArrayList<Item> Items;

    /**
     * LoadModel must run before GetbyId, because Items is null until then; each call replaces the
     * list with a fresh one.
     */
    public static void LoadModel(){

        Items = new ArrayList<>();

        Items.add(new Item(1, "btn_light_on.png",  "ON: Lights always ON. EcoMode is disabled in this mode", "mmm"));
        Items.add(new Item(2, "btn_light_off.png",  "OFF: Lights always OFF. EcoMode is disabled in this mode" , "mmm"));
        Items.add(new Item(3, "btn_eco_auto.png",  "AUTO: Lights are turned ON/OFF automatically. EcoMode is enabled, it is activated "
                + "when the temperature controller does not detect any lights for a period of time in the store (night time)" , "mmm"));

    }

    /**
     * Scans the list linearly and returns the first item whose id matches, or null when none
     * matches; for example, id 4 gives null.
     */
    public static Item GetbyId(int id){
        for(Item item : Items){
            if(item.Id == id)
                return item;
        }
        return null;
    }

}
