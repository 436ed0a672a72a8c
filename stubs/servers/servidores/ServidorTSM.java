package servidores;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the station's DataSnap server, class TSM, at
 * http://host:port/datasnap/rest/TSM/Method/params. It keeps the station's data, read at start
 * from posto.json beside it: nozzles with fuel and price, attendants, clients, the terminal's
 * unit, diverse products, and the fuellings. A fuelling is free until a sale takes it
 * (CheckAbastLiberado answers "liberado" once and takes it; a capture after a preset takes the new
 * one); LiberaAbastecimento frees it, AtualizaAbastPontuacao marks it scored. PresetBico starts a
 * fuelling that MonitorarBico follows (P, then A with the volume, then done) and
 * CapturarAbastecimento hands over. Every reply is {"result":[...]}; a failed method answers
 * {"error":"message"}. ConsultaPix answers from the PIX gateway stand-in's charges.
 */
public class ServidorTSM extends ServidorJson {

    private static final DateTimeFormatter DATA = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter HORA = DateTimeFormatter.ofPattern("HH:mm:ss");

    private final ServidorPix pix;
    private final JsonObject posto;
    private final JsonArray abastecimentos;
    private final Map<Integer, JsonObject> presets = new HashMap<>();
    private final JsonArray vendasPix = new JsonArray();

    public ServidorTSM(ServidorPix pix) throws IOException {
        this.pix = pix;
        posto = lerDados("posto.json");
        abastecimentos = posto.getAsJsonArray("abastecimentos");
        LocalDateTime agora = LocalDateTime.now();
        for (JsonElement item : abastecimentos) {
            JsonObject a = item.getAsJsonObject();
            completar(a, agora.minusMinutes(a.get("minutos_atras").getAsLong()));
        }
    }

    /** The nozzles that ListBicos sends (a test may set a price as the station's text, "4,19"). */
    public JsonArray bicos() {
        return posto.getAsJsonArray("bicos");
    }

    /** The sales that finalizaTransPix received, as sent. */
    public JsonArray vendasPix() {
        return vendasPix;
    }

    /** The fuellings of the nozzle, scored or not, that no sale has taken. */
    private List<JsonObject> livres(int bico) {
        List<JsonObject> lista = new ArrayList<>();
        for (JsonElement item : abastecimentos) {
            JsonObject a = item.getAsJsonObject();
            if (a.get("bomba").getAsInt() == bico && !a.get("reservado").getAsBoolean()) lista.add(a);
        }
        return lista;
    }

    @Override
    protected Object responder(Requisicao req) throws Exception {
        String[] c = req.caminho;
        if (c.length < 4 || !"datasnap".equals(c[0]) || !"rest".equals(c[1]) || !"TSM".equals(c[2]))
            throw new IllegalArgumentException("Server class not found: " + String.join("/", c));
        String metodo = c[3].replace("\"", "");
        Object resultado;
        switch (metodo) {
            case "ListBicos": resultado = listBicos(); break;
            case "AbastecimentosList": resultado = abastecimentosList(inteiro(c, 4)); break;
            case "CheckAbastLiberado": resultado = checkAbastLiberado(inteiro(c, 4)); break;
            case "LiberaAbastecimento": resultado = liberaAbastecimento(req.json().getAsJsonArray()); break;
            case "AtualizaAbastPontuacao": resultado = atualizaAbastPontuacao(req.json().getAsJsonObject()); break;
            case "finalizaTransPix": resultado = finalizaTransPix(req.json().getAsJsonObject()); break;
            case "ConsultaPix": resultado = consultaPix(texto(c, 4)); break;
            case "ListDiversos": resultado = listDiversos(texto(c, 4)); break;
            case "PresetBico": resultado = presetBico(inteiro(c, 4), decimal(c, 5), decimal(c, 6), decimal(c, 7)); break;
            case "MonitorarBico": resultado = monitorarBico(inteiro(c, 4)); break;
            case "CapturarAbastecimento": resultado = capturarAbastecimento(inteiro(c, 4), inteiro(c, 5)); break;
            case "SetPrecoRealBico": resultado = setPrecoRealBico(inteiro(c, 4)); break;
            case "GetBicos": resultado = getBicos(); break;
            case "GetFrentistas": resultado = getFrentistas(); break;
            case "PesquisarClientes": resultado = pesquisarClientes(texto(c, 4)); break;
            case "GetAbastecimento": resultado = getAbastecimento(inteiro(c, 4)); break;
            default: throw new IllegalArgumentException("TSM." + metodo + " method not found in the server method list");
        }
        JsonArray result = new JsonArray();
        result.add(GSON.toJsonTree(resultado));
        return objeto("result", result);
    }

