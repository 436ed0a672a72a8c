/*
 * Defines and migrates the app's local SQLite schema through Android's SQLiteOpenHelper. It covers
 * five tables: abastecimentos, clientes, vendas, venda_item and config. A new database file gets
 * every table from criarTabelas in onCreate. When VERSAO_DB rises, onUpgrade tries a fixed list of
 * single-column ALTER TABLE statements, swallowing each failure, then calls criarTabelas so any
 * table still absent is created with its full column list. ExcluirTabelas drops four of the five
 * tables and leaves config in place.
 */
package br.com.garvelor.smartpos.conexao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ConexaoDb extends SQLiteOpenHelper {


    private static final String DB_NAME = "smartpos.db";
    /**
     * Raising this number makes SQLiteOpenHelper run onUpgrade on devices holding a lower stored
     * version. A new column therefore has to go in two places: the matching CREATE statement for
     * fresh installs, and a new guarded ALTER in onUpgrade for existing ones.
     */
    private static final int VERSAO_DB = 19;
    private Context contexto;

    public ConexaoDb(Context context) {
        // The null argument selects the default cursor factory. The helper only opens or creates
        // the file on the first getReadableDatabase or getWritableDatabase call.
        super(context, DB_NAME, null, VERSAO_DB);
        contexto = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when no database file exists yet, so only the CREATE statements apply here and
        // no ALTER runs.
        criarTabelas(db);
    }

    /**
     * oldVersion and newVersion are never read, so every upgrade replays the whole ALTER list
     * whatever the starting version. For example, going from 18 to 19 retries all of them; those
     * whose column already exists fail and are skipped.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each column is added on its own; a failure (column already present) is ignored
        try {
            // If the vendas table does not exist yet, this ALTER also fails and is ignored. The
            // table is then built with DOC_123BONUS included by the criarTabelas call at the end.
            String ALTER_TBVenda_To_1 = "ALTER TABLE vendas ADD COLUMN [DOC_123BONUS] VARCHAR(40)";
            db.execSQL(ALTER_TBVenda_To_1);
        } catch (Exception ex) {

        }

        try {
            String ALTER_TBVenda_To_2 = "ALTER TABLE vendas ADD COLUMN [PONTUADO] CHAR(1)";
            db.execSQL(ALTER_TBVenda_To_2);
        } catch (Exception ex) {

        }

        try {
            String ALTER_TBConfig_To_3 = "ALTER TABLE config ADD COLUMN [EMP_NAME] VARCHAR(155)";
            db.execSQL(ALTER_TBConfig_To_3);
        } catch (Exception ex) {

        }

        try {
            String ADD_TBAbast_To_4 = "ALTER TABLE abastecimentos ADD COLUMN [IDENTIFIED] VARCHAR(40)";
            db.execSQL(ADD_TBAbast_To_4);
        } catch (Exception ex) {

        }

        try {
            String ADD_TBAbast_To_5 = "ALTER TABLE abastecimentos ADD COLUMN [DADOS_JSON] TEXT";
            db.execSQL(ADD_TBAbast_To_5);
        } catch (Exception ex) {

        }

        try {
            String ADD_TBAbast_To_6 = "ALTER TABLE abastecimentos ADD COLUMN [PONTUADO] CHAR(1)";
            db.execSQL(ADD_TBAbast_To_6);
        } catch (Exception ex) {

        }

        try {
            String ADD_TBAbast_To_7 = "ALTER TABLE abastecimentos ADD COLUMN [VL_DINHEIRO] FLOAT(9,2)";
            db.execSQL(ADD_TBAbast_To_7);
        } catch (Exception ex) {

        }

        try {
            String ADD_TBAbast_To_8 = "ALTER TABLE abastecimentos ADD COLUMN [VL_PIX] FLOAT(9,2)";
            db.execSQL(ADD_TBAbast_To_8);
        } catch (Exception ex) {

        }

        try {
            String ADD_TBAbast_To_9 = "ALTER TABLE abastecimentos ADD COLUMN [VL_CREDITO] FLOAT(9,2)";
            db.execSQL(ADD_TBAbast_To_9);
        } catch (Exception ex) {

        }

        try {
            String ADD_TBAbast_To_10 = "ALTER TABLE abastecimentos ADD COLUMN [VL_DEBITO] FLOAT(9,2)";
            db.execSQL(ADD_TBAbast_To_10);
        } catch (Exception ex) {

        }

        try {
            String ADD_TBAbast_To_11 = "ALTER TABLE abastecimentos ADD COLUMN [DOC_RESGATE] VARCHAR(40)";
            db.execSQL(ADD_TBAbast_To_11);
        } catch (Exception ex) {

        }

        try {
            String ADD_TBAbast_To_12 = "ALTER TABLE abastecimentos ADD COLUMN [RESGATADO] CHAR(1)";
            db.execSQL(ADD_TBAbast_To_12);
        } catch (Exception ex) {

        }

        try {
            String ADD_TBVenda_To_13 = "ALTER TABLE vendas ADD COLUMN [EQUIPAMENTO] VARCHAR(100)";
            db.execSQL(ADD_TBVenda_To_13);
        } catch (Exception ex) {

        }

        try {
            String ADD_TBAbast_To_14 = "ALTER TABLE abastecimentos ADD COLUMN [DH_INSERT] TIMESTAMP";
            db.execSQL(ADD_TBAbast_To_14);
        } catch (Exception ex) {

        }

        try {
            String ADD_TBAbast_To_16 = "ALTER TABLE abastecimentos ADD COLUMN [VL_DESCONTO] FLOAT(9,2)";
            db.execSQL(ADD_TBAbast_To_16);
        } catch (Exception ex) {

        }

        try {
            String ADD_TBVendaItem_To_17 = "ALTER TABLE venda_item ADD COLUMN [VL_DESCONTO] FLOAT(9,2)";
            db.execSQL(ADD_TBVendaItem_To_17);
        } catch (Exception ex) {

        }

        try {
            String ADD_TBVenda_To_18 = "ALTER TABLE vendas ADD COLUMN [VL_DESCONTO] FLOAT(9,2)";
            db.execSQL(ADD_TBVenda_To_18);
        } catch (Exception ex) {

        }

        try {
            String ADD_TBConfig_To_19 = "ALTER TABLE config ADD COLUMN [MODELO_GPOS] VARCHAR(60)";
            db.execSQL(ADD_TBConfig_To_19);
        } catch (Exception ex) {

        }


        // IF NOT EXISTS leaves tables that already exist untouched, so this call only adds tables
        // the old database lacked.
        criarTabelas(db);
    }


    /**
     * Safe to call on an existing database because each statement is CREATE TABLE IF NOT EXISTS.
     * It never alters a table that is already present, which is why column additions must also
     * appear in onUpgrade.
     */
    public void criarTabelas(SQLiteDatabase dbSQLite) {
        criarTbAbastecimento(dbSQLite);
        criarTbClientes(dbSQLite);
        criarTbVenda(dbSQLite);
        criaTbVendaItem(dbSQLite);
        criarTbConfig(dbSQLite);
    }

    private void criarTbAbastecimento(SQLiteDatabase dbSQLite) {
        StringBuffer sql = new StringBuffer();
        sql.append(" CREATE TABLE if not exists abastecimentos (");
        // AUTOINCREMENT makes SQLite track the largest ID in sqlite_sequence, so IDs of deleted
        // rows are not handed out again.
        sql.append(" [ID] Integer not null primary key AUTOINCREMENT, [DATA] DATE, ");
        // SQLite ignores the size arguments in FLOAT(9,3) and VARCHAR(n). FLOAT gives REAL
        // affinity and VARCHAR gives TEXT affinity, so neither precision nor length is enforced.
        sql.append(" [HORAS] TIMESTAMP, [CONTROLE] INTEGER, [QTDE] FLOAT(9,3), ");
        sql.append(" [BICO] INTEGER, [TOTAL] FLOAT(9,3), [REGISTRO] INTEGER, ");
        sql.append(" [TERMINAL] INTEGER, [NOME_FRENTISTA] VARCHAR(255), [STATUS] VARCHAR(40), ");
        sql.append(" [ID_VENDA] INTEGER, [DESC_PROD] VARCHAR(155), [PRECO] FLOAT(9,3), [CODPROD] INTEGER,  ");
        sql.append(" [TXID] VARCHAR(255), [ID_FRENTISTA] INTEGER, [IDENTIFIED] VARCHAR(40), ");
        sql.append(" [DH_INSERT] TIMESTAMP, [VL_DESCONTO] FLOAT(9,2), [RESGATADO] CHAR(1), [DOC_RESGATE] VARCHAR(40), ");
        sql.append(" [VL_DINHEIRO] FLOAT(9,2), [VL_PIX] FLOAT(9,2), [VL_CREDITO] FLOAT(9,2), [VL_DEBITO] FLOAT(9,2), [PONTUADO] CHAR(1), [DADOS_JSON] TEXT ) ");
        dbSQLite.execSQL(sql.toString());
    }


    private void criarTbVenda(SQLiteDatabase dbSQLite) {
        StringBuffer sql = new StringBuffer();
        sql.append(" CREATE TABLE if not exists vendas (");
        // DATA is NOT NULL, so an insert into vendas that leaves DATA unset is rejected.
        sql.append(" [DATA] DATE NOT NULL, [ID] Integer not null primary key AUTOINCREMENT,       ");
        sql.append(" [TOTAL] FLOAT(9,3), [ID_CLIENTE] INTEGER, [NOME_CLIENTE] VARCHAR(155),       ");
        sql.append(" [PLACA] Varchar(20), [KM] INTEGER, [TXID] VARCHAR(100), [VALIDADE] DATE,     ");
        sql.append(" [QR_CODE] TEXT, [PAGO] VARCHAR(10), [ENVIADO] CHAR(1), [PAGADOR] TEXT,       ");
        sql.append(" [CPF_CONSUMIDOR] VARCHAR(40), [NOME_CONSUMIDOR] VARCHAR(254), [HORAS] TIME,  ");
        sql.append(" [DOC_123BONUS] VARCHAR(40), [PONTUADO] CHAR(1), [DADOS_JSON] TEXT ,          ");
        sql.append(" [EQUIPAMENTO] VARCHAR(100), [VL_DESCONTO] FLOAT(9,2) )                       ");
        dbSQLite.execSQL(sql.toString());
    }

    private void criarTbConfig(SQLiteDatabase dbSQLite) {
        StringBuffer sql = new StringBuffer();
        // EMP_NAME and MODELO_GPOS appear here and are also added by onUpgrade, so fresh and
        // upgraded databases end with the same config columns.
        sql.append(" CREATE TABLE if not exists config (                     ");
        sql.append(" [ID] Integer not null primary key AUTOINCREMENT,        ");
        sql.append(" [IP] VARCHAR(60), [PORTA] INTEGER, [TERMINAL] INTEGER,  ");
        sql.append(" [TOKEN_123BONUS] VARCHAR(155), [EMP_NAME] VARCHAR(155), ");
        sql.append(" [MODELO_GPOS] VARCHAR(60)                               ");
        sql.append(" ) ");
        dbSQLite.execSQL(sql.toString());

    }

    private void criaTbVendaItem(SQLiteDatabase dbSQLite) {
        StringBuffer sql = new StringBuffer();
        sql.append(" CREATE TABLE if not exists venda_item (");
        // The table has no primary key or unique constraint, so two rows with the same ID_VENDA
        // and NITEM are both accepted. ID_VENDA, NITEM, CODPROD and ID_ABAST must all be supplied.
        sql.append(" [ID_VENDA] Integer not null, [NITEM] INTEGER NOT NULL, ");
        sql.append(" [CODPROD] INTEGER NOT NULL, [ID_ABAST] INTEGER NOT NULL, [QTDE] FLOAT(9,3), [UNITARIO] FLOAT(9,3), ");
        sql.append(" [TOTAL] FLOAT(9,3), [BICO] INTEGER, [DESC_PROD] VARCHAR(155), [VL_DESCONTO] FLOAT(9,2) ) ");
        dbSQLite.execSQL(sql.toString());
    }

    private void criarTbClientes(SQLiteDatabase dbSQLite){
        StringBuffer sql = new StringBuffer();
        sql.append(" CREATE TABLE if not exists clientes (");
        // CODIGO is an INTEGER PRIMARY KEY, which SQLite treats as the rowid, so inserting a
        // duplicate CODIGO fails. The CPF and CNPJ lengths are not enforced.
        sql.append(" [CODIGO] Integer Not null primary key, [NOME] VARCHAR(155), [CIDADE] VARCHAR(155), ");
        sql.append(" [UF] VARCHAR(2), [CPF] VARCHAR(11), [CNPJ] VARCHAR(14) ");
        sql.append(" ) ");
        dbSQLite.execSQL(sql.toString());
    }

    /**
     * Each DROP uses IF EXISTS, so a missing table does not raise an error. config is not dropped
     * here, and the dropped tables only come back once criarTabelas runs again.
     */
    public void ExcluirTabelas(SQLiteDatabase dbSQLite) {
        ExcluirTbAbastecimento(dbSQLite);
        ExcluirTbClientes(dbSQLite);
        ExcluirTbVendas(dbSQLite);
        ExcluirTbVendaItem(dbSQLite);
    }

    private void ExcluirTbVendaItem(SQLiteDatabase dbSQLite) {
        dbSQLite.execSQL("DROP TABLE IF exists venda_item");
    }

    private void ExcluirTbAbastecimento(SQLiteDatabase dbSQLite) {
        dbSQLite.execSQL("DROP TABLE IF exists abastecimentos");
    }

    private void ExcluirTbClientes(SQLiteDatabase dbSQLite) {
        dbSQLite.execSQL("DROP TABLE IF exists clientes");
    }

    private void ExcluirTbVendas(SQLiteDatabase dbSQLite){
        dbSQLite.execSQL("DROP TABLE IF exists vendas");
    }
}
