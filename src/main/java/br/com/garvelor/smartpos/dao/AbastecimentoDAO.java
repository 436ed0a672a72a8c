/*
 * Reads and writes rows of the abastecimentos SQLite table through a ConexaoDb helper created per
 * instance, with many calls matching rows by the controle column. Each method opens a readable or
 * writable database into the shared dbSQLite field and closes a handle in a finally block, so no
 * connection outlives a call. A row starts with insert, which stores STATUS PENDENTE and writes no
 * id_venda. updateIdVenda then ties it to a sale, which drops it from getByBico and
 * qtdAbastPendente, and ClearIdVenda undoes that link for a whole sale. The readers map cursor
 * columns by position into Abastecimento beans and turn 'S' flags into booleans.
 */
package br.com.garvelor.smartpos.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import br.com.garvelor.smartpos.beans.Abastecimento;
import br.com.garvelor.smartpos.conexao.ConexaoDb;
import br.com.garvelor.smartpos.util.Util;

import java.util.ArrayList;
import java.util.List;

public class AbastecimentoDAO {

    /**
     * This connection helper is built from the context in the constructor, unlike ConfigDAO, which
     * takes the helper held by the application object.
     */
    private ConexaoDb conexaoDb;
    /**
     * Holds only the handle of the call in progress, since each method reassigns it before use;
     * two overlapping calls on one instance would share and close the same field.
     */
    private SQLiteDatabase dbSQLite;
    private Context contexto;

    public AbastecimentoDAO(Context contexto) {
        this.contexto = contexto;
        conexaoDb = new ConexaoDb(contexto);
    }

    /**
     * Sets id_venda back to null on every row tied to the given sale, so those rows count again in
     * qtdAbastPendente and reappear in getByBico; a sale id with no rows changes nothing.
     */
    public void ClearIdVenda(int idVenda) {
        try {
            dbSQLite = conexaoDb.getWritableDatabase();
            dbSQLite.execSQL("Update abastecimentos set id_venda = null where id_venda = ? ", new String[]{String.valueOf(idVenda)});
        } finally {
            dbSQLite.close();
        }
    }

    /**
     * Existence check by controle. count(*) always yields exactly one row, so the false branch of
     * moveToFirst is only a guard. This overloads getByControle(long), which returns the record
     * instead; an int argument selects this boolean version.
     */
    public boolean getByControle(int controle) {
        dbSQLite = conexaoDb.getReadableDatabase();
        Cursor dados = dbSQLite.rawQuery("Select count(*) as qtd from abastecimentos where controle = ? ",new String[]{String.valueOf(controle)});
        try {
            if (!dados.moveToFirst()) {
                return false;
            } else {
                return dados.getInt(0) > 0;
            }
        } finally {
            dados.close();
            dbSQLite.close();
        }
    }

    /**
     * Counts rows of the bico not yet tied to a sale, using the same filter as getByBico but
     * without its cap of ten. For example, 12 open rows give 12 here, while getByBico returns 10
     * of them.
     */
    public int qtdAbastPendente(int idBico) {
        Cursor dados = null;
        try {
            dbSQLite = conexaoDb.getReadableDatabase();
            dados = dbSQLite.rawQuery("select count(*) as qtd from abastecimentos where bico = ? and id_venda is null", new String[]{String.valueOf(idBico)});
            if (!dados.moveToFirst()) {
                return 0;
            } else {
                return dados.getInt(0);
            }
        } finally {
            // The cursor is still null if opening the database or running the query throws, hence
            // the check before closing it.
            if (dados != null) dados.close();
            dbSQLite.close();
        }
    }