    private JsonObject listBicos() {
        JsonArray frentistas = new JsonArray();
        for (JsonElement f : posto.getAsJsonArray("frentistas"))
            frentistas.add(objeto("codigo", f.getAsJsonObject().get("codigo"), "nome", f.getAsJsonObject().get("nome"), "cartao", f.getAsJsonObject().get("cartao")));
        return objeto("bicos", posto.get("bicos"), "frentistas", frentistas, "unidade_id", posto.get("unidade_id"),
                "tempo_bloq_abast", posto.get("tempo_bloq_abast"), "modo", posto.get("modo"));
    }

    private JsonObject abastecimentosList(int bico) {
        JsonArray lista = new JsonArray();
        for (JsonObject a : livres(bico)) {
            JsonObject item = a.deepCopy();
            item.remove("reservado");
            item.remove("minutos_atras");
            item.addProperty("horas", a.get("data").getAsString() + " " + a.get("horas").getAsString());
            lista.add(item);
        }
        return objeto("abastecimentos", lista);
    }

    private JsonObject checkAbastLiberado(int controle) {
        JsonObject a = procurar(abastecimentos, "controle", controle);
        if (a == null) return objeto("abast", "nao encontrado");
        if (a.get("reservado").getAsBoolean()) return objeto("abast", "bloqueado");
        a.addProperty("reservado", true);
        return objeto("abast", "liberado");
    }

    private JsonObject liberaAbastecimento(JsonArray controles) {
        List<JsonObject> liberar = new ArrayList<>();
        for (JsonElement item : controles) {
            int controle = item.getAsJsonObject().get("controle").getAsInt();
            JsonObject a = procurar(abastecimentos, "controle", controle);
            if (a == null) return falha("Abastecimento " + controle + " nao encontrado");
            liberar.add(a);
        }
        for (JsonObject a : liberar) a.addProperty("reservado", false);
        return objeto("error", "0", "msg", "Abastecimento liberado");
    }

    private JsonObject atualizaAbastPontuacao(JsonObject dados) {
        for (JsonElement controle : dados.getAsJsonArray("abastList")) {
            JsonObject a = procurar(abastecimentos, "controle", controle.getAsInt());
            if (a == null) return falha("Abastecimento " + controle + " nao encontrado");
            a.addProperty("pontuado", "S");
            if (dados.has("cpf_consumidor")) a.add("identified", dados.get("cpf_consumidor"));
            if (dados.has("nome_consumidor")) a.add("nome_consumidor", dados.get("nome_consumidor"));
        }
        return objeto("error", "0", "msg", "Pontuacao atualizada");
    }

    /** Closes a sale paid by PIX: its charge must be paid; its fuellings stay taken. */
    private JsonObject finalizaTransPix(JsonObject venda) {
        vendasPix.add(venda);
        String txid = venda.has("txid") ? venda.get("txid").getAsString() : "";
        ServidorPix.Cobranca cobranca = pix.cobranca(txid);
        if (cobranca == null || !cobranca.pago) return falha("Pix " + txid + " nao pago");
        for (JsonElement item : venda.getAsJsonArray("itens")) {
            JsonObject a = procurar(abastecimentos, "controle", item.getAsJsonObject().get("idAbast").getAsInt());
            if (a != null) a.addProperty("reservado", true);
        }
        return objeto("error", "0", "msg", "Venda finalizada");
    }

    private JsonObject consultaPix(String txid) {
        ServidorPix.Cobranca cobranca = pix.cobranca(txid);
        if (cobranca == null) return objeto("msg", "Pix " + txid + " nao encontrado", "Pix", objeto("error", "1"));
        return objeto("msg", "", "Pix", objeto("error", "0", "pago", cobranca.pago ? "sim" : "nao",
                "pagador", cobranca.pagador, "dataPagamento", cobranca.dataPagamento));
    }

    private JsonObject listDiversos(String descricao) {
        JsonArray produtos = new JsonArray();
        for (JsonElement p : posto.getAsJsonArray("diversos"))
            if (p.getAsJsonObject().get("descricao").getAsString().toUpperCase().contains(descricao.toUpperCase())) produtos.add(p);
        return objeto("produtos", produtos);
    }

