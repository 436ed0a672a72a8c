/*
 * All state lives in one JsonObject that the constructor reads once. The constructor also stamps
 * each voucher with an expiry date counted from today and marks it as not rescued. responder joins
 * the path segments into a route. Login, the package download and the prize image answer without a
 * token. Every other route first needs a manager token, taken from the authorization header, or
 * from the token header when that one is empty, and an unknown route then throws. Rescues and new
 * points change the shared consumer and voucher objects in place. The rescue extract filters the
 * recorded rescues by comparing their date and time text.
 */
package servidores;

import com.android.apksig.ApkSigner;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Properties;

/**
 * Stand-in for the WinCash (123Bonus) loyalty API, at the address of R.string.url123Bonus. It
 * keeps managers, consumers with their points, vouchers, rescues and payments, read at start from
 * wincash.json beside it. Login gives the manager's token, which every other call must carry
 * (header authorization or token). Validate shows a voucher's prize; Rescue uses it up, once, and
 * records the rescue that Point/extract/rescue lists; Point/create adds points (1 a real) and
 * answers the consumer's new balance, or codError 1103 for an unknown consumer. System/Update offers a version and a package file that it
 * serves: the app's package as this build made it, signed (APK scheme v2) with the developer's key
 * of assinatura.p12 beside it. Failures answer {"error":"1","msg":...}.
 */
public class ServidorWinCash extends ServidorJson {

    private static final DateTimeFormatter HORA = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static final char[] SENHA_CHAVE = "smartpos".toCharArray();

    private final JsonObject dados;

    public ServidorWinCash() throws IOException {
        dados = lerDados("wincash.json");
        for (JsonElement v : dados.getAsJsonArray("vouchers")) {
            JsonObject voucher = v.getAsJsonObject();
            voucher.addProperty("data_validade", LocalDate.now().plusDays(voucher.get("validade_dias").getAsLong()).toString());
            voucher.addProperty("resgatado", false);
        }
    }

    /** Sets the version that System/Update offers. */
    public void versao(int versaoInt) {
        dados.addProperty("versao_int", versaoInt);
    }

    /** The certificate of the developer's key, which signs the packages served. */
    public X509Certificate certificado() throws Exception {
        return (X509Certificate) chaves().getCertificate("smartpos");
    }

    /** The consumers, with those that Consumer/create added. */
    public JsonArray consumidores() {
        return dados.getAsJsonArray("consumidores");
    }

    /** The payments that Supply/Payment recorded, as sent. */
    public JsonArray pagamentos() {
        return dados.getAsJsonArray("pagamentos");
    }

    @Override
    protected Object responder(Requisicao req) throws Exception {
        String rota = String.join("/", req.caminho);
        if ("Manager/login/json".equals(rota)) {
            JsonObject gerente = procurar(dados.getAsJsonArray("gerentes"), "email", req.param("email"));
            if (gerente == null || !gerente.get("password").getAsString().equals(req.param("password")))
                return falha("E-mail ou senha invalidos");
            return objeto("error", "0", "msg", "", "token", gerente.get("token"));
        }
        if ("System/Download/SmartPosto.apk".equals(rota))
            return new Arquivo("application/vnd.android.package-archive", pacote());
        if (rota.startsWith("Vouncher/imagem/"))
            return new Arquivo("image/png", png(imagemPremio()));

        String token = req.cabecalho("authorization").isEmpty() ? req.cabecalho("token") : req.cabecalho("authorization");
        if (procurar(dados.getAsJsonArray("gerentes"), "token", token) == null) return falha("Token invalido");

        switch (rota) {
            case "System/Update":
                return objeto("error", "0", "msg", "", "system", objeto("versao_int", dados.get("versao_int"),
                        "path_download", req.base() + "/System/Download/SmartPosto.apk"));
            case "Vouncher/Validate/json":
                return validarVoucher(req);
            case "Vouncher/Rescue/json":
                return resgatarVoucher(req);
            case "Consumer/Find": {
                JsonObject consumidor = consumidor(req.param("documento"));
                return objeto("error", "0", "msg", "", "consumidor", consumidor == null ? null : objeto("nome", consumidor.get("nome"), "doc", consumidor.get("doc")));
            }
            case "Consumer/create/json":
                return criarConsumidor(req);
            case "Consumer/validateDiscount/json": {
                JsonObject consumidor = consumidor(req.param("doc"));
                if (consumidor == null) return falha("Consumidor nao cadastrado");
                JsonObject desconto = procurar(dados.getAsJsonArray("descontos"), "codProd", req.param("codProd"));
                if (desconto == null) return falha("Nenhum desconto para o produto " + req.param("codProd"));
                return objeto("error", "0", "msg", "", "discount", desconto.get("discount"), "description", desconto.get("description"),
                        "name_consumer", consumidor.get("nome"));
            }
            case "Point/create/json":
                return pontuar(req);
            case "Point/extract/rescue":
                return extratoResgates(req);
            case "Supply/Payment":
                if (req.param("num_registro").isEmpty() || numero(req.param("valor")) <= 0) return falha("Pagamento sem registro ou valor");
                pagamentos().add(GSON.toJsonTree(req.parametros));
                return objeto("error", "0", "msg", "Pagamento registrado");
            default:
                throw new IllegalArgumentException("Rota nao encontrada: " + rota);
        }
    }

