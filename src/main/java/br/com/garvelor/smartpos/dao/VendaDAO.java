/*
 * Persists sales in the SQLite table vendas and loads them back with their items, which come from
 * a VItemDAO built from the same context. A sale is created by insert, which stamps today's date
 * and reads back the generated id. It is later changed by update, whose optional fields are
 * written only when set, and by updateDescontoVenda, which copies the items' summed discount into
 * the sale. The queries sort sales by two markers: PAGO equal to "pago" and a non-blank TXID.
 * Pending sales are those not paid and not PONTUADO. Each method opens a fresh handle through
 * ConexaoDb into the shared dbSQLite field and closes it in finally.
 */
package br.com.garvelor.smartpos.dao;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import br.com.garvelor.smartpos.beans.Repositorio;
import br.com.garvelor.smartpos.beans.Venda;
import br.com.garvelor.smartpos.conexao.ConexaoDb;
import br.com.garvelor.smartpos.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class VendaDAO {
    private SQLiteDatabase dbSQLite;
    private ConexaoDb conexaoDb;
    private Context contexto;
    private VItemDAO vItemDAO;
    private Repositorio repositorio;

    /**
     * The context must be an Activity whose Application is a Repositorio; any other context fails
     * the casts with a ClassCastException. insert needs repositorio for the equipment name.
     */
    public VendaDAO(Context ctx, SQLiteDatabase sqLiteDatabase){
        this.conexaoDb = new ConexaoDb(ctx);
        this.contexto = ctx;
        this.dbSQLite = sqLiteDatabase;
        this.vItemDAO = new VItemDAO(ctx, sqLiteDatabase);
        repositorio = (Repositorio) ((Activity)ctx).getApplication();
    }

    /**
     * last_insert_rowid() reports the last insert made on the connection. For this reason insert
     * calls this method inside its try block, before its finally closes the handle. If the query
     * returns no row, 0 is used.
     */
    private int lastInsertId(){
        Cursor cursor = null;
        try {
            dbSQLite = conexaoDb.getReadableDatabase();
            cursor = dbSQLite.rawQuery("SELECT last_insert_rowid() as id", null);
            if (cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        } finally {
            if (cursor != null) cursor.close();
            dbSQLite.close();
        }
        return 0;
    }

    /**
     * TOTAL, VL_DESCONTO and PONTUADO are always written; every other column is written only when
     * the bean holds a value, so blank or zero fields leave the stored column unchanged.
     */
    public void update(Venda v){
        ContentValues cv = new ContentValues();
        try{
            dbSQLite = conexaoDb.getWritableDatabase();
            cv.put("TOTAL", v.getTotal());
            if (v.getIdCliente() > 0) cv.put("ID_CLIENTE", v.getIdCliente());
            if (v.getNomeCliente() != null && !"".equals(v.getNomeCliente())) cv.put("NOME_CLIENTE", v.getNomeCliente());
            if (v.getPlaca() != null && !"".equals(v.getPlaca())) cv.put("PLACA", v.getPlaca());
            if (v.getKm() > 0) cv.put("KM", v.getKm());

            // These two checks only exclude the empty string, so a null TXID or QR_CODE is put and
            // stores NULL.
            if (!"".equals(v.getTxid())) cv.put("TXID", v.getTxid());
            if (!"".equals(v.getQrCode())) cv.put("QR_CODE", v.getQrCode());
            if (v.getDtValidade() != null) cv.put("VALIDADE", Util.FormatDateBD(v.getDtValidade()));
            // Any non-empty PAGO value is stored as the literal "pago", which is the exact value
            // the queries below compare against.
            if (v.getPago() != null && !"".equals(v.getPago())) cv.put("PAGO", "pago");
            if (v.getPagador() != null && !"".equals(v.getPagador())) cv.put("PAGADOR", v.getPagador());
            // ENVIADO is only ever set to "S" here; a false flag leaves the stored value as it
            // was.
            if (v.isEnviado()) cv.put("ENVIADO", "S");
            if (!"".equals(v.getCpfConsumidor()) && v.getCpfConsumidor() != null) cv.put("CPF_CONSUMIDOR", v.getCpfConsumidor());
            if (!"".equals(v.getNomeConsumidor()) && v.getNomeConsumidor() != null) cv.put("NOME_CONSUMIDOR", v.getNomeConsumidor());

            if (v.getHoras() != null) cv.put("HORAS", Util.TimeToStr(v.getHoras()));
            if (v.getDoc123Bonus() != null && !"".equals(v.getDoc123Bonus())) cv.put("DOC_123BONUS", v.getDoc123Bonus());

            if (v.getDadosJson() != null && !"".equals(v.getDadosJson())) cv.put("DADOS_JSON", v.getDadosJson());
            cv.put("VL_DESCONTO", v.getVlDesconto());

            cv.put("PONTUADO", v.isPontuado() ? "S" : "N");

            dbSQLite.update("vendas", cv, "id = ?", new String[]{String.valueOf(v.getId())});
        } finally {
            dbSQLite.close();
        }
    }

    /**
     * Takes only the creation fields from the bean: the current date as yyyy-MM-dd, the consumer
     * data, DOC_123BONUS, the configured equipment name, PONTUADO and a zero discount.
     * insertOrThrow lets a failed insert surface as an exception, and the finally block still
     * closes the handle. On success the bean receives the new row id.
     */
    public void insert(Venda v) throws SQLiteException {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        ContentValues cv = new ContentValues();

        try {
            dbSQLite = conexaoDb.getWritableDatabase();

            cv.put("DATA", f.format(new Date()));
            if (!"".equals(v.getCpfConsumidor()) && v.getCpfConsumidor() != null) cv.put("CPF_CONSUMIDOR", v.getCpfConsumidor());
            if (!"".equals(v.getNomeConsumidor()) && v.getNomeConsumidor() != null) cv.put("NOME_CONSUMIDOR", v.getNomeConsumidor());
            if (!"".equals(v.getDoc123Bonus()) && v.getDoc123Bonus() != null) cv.put("DOC_123BONUS", v.getDoc123Bonus());

            if (!"".equals(v.getDoc123Bonus()) && v.getDoc123Bonus() != null) cv.put("DOC_123BONUS", v.getDoc123Bonus());

            cv.put("EQUIPAMENTO", repositorio.getConfig().getEmpName());
            cv.put("PONTUADO", v.isPontuado() ? "S" : "N");
            cv.put("VL_DESCONTO", 0);

            dbSQLite.insertOrThrow("vendas", null, cv);
            v.setId(lastInsertId());
        } finally {
           dbSQLite.close();
        }
    }

    /**
     * Loads the first sale that is neither paid nor PONTUADO, which is the same condition
     * existeVendaPendentePagamento counts. There is no ORDER BY, so with several matches the row
     * chosen is up to the database. If nothing matches, a new Venda with unset fields is returned.
     * VALIDADE is parsed only when it is non-empty, and the items are loaded by the sale id.
     */
    public Venda getVendaPendentePagamento(){
        Venda v = new Venda();

        try{
            dbSQLite = conexaoDb.getReadableDatabase();

            StringBuffer sql = new StringBuffer();
            sql.append("Select ID, TOTAL, ID_CLIENTE, NOME_CLIENTE, PLACA, KM, TXID, QR_CODE, ");
            sql.append("VALIDADE, PAGO, ENVIADO, PAGADOR, CPF_CONSUMIDOR, NOME_CONSUMIDOR, DOC_123BONUS, PONTUADO, ");
            sql.append("VL_DESCONTO from vendas where coalesce(pago, '') <> 'pago' and coalesce(PONTUADO, 'N') <> 'S' ");

            Cursor dados = dbSQLite.rawQuery(sql.toString(), null);

            if (dados.moveToFirst()) {
                v.setId(dados.getInt(0));
                v.setTotal(dados.getDouble(1));
                v.setIdCliente(dados.getInt(2));
                v.setNomeCliente(dados.getString(3));
                v.setPlaca(dados.getString(4));
                v.setKm(dados.getInt(5));
                v.setTxid(dados.getString(6));
                v.setQrCode(dados.getString(7));
                if(dados.getString(8) != null && !"".equals(dados.getString(8))) v.setDtValidade(Util.ConverteDate(dados.getString(8)));
                v.setPago(dados.getString(9));
                v.setEnviado("S".equals(dados.getString(10)));
                v.setPagador(dados.getString(11));
                v.setCpfConsumidor(dados.getString(12));
                v.setNomeConsumidor(dados.getString(13));
                v.setItens(vItemDAO.getByVenda(v.getId()));
                v.setDoc123Bonus(dados.getString(14));
                v.setPontuado("S".equals(dados.getString(15)));
                v.setVlDesconto(dados.getDouble(16));
            }
        } finally {
            dbSQLite.close();
        }

        return v;
    }

    /**
     * Lists sales with a non-blank TXID whose DATA lies between the two dates. Both dates are
     * formatted as yyyy-MM-dd, so the text comparison follows calendar order. The list is sorted
     * by date ascending and, within a day, by time descending. QR_CODE is selected but not copied
     * into the beans.
     */
    public List<Venda> getVendaEfetivada(Date datai, Date dataf, String hInicial, String hFinal){
        List<Venda> vendaList = new ArrayList<>();

        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");

        String xDatai;
        String xDataf;

        try{

            dbSQLite = conexaoDb.getReadableDatabase();

            xDatai = f.format(datai);
            xDataf = f.format(dataf);

            List<String> args = new ArrayList<>();
            args.add(xDatai);
            args.add(xDataf);

            StringBuffer sql = new StringBuffer();
            sql.append("Select ID, TOTAL, ID_CLIENTE, NOME_CLIENTE, PLACA, KM, TXID, QR_CODE, ");
            sql.append("VALIDADE, PAGO, ENVIADO, PAGADOR, CPF_CONSUMIDOR, NOME_CONSUMIDOR, HORAS, DATA, DOC_123BONUS, PONTUADO, VL_DESCONTO ");
            sql.append("from vendas where trim(coalesce(TXID, '')) <> '' and data between ? and ? ");

            // The time filter applies only when both bounds hold more than an empty field or a
            // lone ":". For example, "08:30" and "12:00" become "08:30:00" and "12:00:00" and are
            // compared against the first five characters (HH:MM) of HORAS as a time.
            if(hInicial != null && !"".equals(hInicial) && !":".equals(hInicial.trim()) && hFinal != null
                    && !"".equals(hFinal) && !":".equals(hFinal.trim())){
                sql.append("and Time( substr(horas,1,5)) between ? and ? ");
                args.add(hInicial + ":00");
                args.add(hFinal + ":00");
            }

            sql.append("order by DATA, HORAS DESC");

            Cursor dados = dbSQLite.rawQuery(sql.toString(), args.toArray(new String[0]));
            while (dados.moveToNext()){
                Venda v = new Venda();
                v.setId(dados.getInt(0));
                v.setTotal(dados.getDouble(1));
                v.setIdCliente(dados.getInt(2));
                v.setNomeCliente(dados.getString(3));
                v.setPlaca(dados.getString(4));
                v.setKm(dados.getInt(5));
                v.setTxid(dados.getString(6));
                if(dados.getString(8) != null && !"".equals(dados.getString(8))) v.setDtValidade(Util.ConverteDate(dados.getString(8)));
                v.setPago(dados.getString(9));
                v.setEnviado("S".equals(dados.getString(10)));
                v.setPagador(dados.getString(11));
                v.setCpfConsumidor(dados.getString(12));
                v.setNomeConsumidor(dados.getString(13));
                v.setHoras(Util.StrToTime(dados.getString(14)));
                v.setData(Util.ConverteDate(dados.getString(15)));
                v.setItens(vItemDAO.getByVenda(v.getId()));
                v.setDoc123Bonus(dados.getString(16));
                v.setPontuado("S".equals(dados.getString(17)));
                v.setVlDesconto(dados.getDouble(18));
                vendaList.add(v);
            }
        } finally {
            dbSQLite.close();
        }
        return vendaList;
    }

    /**
     * Lists sales that carry a TXID but are not yet marked "pago", with no date or time filter, in
     * the same order as getVendaEfetivada.
     */
    public List<Venda> getVendaNaoEfetivada(){
        List<Venda> vendaList = new ArrayList<>();

        try{

            dbSQLite = conexaoDb.getReadableDatabase();

            StringBuffer sql = new StringBuffer();
            sql.append("Select ID, TOTAL, ID_CLIENTE, NOME_CLIENTE, PLACA, KM, TXID, QR_CODE, ");
            sql.append("VALIDADE, PAGO, ENVIADO, PAGADOR, CPF_CONSUMIDOR, NOME_CONSUMIDOR, HORAS, DATA, DOC_123BONUS, PONTUADO, VL_DESCONTO ");
            sql.append("from vendas where trim(coalesce(TXID, '')) <> '' and coalesce(pago, '') <> 'pago' ");
            sql.append("order by DATA, HORAS DESC");

            Cursor dados = dbSQLite.rawQuery(sql.toString(), null);
            while (dados.moveToNext()){
                Venda v = new Venda();
                v.setId(dados.getInt(0));
                v.setTotal(dados.getDouble(1));
                v.setIdCliente(dados.getInt(2));
                v.setNomeCliente(dados.getString(3));
                v.setPlaca(dados.getString(4));
                v.setKm(dados.getInt(5));
                v.setTxid(dados.getString(6));
                if(dados.getString(8) != null && !"".equals(dados.getString(8))) v.setDtValidade(Util.ConverteDate(dados.getString(8)));
                v.setPago(dados.getString(9));
                v.setEnviado("S".equals(dados.getString(10)));
                v.setPagador(dados.getString(11));
                v.setCpfConsumidor(dados.getString(12));
                v.setNomeConsumidor(dados.getString(13));
                v.setHoras(Util.StrToTime(dados.getString(14)));
                v.setData(Util.ConverteDate(dados.getString(15)));
                v.setItens(vItemDAO.getByVenda(v.getId()));
                v.setDoc123Bonus(dados.getString(16));
                v.setPontuado("S".equals(dados.getString(17)));
                v.setVlDesconto(dados.getDouble(18));
                vendaList.add(v);
            }
        } finally {
            dbSQLite.close();
        }
        return vendaList;
    }

    /**
     * Returns the net amount, TOTAL minus VL_DESCONTO with a NULL discount taken as 0, over paid
     * sales with a TXID in the date range. For example, a total of 100.00 with a discount of 5.00
     * counts as 95.00.
     */
    public double getTotVendaEfetivada(Date datai, Date dataf, String hInicial, String hFinal){
        // The colons are stripped only to test for emptiness, so an input such as " : " disables
        // the time filter. When the filter applies, the original strings are the ones bound, with
        // ":00" appended.
        String hInicialLimpo = "";
        if(hInicial != null){
            hInicialLimpo = hInicial.replace(":","").trim();
        }

        String hFinalLimpo = "";
        if(hFinal != null){
            hFinalLimpo = hFinal.replace(":","").trim();
        }

        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");

        String xDatai;
        String xDataf;

        try{
            dbSQLite = conexaoDb.getReadableDatabase();

            xDatai = f.format(datai);
            xDataf = f.format(dataf);

            List<String> args = new ArrayList<>();
            args.add(xDatai);
            args.add(xDataf);

            StringBuffer sql = new StringBuffer();
            sql.append("Select sum(TOTAL - COALESCE(VL_DESCONTO,0)) as total ");
            sql.append("from vendas where coalesce(pago, '') = 'pago' and trim(coalesce(TXID, '')) <> '' ");
            sql.append("and data between ? and ?  ");

            if(hInicialLimpo != null && !"".equals(hInicialLimpo) && hFinalLimpo != null && !"".equals(hFinalLimpo)){
                sql.append("and Time( substr(horas,1,5)) between ? and ?");
                args.add(hInicial + ":00");
                args.add(hFinal + ":00");
            }

            Cursor dados = dbSQLite.rawQuery(sql.toString(), args.toArray(new String[0]));
            if(dados.moveToFirst()){
                return dados.getDouble(0);
            }
        } finally {
            dbSQLite.close();
        }

        return 0;
    }

    /**
     * Copies the sum of the items' VL_DESCONTO into the sale row. For example, item discounts of
     * 1.50 and 2.00 store 3.50. The sum is read when this runs, so it has to be called again after
     * items change.
     */
    public void updateDescontoVenda(int idVenda){
        StringBuffer sql = new StringBuffer();
        double totDesc = 0;
        try {
            dbSQLite = conexaoDb.getWritableDatabase();

            sql.append("select sum(vl_desconto) as vl_desconto ");
            sql.append("from venda_item ");
            sql.append("where id_venda = ? ");

            Cursor dados = dbSQLite.rawQuery(sql.toString(), new String[]{String.valueOf(idVenda)});

            if(dados.moveToFirst()){
                totDesc = dados.getDouble(0);
            }

            ContentValues cv = new ContentValues();
            cv.put("VL_DESCONTO", totDesc);

            dbSQLite.update("vendas", cv, "id = ?", new String[]{String.valueOf(idVenda)});
        } finally {
            dbSQLite.close();
        }
    }

    /**
     * Unlike the list queries, this one selects no DATA column, so HORAS sits at index 14 and the
     * later indexes shift down by one. An unknown id yields a new Venda with unset fields.
     */
    public Venda getById(int idVenda){
        Venda v = new Venda();
        StringBuffer sql = new StringBuffer();
        try{
            dbSQLite = conexaoDb.getReadableDatabase();

            sql.append("Select ID, TOTAL, ID_CLIENTE, NOME_CLIENTE, PLACA, KM, TXID, QR_CODE, ");
            sql.append("VALIDADE, PAGO, ENVIADO, PAGADOR, CPF_CONSUMIDOR, NOME_CONSUMIDOR, HORAS, DOC_123BONUS, PONTUADO, VL_DESCONTO ");
            sql.append("from vendas where id = ? ");

            Cursor dados = dbSQLite.rawQuery(sql.toString(), new String[]{String.valueOf(idVenda)});

            if (dados.moveToFirst()) {
                v.setId(dados.getInt(0));
                v.setTotal(dados.getDouble(1));
                v.setIdCliente(dados.getInt(2));
                v.setNomeCliente(dados.getString(3));
                v.setPlaca(dados.getString(4));
                v.setKm(dados.getInt(5));
                v.setTxid(dados.getString(6));
                v.setQrCode(dados.getString(7));
                if(dados.getString(8) != null && !"".equals(dados.getString(8))) v.setDtValidade(Util.ConverteDate(dados.getString(8)));
                v.setPago(dados.getString(9));
                v.setEnviado("S".equals(dados.getString(10)));
                v.setPagador(dados.getString(11));
                v.setCpfConsumidor(dados.getString(12));
                v.setNomeConsumidor(dados.getString(13));
                v.setHoras(Util.StrToTime(dados.getString(14)));
                v.setItens(vItemDAO.getByVenda(v.getId()));
                v.setDoc123Bonus(dados.getString(15));
                v.setPontuado("S".equals(dados.getString(16)));
                v.setVlDesconto(dados.getDouble(17));
            }
        } finally {
            dbSQLite.close();
        }

        return v;

    }

    /**
     * Deletes only the vendas row; the sale's items in venda_item are removed separately through
     * VItemDAO.deleteItem(int).
     */
    public void deleteVenda(int idVenda){
        try {
            dbSQLite = conexaoDb.getWritableDatabase();

            dbSQLite.delete("vendas", "id = ?", new String[]{String.valueOf(idVenda)});
        } finally {
            dbSQLite.close();
        }
    }

    /**
     * Uses the same pending condition as getVendaPendentePagamento and returns true when at least
     * one row matches.
     */
    public boolean existeVendaPendentePagamento() {
        try {
            dbSQLite = conexaoDb.getReadableDatabase();

            Cursor dados = dbSQLite.rawQuery("Select count(*) as qtd from vendas where coalesce(pago, '') <> 'pago' and coalesce(PONTUADO, 'N') <> 'S'", null);

            if (dados.moveToFirst()) return dados.getInt(0) > 0;
        } finally {
            dbSQLite.close();
        }

        return false;
    }

}
