package br.com.garvelor.smartpos.classesJava;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;

/**
 * One cell of a DataSnap table. A JSON null reads as 0 or an empty string; a value that does not
 * fit the type asked for throws DBXException.
 */
public class DBXValue {
    private JsonElement Valor = JsonNull.INSTANCE;

    public DBXValue() {
    }

    public DBXValue(JsonElement valor) {
        this.Valor = valor;
    }

    public int GetAsInt32() throws DBXException {
        try {
            return Valor.isJsonNull() ? 0 : Valor.getAsInt();
        } catch (RuntimeException e) {
            throw new DBXException("Incorrect type in DBXValue: " + Valor);
        }
    }

    public double GetAsDouble() throws DBXException {
        try {
            return Valor.isJsonNull() ? 0 : Valor.getAsDouble();
        } catch (RuntimeException e) {
            throw new DBXException("Incorrect type in DBXValue: " + Valor);
        }
    }

    public String GetAsString() throws DBXException {
        try {
            return Valor.isJsonNull() ? "" : Valor.getAsString();
        } catch (RuntimeException e) {
            throw new DBXException("Incorrect type in DBXValue: " + Valor);
        }
    }
}