    /**
     * Returns up to ten rows of the bico that still have no id_venda, newest horas first, or an
     * empty list when none match.
     */
    public List<Abastecimento> getByBico(int idBico) {

        List<Abastecimento> abastecimentosList = new ArrayList<Abastecimento>();
        StringBuffer sql = new StringBuffer();
        // Each fragment ends in spaces so the appended parts never run together into a single
        // token.
        sql.append(" Select id, data, horas, controle, qtde, bico, total, registro, terminal,               ");
        sql.append("nome_frentista, desc_prod, preco, codprod, txid, id_frentista, identified, dh_insert,   ");
        // coalesce turns a null pontuado into 'N', so such rows read as not pontuado.
        sql.append("resgatado, vl_desconto, doc_resgate, vl_dinheiro, vl_pix, vl_credito, vl_debito, coalesce(pontuado,'N') as pontuado ");
        sql.append("from abastecimentos where bico = ? and id_venda is null                                 ");
        // limit 0,10 skips no rows and caps the result at ten.
        sql.append("order by horas desc limit 0,10                                                          ");

        try {
            dbSQLite = conexaoDb.getReadableDatabase();
            Cursor dados = dbSQLite.rawQuery(sql.toString(), new String[]{String.valueOf(idBico)});
            while (dados.moveToNext()) {
                Abastecimento abastecimento = new Abastecimento();
                // Getter indexes follow this query's select order. Here resgatado is column 17 and
                // vl_desconto is 18, the reverse of getById and getByControle(long).
                abastecimento.setId(dados.getInt(0));
                abastecimento.setData(Util.ConverteDate(dados.getString(1)));
                abastecimento.setHoras(Util.StrToTimeStamp(dados.getString(2)));
                abastecimento.setControle(dados.getInt(3));
                abastecimento.setQtde(dados.getFloat(4));
                abastecimento.setBico(dados.getInt(5));
                abastecimento.setTotal(dados.getDouble(6));
                abastecimento.setRegistro(dados.getInt(7));
                abastecimento.setTerminal(dados.getInt(8));
                abastecimento.setNomeFrentista(dados.getString(9));
                abastecimento.setDescProd(dados.getString(10));
                abastecimento.setPreco(dados.getFloat(11));
                abastecimento.setCodProd(dados.getInt(12));
                abastecimento.setTxid(dados.getString(13));
                abastecimento.setIdFrentista(dados.getInt(14));
                abastecimento.setIdentified(dados.getString(15));
                // dh_insert may be null; it is parsed only when present, and otherwise its setter
                // is not called.
                if (dados.getString(16) != null) {
                    abastecimento.setDhInsert(Util.StrToTimeStamp(dados.getString(16)));
                }
                // Only the exact text 'S' maps to true. 'N', the empty string that update writes,
                // and null all read as false.
                abastecimento.setResgatado("S".equals(dados.getString(17)));
                abastecimento.setVlDesconto(dados.getDouble(18));
                abastecimento.setDocResgate(dados.getString(19));
                abastecimento.setVlDinheiro(dados.getDouble(20));
                abastecimento.setVlPix(dados.getDouble(21));
                abastecimento.setVlCredito(dados.getDouble(22));
                abastecimento.setVlDebito(dados.getDouble(23));
                abastecimento.setPontuado("S".equals(dados.getString(24)));
                abastecimentosList.add(abastecimento);
            }
            dados.close();
        } finally {
            dbSQLite.close();
        }

        return abastecimentosList;
    }

    /**
     * The argument is matched against the controle column, not id, in the same query as
     * getByControle(long). When no row matches, the method returns the Abastecimento from its
     * no-arg constructor with no setter called, never null, so a null test cannot detect a miss.
     */
    public Abastecimento getById(int id) {

        StringBuffer sql = new StringBuffer();
        Abastecimento abastecimento = new Abastecimento();
        sql.append("Select id, data, horas, controle, qtde, bico, total, registro, terminal,               ");
        sql.append("nome_frentista, desc_prod, preco, codprod, txid, id_frentista, identified, dh_insert,  ");
        sql.append("vl_desconto, resgatado, doc_resgate, vl_dinheiro, vl_pix, vl_credito, vl_debito, coalesce(pontuado,'N') as pontuado        ");
        sql.append("from abastecimentos where controle = ?                                                 ");
        try {
            dbSQLite = conexaoDb.getReadableDatabase();
            Cursor dados = dbSQLite.rawQuery(sql.toString(), new String[]{String.valueOf(id)});
            if (dados.moveToFirst()) {
                abastecimento.setId(dados.getInt(0));
                abastecimento.setData(Util.ConverteDate(dados.getString(1)));
                abastecimento.setHoras(Util.StrToTimeStamp(dados.getString(2)));
                abastecimento.setControle(dados.getInt(3));
                abastecimento.setQtde(dados.getFloat(4));
                abastecimento.setBico(dados.getInt(5));
                abastecimento.setTotal(dados.getDouble(6));
                abastecimento.setRegistro(dados.getInt(7));
                abastecimento.setTerminal(dados.getInt(8));
                abastecimento.setNomeFrentista(dados.getString(9));
                abastecimento.setDescProd(dados.getString(10));
                abastecimento.setPreco(dados.getFloat(11));
                abastecimento.setCodProd(dados.getInt(12));
                abastecimento.setTxid(dados.getString(13));
                abastecimento.setIdFrentista(dados.getInt(14));
                abastecimento.setIdentified(dados.getString(15));
                if (dados.getString(16) != null) {
                    abastecimento.setDhInsert(Util.StrToTimeStamp(dados.getString(16)));
                }
                // In this select list vl_desconto is column 17 and resgatado is 18.
                abastecimento.setVlDesconto(dados.getDouble(17));
                abastecimento.setResgatado("S".equals(dados.getString(18)));
                abastecimento.setDocResgate(dados.getString(19));
                abastecimento.setVlDinheiro(dados.getDouble(20));
                abastecimento.setVlPix(dados.getDouble(21));
                abastecimento.setVlCredito(dados.getDouble(22));
                abastecimento.setVlDebito(dados.getDouble(23));
                abastecimento.setPontuado("S".equals(dados.getString(24)));
            }
        } finally {
            dbSQLite.close();
        }
        return abastecimento;
    }

