/*
 * Stores and reads the line items of a sale in the SQLite table venda_item, where each item is
 * keyed by the sale id (ID_VENDA) plus a per-sale sequence number (NITEM). Every method opens its
 * own database handle through ConexaoDb, assigns it to the shared dbSQLite field and closes it in
 * a finally block, so the handle passed to the constructor is replaced on the first call. Inserts
 * number items by reading the current highest NITEM first. Updates and single deletes then address
 * an item by that id pair. The aggregate queries give a sale's gross total and tell whether a
 * given ID_ABAST is already tied to an item.
 */
package br.com.garvelor.smartpos.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.garvelor.smartpos.beans.VItem;
import br.com.garvelor.smartpos.conexao.ConexaoDb;

import java.util.ArrayList;
import java.util.List;

public class VItemDAO {
    private SQLiteDatabase dbSQLite;
    private ConexaoDb conexaoDb;
    private Context contexto;

    public VItemDAO(Context cxt, SQLiteDatabase sqLiteDatabase){
        this.conexaoDb = new ConexaoDb(cxt);
        this.contexto = cxt;
        this.dbSQLite = sqLiteDatabase;
    }

    /**
     * Assigns the next NITEM before opening the write handle, because getMaxNitem opens and closes
     * the shared handle itself. For example, if a sale holds items 1, 2 and 3, the max is 3 and
     * the new item gets 4.
     */
    public void insert(VItem item){
        item.setNitem(getMaxNitem(item.getIdVenda()) + 1);
        ContentValues cv = new ContentValues();
        try {
            dbSQLite = conexaoDb.getWritableDatabase();
            cv.put("ID_VENDA", item.getIdVenda());
            cv.put("NITEM", item.getNitem());
            cv.put("CODPROD", item.getCodProd());
            cv.put("DESC_PROD", item.getDescProd());
            cv.put("ID_ABAST", item.getIdAbast());
            cv.put("QTDE", item.getQtde());
            cv.put("UNITARIO", item.getUnitario());
            cv.put("TOTAL", item.getTotal());
            cv.put("BICO", item.getBico());
            cv.put("VL_DESCONTO", item.getVlDesconto());

            dbSQLite.insert("venda_item", null, cv);
        } finally {
            dbSQLite.close();
        }
    }

    /**
     * Rewrites every data column of the row matching the item's ID_VENDA and NITEM. The key
     * columns are not in the values, so an item cannot be moved to another sale or number here.
     */
    public void update(VItem item){
        ContentValues cv = new ContentValues();
        try {
            dbSQLite = conexaoDb.getWritableDatabase();

            cv.put("CODPROD", item.getCodProd());
            cv.put("DESC_PROD", item.getDescProd());
            cv.put("ID_ABAST", item.getIdAbast());
            cv.put("QTDE", item.getQtde());
            cv.put("UNITARIO", item.getUnitario());
            cv.put("TOTAL", item.getTotal());
            cv.put("BICO", item.getBico());
            cv.put("VL_DESCONTO", item.getVlDesconto());

            dbSQLite.update("venda_item", cv, "id_venda = ? and nitem = ?",
                    new String[] {String.valueOf(item.getIdVenda()), String.valueOf(item.getNitem())});

        } finally {
            dbSQLite.close();
        }
    }

    /**
     * An aggregate query always yields one row, even when the sale has no items and max is NULL,
     * so the first item of a new sale is numbered from whatever that NULL reads as plus one.
     */
    private int getMaxNitem(int idVenda){
        Cursor dados = null;
        try {
            dbSQLite = conexaoDb.getReadableDatabase();
            dados = dbSQLite.rawQuery("Select max(nitem) as nitem from venda_item where id_venda = ?",
                    new String[]{String.valueOf(idVenda)});

            if(dados.moveToFirst()){
                return dados.getInt(0);
            }
        } finally {
            if (dados != null) dados.close();
            dbSQLite.close();
        }
        return 1;
    }

    /**
     * Removes every item of the sale, not a single one; the two-argument overload below targets
     * one item.
     */
    public void deleteItem(int idVenda){
        try {
            dbSQLite = conexaoDb.getReadableDatabase();
            dbSQLite.delete("venda_item","id_venda = ?", new String[]{String.valueOf(idVenda)});
        } finally {
            dbSQLite.close();
        }
    }

    /**
     * Reports whether any item, in any sale, already references this ID_ABAST; a count of 1 or
     * more gives true.
     */
    public boolean isBloqueado(int idAbast){
        StringBuffer sql = new StringBuffer();
        sql.append(" Select count(*) as qtd  ");
        sql.append(" from venda_item             ");
        sql.append(" where id_abast = ?          ");

        Cursor dados = null;
        try{
            dbSQLite = conexaoDb.getReadableDatabase();
            dados = dbSQLite.rawQuery(sql.toString(), new String[]{String.valueOf(idAbast)});

            if (dados.moveToFirst()) return dados.getInt(0) > 0;
        } finally {
            if (dados != null) dados.close();
            dbSQLite.close();
        }

        return false;

    }

    /**
     * Sums the items' TOTAL column as stored, without subtracting VL_DESCONTO.
     */
    public double getTotVenda(int idVenda){
        StringBuffer sql = new StringBuffer();
        sql.append(" Select sum(total) as total  ");
        sql.append(" from venda_item             ");
        sql.append(" where id_venda = ?          ");

        try {
            dbSQLite = conexaoDb.getReadableDatabase();
            Cursor dados = dbSQLite.rawQuery(sql.toString(), new String[]{String.valueOf(idVenda)});
            if(dados.moveToFirst()){
                return dados.getDouble(0);
            }
        } finally {
            dbSQLite.close();
        }
        return 0;
    }

    public void deleteItem(int idVenda, int nitem){

        try {
            dbSQLite = conexaoDb.getWritableDatabase();
            dbSQLite.delete("venda_item", "id_venda = ? and nitem = ?", new String[] {String.valueOf(idVenda),
                    String.valueOf(nitem)});
        } finally {
            dbSQLite.close();
        }
    }

    /**
     * Builds one VItem per row, reading columns by position, so the select list order must match
     * the getter indexes. QTDE, UNITARIO and TOTAL are read with getFloat and carry only float
     * precision. No ORDER BY is given, so item order follows the database.
     */
    public List<VItem> getByVenda(int idVenda){
        StringBuffer sql = new StringBuffer();
        List<VItem> itens = new ArrayList<>();
        sql.append("Select id_venda, nitem, codprod, id_abast, qtde, unitario, total, bico, desc_prod, vl_desconto from venda_item ");
        sql.append("where id_venda = ? ");

        try {
            dbSQLite = conexaoDb.getReadableDatabase();
            Cursor dados = dbSQLite.rawQuery(sql.toString(), new String[] {String.valueOf(idVenda)});

            while (dados.moveToNext())  {
                VItem item = new VItem();
                item.setIdVenda(dados.getInt(0));
                item.setNitem(dados.getInt(1));
                item.setCodProd(dados.getInt(2));
                item.setIdAbast(dados.getInt(3));
                item.setQtde(dados.getFloat(4));
                item.setUnitario(dados.getFloat(5));
                item.setTotal(dados.getFloat(6));
                item.setBico(dados.getInt(7));
                item.setDescProd(dados.getString(8));
                item.setVlDesconto(dados.getDouble(9));

                itens.add(item);
            }
        } finally {
            dbSQLite.close();
        }

        return itens;
    }
}
