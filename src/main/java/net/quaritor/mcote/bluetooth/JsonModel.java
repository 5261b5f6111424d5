/*
 * Base class whose toJson serializes the runtime subclass's fields with a default Gson.
 */
package net.quaritor.mcote.bluetooth;

import com.google.gson.Gson;

public class JsonModel {

    public String toJson() {
        return new Gson().toJson(this);
    }

}