    /**
     * Uses the same query and column mapping as getById but takes a long. It returns an unfilled
     * Abastecimento rather than null when the controle is absent.
     */
    public Abastecimento getByControle(long id) {

        StringBuffer sql = new StringBuffer();
        Abastecimento abastecimento = new Abastecimento();
        sql.append("Select id, data, horas, controle, qtde, bico, total, registro, terminal,               ");
        sql.append("nome_frentista, desc_prod, preco, codprod, txid, id_frentista, identified, dh_insert,  ");
        sql.append("vl_desconto, resgatado, doc_resgate, vl_dinheiro, vl_pix, vl_credito, vl_debito, coalesce(pontuado,'N') as pontuado        ");
        sql.append("from abastecimentos where controle = ?                                                 ");
        try {
            dbSQLite = conexaoDb.getReadableDatabase();
            Cursor dados = dbSQLite.rawQuery(sql.toString(), new String[]{String.valueOf(id)});
            if (dados.moveToFirst()) {
                abastecimento.setId(dados.getInt(0));
                abastecimento.setData(Util.ConverteDate(dados.getString(1)));
                abastecimento.setHoras(Util.StrToTimeStamp(dados.getString(2)));
                abastecimento.setControle(dados.getInt(3));
                abastecimento.setQtde(dados.getFloat(4));
                abastecimento.setBico(dados.getInt(5));
                abastecimento.setTotal(dados.getDouble(6));
                abastecimento.setRegistro(dados.getInt(7));
                abastecimento.setTerminal(dados.getInt(8));
                abastecimento.setNomeFrentista(dados.getString(9));
                abastecimento.setDescProd(dados.getString(10));
                abastecimento.setPreco(dados.getFloat(11));
                abastecimento.setCodProd(dados.getInt(12));
                abastecimento.setTxid(dados.getString(13));
                abastecimento.setIdFrentista(dados.getInt(14));
                abastecimento.setIdentified(dados.getString(15));
                if (dados.getString(16) != null) {
                    abastecimento.setDhInsert(Util.StrToTimeStamp(dados.getString(16)));
                }
                abastecimento.setVlDesconto(dados.getDouble(17));
                abastecimento.setResgatado("S".equals(dados.getString(18)));
                abastecimento.setDocResgate(dados.getString(19));
                abastecimento.setVlDinheiro(dados.getDouble(20));
                abastecimento.setVlPix(dados.getDouble(21));
                abastecimento.setVlCredito(dados.getDouble(22));
                abastecimento.setVlDebito(dados.getDouble(23));
                abastecimento.setPontuado("S".equals(dados.getString(24)));
            }
        } finally {
            dbSQLite.close();
        }
        return abastecimento;
    }

    /**
     * Returns the identified value of the row with this controle, or an empty string when no row
     * matches.
     */
    public String getIdentified(int idAbast) {
        try {
            dbSQLite = conexaoDb.getReadableDatabase();
            Cursor dados = dbSQLite.rawQuery("Select identified from abastecimentos where controle = ?", new String[]{String.valueOf(idAbast)});
            if (!dados.moveToFirst()) {
                return "";
            } else {
                return dados.getString(0);
            }
        } finally {
            dbSQLite.close();
        }
    }

