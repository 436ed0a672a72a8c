package br.com.brirelor.tectoy.service;

/**
 * Resposta do servidor de reconhecimento facial: code e, quando reconhece, retorno.resposta.name
 * com os valores cadastrados separados por "|".
 */
class PhotoRecognize {
    private String code;
    private Retorno retorno;

    String getCode() {
        return code;
    }

    Retorno getRetorno() {
        return retorno;
    }

    static class Retorno {
        private Resposta resposta;

        Resposta getResposta() {
            return resposta;
        }
    }

    static class Resposta {
        private String name;

        String getName() {
            return name;
        }
    }
}