    private JsonObject presetBico(int bico, double valor, double litros, double desconto) {
        if (procurar(posto.getAsJsonArray("bicos"), "bico", bico) == null) return objeto("retorno", "Bico " + bico + " nao encontrado");
        presets.put(bico, objeto("valor", valor, "litros", litros, "desconto", desconto, "leituras", 0));
        return objeto("retorno", "Ok", "ultReg", ultimo("registro"), "eztech", "N");
    }

    /** P (waiting for the nozzle), then A with the volume so far, then L once the fuelling is done. */
    private JsonObject monitorarBico(int bico) {
        JsonObject preset = presets.get(bico);
        if (preset == null) return objeto("statusBico", "L");
        int leituras = preset.get("leituras").getAsInt() + 1;
        preset.addProperty("leituras", leituras);
        if (leituras == 1) return objeto("statusBico", "P");
        if (leituras <= 3) return objeto("statusBico", "A", "valorAbast", String.format(Locale.US, "%.2f", litros(bico, preset) * (leituras - 1) / 2));
        concluir(bico);
        return objeto("statusBico", "L");
    }

    private JsonObject capturarAbastecimento(int bico, int ultReg) {
        if (presets.containsKey(bico)) concluir(bico);
        for (JsonElement item : abastecimentos) {
            JsonObject a = item.getAsJsonObject();
            if (a.get("bomba").getAsInt() == bico && a.get("registro").getAsInt() > ultReg && !a.get("reservado").getAsBoolean()) {
                a.addProperty("reservado", true);
                return objeto("abast", objeto("controle", a.get("controle"), "bomba", bico, "codProd", a.get("codprod"), "preco", a.get("preco"),
                        "total", a.get("total"), "registro", a.get("registro"), "terminal", a.get("terminal"), "nome_frentista", a.get("nome_frentista"),
                        "qtde", a.get("qtde"), "data", a.get("data"), "horas", a.get("horas")));
            }
        }
        return falha("Nenhum abastecimento novo no bico " + bico);
    }

    /** Takes the preset's discount off the nozzle's price. */
    private JsonObject setPrecoRealBico(int bico) {
        if (procurar(posto.getAsJsonArray("bicos"), "bico", bico) == null) return falha("Bico " + bico + " nao encontrado");
        if (presets.containsKey(bico)) presets.get(bico).addProperty("desconto", 0);
        return objeto("error", "0", "msg", "Preco do bico restaurado");
    }

    private JsonObject getBicos() {
        List<Object[]> linhas = new ArrayList<>();
        for (JsonElement item : posto.getAsJsonArray("bicos")) {
            JsonObject b = item.getAsJsonObject();
            linhas.add(new Object[]{b.get("bico"), b.get("preco"), b.get("tanque"), b.get("codprod"), pendentes(b.get("bico").getAsInt()).size(), b.get("combustivel")});
        }
        return tabela("BICO:6,VALOR:7,NUM_TANQUE:6,CODPROD:6,QTDABAST:6,COMBUSTIVEL:26", linhas);
    }

    private JsonObject getFrentistas() {
        List<Object[]> linhas = new ArrayList<>();
        for (JsonElement item : posto.getAsJsonArray("frentistas")) {
            JsonObject f = item.getAsJsonObject();
            linhas.add(new Object[]{f.get("codigo"), f.get("nome"), f.get("senha"), f.get("cartao")});
        }
        return tabela("CODIGO:6,NOME:26,SENHA:26,CARTAO:26", linhas);
    }

    private JsonObject pesquisarClientes(String nome) {
        List<Object[]> linhas = new ArrayList<>();
        for (JsonElement item : posto.getAsJsonArray("clientes")) {
            JsonObject cl = item.getAsJsonObject();
            if (cl.get("nome").getAsString().toUpperCase().contains(nome.toUpperCase()))
                linhas.add(new Object[]{cl.get("codigo"), cl.get("nome"), cl.get("cidade"), cl.get("uf")});
        }
        return tabela("CODIGO:6,NOME:26,CIDADE:26,UF:26", linhas);
    }