    /**
     * Rewrites the row whose controle equals the bean's controle and returns the number of rows
     * changed, 0 when none match. Fields are copied selectively so a partly filled bean does not
     * erase stored data: data, horas, dh_insert and doc_resgate are written only when set. STATUS
     * is always reset to PENDENTE.
     */
    public long update(Abastecimento abastecimento) {
        try {
            dbSQLite = conexaoDb.getWritableDatabase();
            ContentValues values = new ContentValues();

            if (abastecimento.getData() != null) {
                values.put("DATA", Util.FormatDateBD(abastecimento.getData()));
            }
            if (abastecimento.getHoras() != null) {
                values.put("HORAS", Util.TimeStampToStr(abastecimento.getHoras()));
            }
            values.put("QTDE", abastecimento.getQtde());
            values.put("BICO", abastecimento.getBico());
            values.put("TOTAL", abastecimento.getTotal());
            values.put("PRECO", abastecimento.getPreco());
            values.put("REGISTRO", abastecimento.getRegistro());
            values.put("TERMINAL", abastecimento.getTerminal());
            values.put("NOME_FRENTISTA", abastecimento.getNomeFrentista());
            values.put("DESC_PROD", abastecimento.getDescProd());
            values.put("STATUS", "PENDENTE");
            values.put("CODPROD", abastecimento.getCodProd());
            values.put("ID_FRENTISTA", abastecimento.getIdFrentista());
            values.put("IDENTIFIED", abastecimento.getIdentified());
            values.put("VL_DESCONTO", abastecimento.getVlDesconto());
            // RESGATADO and PONTUADO are written as 'S' or an empty string, while insert writes
            // 'N'; the readers treat both as false.
            values.put("RESGATADO", (abastecimento.isResgatado() ? "S" : ""));
            values.put("PONTUADO", (abastecimento.isPontuado() ? "S" : ""));
            // An amount of zero or less is skipped and never overwrites the stored one. For
            // example, a bean with vl_pix 0 keeps the stored vl_pix, so this method cannot clear a
            // payment to zero.
            if (abastecimento.getVlDinheiro() > 0) {
                values.put("VL_DINHEIRO", abastecimento.getVlDinheiro());
            }
            if (abastecimento.getVlPix() > 0) {
                values.put("VL_PIX", abastecimento.getVlPix());
            }
            if (abastecimento.getVlCredito() > 0) {
                values.put("VL_CREDITO", abastecimento.getVlCredito());
            }
            if (abastecimento.getVlDebito() > 0) {
                values.put("VL_DEBITO", abastecimento.getVlDebito());
            }
            if (abastecimento.getDhInsert() != null) {
                values.put("DH_INSERT", Util.TimeStampToStr(abastecimento.getDhInsert()));
            }
            // A null or empty doc_resgate is skipped, which keeps any stored value.
            if (abastecimento.getDocResgate() != null && !"".equals(abastecimento.getDocResgate())) {
                values.put("DOC_RESGATE", abastecimento.getDocResgate());
            }

            // controle is the match key and is never itself rewritten.
            return dbSQLite.update("abastecimentos", values, "controle = ?", new String[]{String.valueOf(abastecimento.getControle())});

        } finally {
            dbSQLite.close();
        }
    }