    private JsonObject validarVoucher(Requisicao req) {
        JsonObject voucher = procurar(dados.getAsJsonArray("vouchers"), "vouncher", req.param("vouncher"));
        if (voucher == null) return falha("Voucher nao encontrado");
        if (voucher.get("resgatado").getAsBoolean()) return falha("Voucher ja resgatado");
        return objeto("error", "0", "msg", "", "desc_premio", voucher.get("desc_premio"), "valor", voucher.get("valor"),
                "nome_consumidor", consumidor(voucher.get("doc").getAsString()).get("nome"), "doc", voucher.get("doc"),
                "url_premio", req.base() + "/Vouncher/imagem/" + voucher.get("vouncher").getAsString() + ".png",
                "data_validade", voucher.get("data_validade"), "tipo_combustivel", voucher.get("tipo_combustivel"),
                "desconto_combustivel", voucher.get("desconto_combustivel"));
    }

    /** Uses the voucher up: the consumer spends its points and a rescue is recorded. */
    private JsonObject resgatarVoucher(Requisicao req) {
        JsonObject voucher = procurar(dados.getAsJsonArray("vouchers"), "vouncher", req.param("vouncher"));
        if (voucher == null) return falha("Voucher nao encontrado");
        if (voucher.get("resgatado").getAsBoolean()) return falha("Voucher ja resgatado");
        voucher.addProperty("resgatado", true);
        JsonObject consumidor = consumidor(voucher.get("doc").getAsString());
        consumidor.addProperty("pontos", consumidor.get("pontos").getAsDouble() - voucher.get("pontos").getAsDouble());

        int meio = 4;
        double maior = 0;
        String[] meios = {"dinheiro", "cartaoCredito", "cartaoDebito", "", "pix"};
        for (int i = 0; i < meios.length; i++)
            if (numero(req.param(meios[i])) > maior) { maior = numero(req.param(meios[i])); meio = i + 1; }
        double desconto = req.parametros.containsKey("descontoVoucher")
                ? numero(req.param("descontoVoucher")) + numero(req.param("desconto_combustivel")) : voucher.get("valor").getAsDouble();
        dados.getAsJsonArray("resgates").add(objeto("dtresgate", LocalDate.now().toString(), "h_resgate", LocalTime.now().format(HORA),
                "nome_consumidor", consumidor.get("nome"), "premio", voucher.get("desc_premio"), "meio_pagto", meio,
                "pontuacao", -voucher.get("pontos").getAsDouble(), "vl_desconto", arredondar(desconto), "unidade_id", req.param("unidades_id")));
        return objeto("error", "0", "msg", "Voucher resgatado");
    }