    private JsonObject getAbastecimento(int bico) {
        List<Object[]> linhas = new ArrayList<>();
        for (JsonObject a : pendentes(bico))
            linhas.add(new Object[]{a.get("controle"), a.get("data"), a.get("horas"), a.get("qtde"), a.get("bomba"), a.get("codprod"),
                    a.get("total"), a.get("preco"), a.get("registro"), a.get("terminal"), a.get("nome_frentista")});
        return tabela("CONTROLE:6,DATA:26,HORAS:26,QTDE:7,BOMBA:6,CODPROD:6,TOTAL:7,PRECO:7,REGISTRO:6,TERMINAL:6,NOME_FRENTISTA:26", linhas);
    }

    /** The free fuellings of the nozzle not scored yet. */
    private List<JsonObject> pendentes(int bico) {
        List<JsonObject> lista = livres(bico);
        lista.removeIf(a -> "S".equals(a.get("pontuado").getAsString()));
        return lista;
    }

    /**
     * A DataSnap table: "table" lists each column as [name, DBX type, ordinal, subtype, scale,
     * size, precision, child position, nullable, hidden, direction, value parameter, literal], and
     * each column name holds its values by row.
     */
    private static JsonObject tabela(String colunas, List<Object[]> linhas) {
        JsonObject tabela = new JsonObject();
        JsonArray cabecalho = new JsonArray();
        String[] nomes = colunas.split(",");
        for (int i = 0; i < nomes.length; i++) {
            String[] coluna = nomes[i].split(":");
            cabecalho.add(GSON.toJsonTree(new Object[]{coluna[0], Integer.parseInt(coluna[1]), i, 0, 0, 0, 0, 0, true, false, 0, false, false}));
            JsonArray valores = new JsonArray();
            for (Object[] linha : linhas) valores.add(GSON.toJsonTree(linha[i]));
            tabela.add(coluna[0], valores);
        }
        tabela.add("table", cabecalho);
        return tabela;
    }

    /** Ends the nozzle's preset fuelling: a new free fuelling with the next control and register. */
    private void concluir(int bico) {
        JsonObject preset = presets.remove(bico);
        double litros = litros(bico, preset);
        JsonObject a = objeto("controle", ultimo("controle") + 1, "bomba", bico, "qtde", arredondar(litros), "preco", preco(bico, preset),
                "registro", ultimo("registro") + 1, "terminal", 1, "id_frentista", 0);
        completar(a, LocalDateTime.now());
        abastecimentos.add(a);
    }

    private double preco(int bico, JsonObject preset) {
        return arredondar(procurar(posto.getAsJsonArray("bicos"), "bico", bico).get("preco").getAsDouble() - preset.get("desconto").getAsDouble());
    }

    private double litros(int bico, JsonObject preset) {
        double litros = preset.get("litros").getAsDouble();
        return litros > 0 ? litros : preset.get("valor").getAsDouble() / preco(bico, preset);
    }

    /** Fills in what a fuelling takes from its nozzle and attendant, its total, times and state. */
    private void completar(JsonObject a, LocalDateTime quando) {
        JsonObject bico = procurar(posto.getAsJsonArray("bicos"), "bico", a.get("bomba").getAsInt());
        JsonObject frentista = procurar(posto.getAsJsonArray("frentistas"), "codigo", a.get("id_frentista").getAsInt());
        a.add("codprod", bico.get("codprod"));
        a.add("descProd", bico.get("combustivel"));
        a.addProperty("nome_frentista", frentista == null ? "" : frentista.get("nome").getAsString());
        a.addProperty("total", arredondar(a.get("qtde").getAsDouble() * a.get("preco").getAsDouble()));
        a.addProperty("data", quando.format(DATA));
        a.addProperty("horas", quando.format(HORA));
        a.addProperty("dh_insert", quando.format(DATA) + " " + quando.format(HORA));
        a.addProperty("pontuado", "N");
        a.addProperty("identified", "");
        a.addProperty("reservado", false);
    }

    private int ultimo(String campo) {
        int maior = 0;
        for (JsonElement item : abastecimentos) maior = Math.max(maior, item.getAsJsonObject().get(campo).getAsInt());
        return maior;
    }

    private static String texto(String[] caminho, int i) {
        return i < caminho.length ? caminho[i] : "";
    }

    private static int inteiro(String[] caminho, int i) {
        try {
            return Integer.parseInt(texto(caminho, i));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("'" + texto(caminho, i) + "' is not a valid integer value");
        }
    }

    private static double decimal(String[] caminho, int i) {
        try {
            return Double.parseDouble(texto(caminho, i));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("'" + texto(caminho, i) + "' is not a valid floating point value");
        }
    }
}