    /**
     * Adds a row with STATUS PENDENTE, RESGATADO 'N' and no id_venda written. It returns the new
     * row id, or -1 when SQLite rejects the row.
     */
    public long insert(Abastecimento abastecimento) {

        try {
            dbSQLite = conexaoDb.getWritableDatabase();
            ContentValues values = new ContentValues();
            // Unlike update, DATA is always put here, with no null check on the bean's date.
            values.put("DATA", Util.FormatDateBD(abastecimento.getData()));
            if (abastecimento.getHoras() != null) {
                values.put("HORAS", Util.TimeStampToStr(abastecimento.getHoras()));
            }
            values.put("CONTROLE", abastecimento.getControle());
            values.put("QTDE", abastecimento.getQtde());
            values.put("BICO", abastecimento.getBico());
            values.put("TOTAL", abastecimento.getTotal());
            values.put("PRECO", abastecimento.getPreco());
            values.put("REGISTRO", abastecimento.getRegistro());
            values.put("TERMINAL", abastecimento.getTerminal());
            values.put("NOME_FRENTISTA", abastecimento.getNomeFrentista());
            values.put("DESC_PROD", abastecimento.getDescProd());
            values.put("STATUS", "PENDENTE");
            values.put("CODPROD", abastecimento.getCodProd());
            values.put("ID_FRENTISTA", abastecimento.getIdFrentista());
            values.put("IDENTIFIED", abastecimento.getIdentified());
            values.put("RESGATADO", "N");
            values.put("PONTUADO", (abastecimento.isPontuado() ? "S" : "N"));

            // All four payment amounts are stored as given, zeros included; only update skips
            // amounts that are not positive.
            values.put("VL_DINHEIRO", abastecimento.getVlDinheiro());
            values.put("VL_PIX", abastecimento.getVlPix());
            values.put("VL_CREDITO", abastecimento.getVlCredito());
            values.put("VL_DEBITO", abastecimento.getVlDebito());
            if (abastecimento.getDhInsert() != null) {
                values.put("DH_INSERT", Util.TimeStampToStr(abastecimento.getDhInsert()));
            }
            return dbSQLite.insert("abastecimentos", null, values);

        } finally {
            dbSQLite.close();
        }
    }

    /**
     * True when the bico has at least one row with STATUS PENDENTE. Both insert and update set
     * that status and nothing in this class sets another, so rows tied to a sale by updateIdVenda
     * still count here, unlike in qtdAbastPendente.
     */
    public boolean existeAbastecimento(int bico) {
        try {
            dbSQLite = conexaoDb.getReadableDatabase();
            Cursor dados = dbSQLite.rawQuery("Select count(*) as qtd from abastecimentos where status = 'PENDENTE' and bico = ?", new String[]{String.valueOf(bico)});

            if (!dados.moveToFirst()) {
                return false;
            } else {
                return dados.getInt(0) > 0;
            }

        } finally {
            dbSQLite.close();
        }
    }

    /**
     * Ties the row whose controle equals idAbast to sale idVenda. This removes it from getByBico
     * and qtdAbastPendente until ClearIdVenda runs for that sale.
     */
    public void updateIdVenda(int idVenda, int idAbast) {
        ContentValues values = new ContentValues();
        values.put("ID_VENDA", idVenda);
        try {
            dbSQLite = conexaoDb.getWritableDatabase();
            dbSQLite.update("abastecimentos", values, "controle= ?", new String[]{String.valueOf(idAbast)});
        } finally {
            dbSQLite.close();
        }
    }

    /**
     * Stores txid on the row matched by controle; the readers return it from column 13.
     */
    public void updateTxid(int id, String txid) {
        ContentValues values = new ContentValues();
        values.put("TXID", txid);

        try {
            dbSQLite = conexaoDb.getWritableDatabase();
            dbSQLite.update("abastecimentos", values, "CONTROLE = ?", new String[]{String.valueOf(id)});
        } finally {
            dbSQLite.close();
        }
    }

    /**
     * The parameter shadows the field: the database opened here goes into this.dbSQLite, while
     * delete and close act on the handle the caller passed. The delete removes every row of
     * abastecimentos.
     */
    public void deleteAll(SQLiteDatabase dbSQLite) throws SQLiteException {
        try {
            this.dbSQLite = conexaoDb.getWritableDatabase();
            dbSQLite.delete("abastecimentos", null, null);
        } finally {
            dbSQLite.close();
        }
    }

    /**
     * Removes the row with this controle; when nothing matches, nothing is deleted.
     */
    public void deleteByControle(int controle) throws SQLiteException {
        try {
            dbSQLite = conexaoDb.getWritableDatabase();
            dbSQLite.delete("abastecimentos", "controle = ?", new String[]{String.valueOf(controle)});
        } finally {
            dbSQLite.close();
        }
    }

    /**
     * Removes every row of the bico, whether it is tied to a sale or not.
     */
    public void deleteByBico(int bico) throws SQLiteException {
        try {
            dbSQLite = conexaoDb.getWritableDatabase();
            StringBuffer whereBuilder = new StringBuffer();
            whereBuilder.append(" BICO = ?  ");
            dbSQLite.delete("abastecimentos", whereBuilder.toString(), new String[]{String.valueOf(bico)});
        } finally {
            dbSQLite.close();
        }
    }
}