    private JsonObject criarConsumidor(Requisicao req) {
        if (req.param("doc").isEmpty() || req.param("name").isEmpty()) return falha("Documento e nome sao obrigatorios");
        if (consumidor(req.param("doc")) != null) return falha("Consumidor ja cadastrado");
        dados.getAsJsonArray("consumidores").add(objeto("doc", req.param("doc"), "nome", req.param("name"), "phone", req.param("phone"),
                "birthday", req.param("birthday"), "unidade_id", req.param("unidade_id"), "identified", req.param("identified"), "pontos", 0));
        return objeto("error", "0", "msg", "Consumidor cadastrado");
    }

    private JsonObject pontuar(Requisicao req) {
        JsonObject consumidor = consumidor(req.param("documento"));
        if (consumidor == null) return objeto("error", "1", "codError", "1103", "msg", "Consumidor nao cadastrado");
        double pontos = Math.floor(numero(req.param("valor_compra")));
        consumidor.addProperty("pontos", consumidor.get("pontos").getAsDouble() + pontos);
        String aniversario = consumidor.get("birthday").getAsString();
        boolean hoje = aniversario.length() == 10 && aniversario.substring(5).equals(LocalDate.now().toString().substring(5));
        return objeto("error", "0", "msg", "", "consumidor", consumidor.get("nome"), "newPoint", consumidor.get("pontos"),
                "birthDay", hoje ? objeto("nome", consumidor.get("nome"), "data", aniversario) : null);
    }

    private JsonObject extratoResgates(Requisicao req) {
        if (req.param("datai").isEmpty() || req.param("dataf").isEmpty()) return falha("Periodo nao informado");
        JsonArray lista = new JsonArray();
        for (JsonElement item : dados.getAsJsonArray("resgates")) {
            JsonObject r = item.getAsJsonObject();
            String data = r.get("dtresgate").getAsString(), hora = r.get("h_resgate").getAsString();
            if (data.compareTo(req.param("datai")) < 0 || data.compareTo(req.param("dataf")) > 0) continue;
            if (!req.param("unidade_id").isEmpty() && !req.param("unidade_id").equals(r.get("unidade_id").getAsString())) continue;
            if (!req.param("horai").isEmpty() && (hora.compareTo(req.param("horai")) < 0 || hora.compareTo(req.param("horaf") + ":59") > 0)) continue;
            lista.add(r);
        }
        return objeto("error", "0", "msg", "", "resgates", lista);
    }

    private JsonObject consumidor(String doc) {
        return procurar(dados.getAsJsonArray("consumidores"), "doc", doc);
    }

    private static double numero(String texto) {
        try {
            return Double.parseDouble(texto);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static KeyStore chaves() throws Exception {
        KeyStore chaves = KeyStore.getInstance("PKCS12");
        try (InputStream arquivo = ServidorWinCash.class.getResourceAsStream("assinatura.p12")) {
            chaves.load(arquivo, SENHA_CHAVE);
        }
        return chaves;
    }

    /** The update package: the app's package that the build linked (Robolectric's test_config names it), signed. */
    private byte[] pacote() throws Exception {
        Properties build = new Properties();
        try (InputStream config = ServidorWinCash.class.getResourceAsStream("/com/android/tools/test_config.properties")) {
            build.load(config);
        }
        ApkSigner.SignerConfig assinante = new ApkSigner.SignerConfig.Builder("smartpos",
                (PrivateKey) chaves().getKey("smartpos", SENHA_CHAVE), List.of(certificado())).build();
        File assinado = File.createTempFile("SmartPosto", ".apk");
        try {
            new ApkSigner.Builder(List.of(assinante)).setInputApk(new File(build.getProperty("android_resource_apk")))
                    .setOutputApk(assinado).setV1SigningEnabled(false).setV3SigningEnabled(false).setMinSdkVersion(24).build().sign();
            return Files.readAllBytes(assinado.toPath());
        } finally {
            assinado.delete();
        }
    }

    /** The prize's picture: a plain orange tile. */
    private static BufferedImage imagemPremio() {
        BufferedImage imagem = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 96; x++)
            for (int y = 0; y < 96; y++) imagem.setRGB(x, y, 0xF57C00);
        return imagem;
    }
}
