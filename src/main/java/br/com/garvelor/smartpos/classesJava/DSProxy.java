package br.com.garvelor.smartpos.classesJava;

/**
 * Proxies of the DataSnap server classes.
 */
public class DSProxy {

    /**
     * Methods of the station server's class TSM. The table methods give a TDBXReader over the
     * first result.
     */
    public static class TSM extends DSAdminRestClient {

        public TSM(DSRESTConnection connection) {
            super(connection);
        }

        public TDBXReader GetBicos() throws DBXException {
            return tabela("GetBicos");
        }

        public TDBXReader PesquisarClientes(String nome) throws DBXException {
            return tabela("PesquisarClientes", nome);
        }

        public TDBXReader GetFrentistas() throws DBXException {
            return tabela("GetFrentistas");
        }

        /**
         * True when the server answers {"abast":"liberado"} for the fuelling, the reply the app's
         * other callers of this method read too.
         */
        public boolean CheckAbastLiberado(int controle) throws DBXException {
            try {
                return "liberado".equals(getConnection().execute("TSM", "CheckAbastLiberado", String.valueOf(controle))
                        .get(0).getAsJsonObject().get("abast").getAsString());
            } catch (RuntimeException e) {
                throw new DBXException(e);
            }
        }

        public TDBXReader GetAbastecimento(int bico) throws DBXException {
            return tabela("GetAbastecimento", String.valueOf(bico));
        }

        private TDBXReader tabela(String metodo, String... parametros) throws DBXException {
            try {
                return new TDBXReader(new TJSONObject(getConnection().execute("TSM", metodo, parametros).get(0).getAsJsonObject()));
            } catch (RuntimeException e) {
                throw new DBXException(e);
            }
        }
    }
}
