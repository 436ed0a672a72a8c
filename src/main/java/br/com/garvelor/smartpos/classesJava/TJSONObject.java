package br.com.garvelor.smartpos.classesJava;

import com.google.gson.JsonObject;

/**
 * A JSON object of a DataSnap reply, held as a Gson JsonObject.
 */
public class TJSONObject extends TJSONValue {
    private final JsonObject Objeto;

    public TJSONObject(JsonObject objeto) {
        this.Objeto = objeto;
    }

    @Override
    public Object getInternalObject() {
        return Objeto;
    }

    @Override
    public JSONValueType getJsonValueType() {
        return JSONValueType.JSONObject;
    }

    @Override
    public String toString() {
        return Objeto == null ? NullString : Objeto.toString();
    }
}
