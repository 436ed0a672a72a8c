/*
 * Saves a settings record to the config table and reads it back into a Config bean, through the
 * ConexaoDb held by the application object. Salvar inserts when the bean's id is 0 and writes the
 * new row id back into the bean; otherwise it updates the row with that id. getConfig reads the
 * first row returned. The device model enum is stored as the text of its constant's name, written
 * by the switch in Salvar and matched back in getConfig.
 */
package br.com.garvelor.smartpos.dao;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.garvelor.smartpos.beans.Config;
import br.com.garvelor.smartpos.beans.Repositorio;
import br.com.garvelor.smartpos.conexao.ConexaoDb;
import br.com.garvelor.smartpos.enuns.Modelo_GPOS;
import br.com.garvelor.smartpos.enuns.TIPO_MENSAGEM;
import br.com.garvelor.smartpos.util.Util;

public class ConfigDAO {

    private ConexaoDb conexaoDb;
    private SQLiteDatabase dbSQLite;
    private Context contexto;

    public ConfigDAO(Context contexto) {
        this.contexto = contexto;
        // The context must be an Activity whose Application is a Repositorio; any other context
        // makes the casts throw ClassCastException.
        conexaoDb = ((Repositorio) ((Activity) contexto).getApplication()).getConexaoDb();
    }

    /**
     * Failures inside the try are caught and shown as an error message instead of reaching the
     * caller. These include a null model, which makes the enum switch throw NullPointerException.
     */
    public void Salvar(Config config) {
        String modelo_gpos = "";
        try {
            dbSQLite = conexaoDb.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("IP", config.getIpServidor());
            values.put("PORTA", config.getPortaServidor());
            values.put("TERMINAL", config.getTerminal());
            values.put("TOKEN_123BONUS", config.getToken123Bonus());
            values.put("EMP_NAME", config.getEmpName());

            switch (config.getModeloGpos()) {
                case NAO_DEFINIDO:
                    modelo_gpos = "NAO_DEFINIDO";
                    break;
                case ALVONIA_GPOS_700:
                    modelo_gpos = "ALVONIA_GPOS_700";
                    break;
                case ALVONIA_GPOS_800:
                    modelo_gpos = "ALVONIA_GPOS_800";
                    break;
                case TECTOY:
                    modelo_gpos = "TECTOY";
                    break;
            }
            values.put("MODELO_GPOS",modelo_gpos);

            // Id 0 marks an unsaved config. The insert's row id, -1 on failure, is cast to int and
            // stored in the bean, so the next call updates that row.
            if (config.getId() == 0) {
                config.setId((int) dbSQLite.insert("config", null, values));
            } else {
                dbSQLite.update("config", values, "id = ?", new String[]{String.valueOf(config.getId())});
            }
        } catch (Exception e) {
            Util.Mensagem(contexto, "Atenção", "Erro ao salvar configuração", TIPO_MENSAGEM.ERROR, null);
        } finally {
            dbSQLite.close();
        }
    }

    /**
     * Only the first row the query returns is read. With an empty table, the Config comes back as
     * built by its constructor.
     */
    public Config getConfig() {

        Config config = new Config();

        dbSQLite = conexaoDb.getReadableDatabase();
        try {
            Cursor dados = dbSQLite.rawQuery("Select id, ip, porta, terminal, TOKEN_123BONUS, emp_name, modelo_gpos from config", null);

            if (dados.moveToFirst()) {
                config.setId(dados.getInt(0));
                config.setIpServidor(dados.getString(1));
                config.setPortaServidor(dados.getInt(2));
                config.setTerminal(dados.getInt(3));
                config.setToken123Bonus(dados.getString(4));
                config.setEmpName(dados.getString(5));
                // Any text other than the three known names, null included, falls back to
                // NAO_DEFINIDO.
                if ("ALVONIA_GPOS_700".equals(dados.getString(6))) {
                    config.setModeloGpos(Modelo_GPOS.ALVONIA_GPOS_700);
                } else {
                    if ("ALVONIA_GPOS_800".equals(dados.getString(6))) {
                        config.setModeloGpos(Modelo_GPOS.ALVONIA_GPOS_800);
                    } else {
                        if ("TECTOY".equals(dados.getString(6))) {
                            config.setModeloGpos(Modelo_GPOS.TECTOY);
                        } else {
                            config.setModeloGpos(Modelo_GPOS.NAO_DEFINIDO);
                        }
                    }
                }
            }
            dados.close();
        } finally {
            dbSQLite.close();
        }
        return config;
    }
}
