package servidores;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the PIX payment gateway that util/uzmibank/Uzmibank calls, under
 * /api/Uzmibank/: token, qrCode (a charge for the amount asked, with its authentication id and
 * a QR code image in base64 PNG), qrCode/Status and qrCode/ConfirmarPagamento. Being a payment
 * service, it leaves every charge unpaid (status "1"): only code among the tests sets one paid,
 * on the Cobranca that cobranca(autenticacao) gives; a paid charge answers status "5".
 */
public class ServidorPix extends ServidorJson {

    /** One charge. */
    public static class Cobranca {
        public final String autenticacao;
        public final double valor;
        public final String observacao;
        public boolean pago;
        public String pagador = "";
        public String dataPagamento = "";

        Cobranca(String autenticacao, double valor, String observacao) {
            this.autenticacao = autenticacao;
            this.valor = valor;
            this.observacao = observacao;
        }
    }

    private final Map<String, Cobranca> cobrancas = new ConcurrentHashMap<>();

    public Cobranca cobranca(String autenticacao) {
        return cobrancas.get(autenticacao);
    }

    @Override
    protected Object responder(Requisicao req) throws Exception {
        String rota = String.join("/", req.caminho);
        if ("api/Uzmibank/token".equals(rota))
            return objeto("access_token", UUID.randomUUID().toString(), "token_type", "Bearer", "expires_in", 3600);
        if ("api/Uzmibank/qrCode".equals(rota)) {
            double valor;
            try {
                valor = Double.parseDouble(req.param("valor"));
            } catch (NumberFormatException e) {
                return falha("Valor invalido");
            }
            if (valor <= 0) return falha("Valor invalido");
            Cobranca cobranca = new Cobranca(UUID.randomUUID().toString().replace("-", ""), valor, req.param("observacao"));
            cobrancas.put(cobranca.autenticacao, cobranca);
            return objeto("error", "0", "autenticacao", cobranca.autenticacao, "valor", valor,
                    "base64", "data:image/png;base64," + Base64.getEncoder().encodeToString(png(qrCode("PIX " + cobranca.autenticacao + " " + valor))));
        }
        Cobranca cobranca = cobrancas.get(req.param("autenticacao"));
        if ("api/Uzmibank/qrCode/Status".equals(rota))
            return cobranca == null ? falha("Cobranca nao encontrada") : objeto("error", "0", "status", cobranca.pago ? "5" : "1");
        if ("api/Uzmibank/qrCode/ConfirmarPagamento".equals(rota))
            return cobranca == null || !cobranca.pago ? falha("Cobranca nao paga") : objeto("error", "0", "msg", "Pagamento confirmado");
        throw new IllegalArgumentException("Rota nao encontrada: " + rota);
    }

    private static BufferedImage qrCode(String texto) throws Exception {
        BitMatrix matriz = new QRCodeWriter().encode(texto, BarcodeFormat.QR_CODE, 240, 240);
        BufferedImage imagem = new BufferedImage(matriz.getWidth(), matriz.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < matriz.getWidth(); x++)
            for (int y = 0; y < matriz.getHeight(); y++)
                imagem.setRGB(x, y, matriz.get(x, y) ? 0x000000 : 0xFFFFFF);
        return imagem;
    }
}
