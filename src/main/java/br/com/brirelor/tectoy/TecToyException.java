package br.com.brirelor.tectoy;

/**
 * Erro de uma operação da TecToy, com o código negativo que a identifica.
 */
public class TecToyException extends RuntimeException {
    private final int codigo;

    public TecToyException(int codigo, String mensagem) {
        super(mensagem);
        this.codigo = codigo;
    }

    public int getCodigo() {
        return codigo;
    }
}
