package br.com.garvelor.smartpos.classesJava;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Reads a DataSnap table, which comes by columns: "table" lists the columns (name first), and each
 * column name holds the array of its values, one per row. Starts before the first row.
 */
public class TDBXReader implements TableType {
    private final JsonObject Tabela;
    private int Linha = -1;

    public TDBXReader(TJSONObject tabela) {
        this.Tabela = (JsonObject) tabela.getInternalObject();
    }

    /**
     * Moves to the next row; false once the rows are over.
     */
    public boolean next() {
        JsonArray colunas = Tabela.getAsJsonArray("table");
        if (colunas == null || colunas.size() == 0) return false;
        String primeira = colunas.get(0).getAsJsonArray().get(0).getAsString();
        return ++Linha < Tabela.getAsJsonArray(primeira).size();
    }

    public DBXValue getValue(String coluna) throws DBXException {
        JsonArray valores = Tabela.has(coluna) && Tabela.get(coluna).isJsonArray() ? Tabela.getAsJsonArray(coluna) : null;
        if (valores == null || Linha < 0 || Linha >= valores.size())
            throw new DBXException("Column " + coluna + " not found in the current row");
        return new DBXValue(valores.get(Linha));
    }
}
