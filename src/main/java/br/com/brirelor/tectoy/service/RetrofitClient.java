package br.com.brirelor.tectoy.service;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Cliente do servidor de reconhecimento facial. O endereço é a propriedade de sistema
 * tectoy.reconhecimento.url; sem ela, o servidor desta máquina.
 */
class RetrofitClient {
    private static final String URL_PADRAO = "http://localhost:8095/";
    private static Retrofit retrofit;

    static synchronized Retrofit getRetrofitInstance() {
        String url = System.getProperty("tectoy.reconhecimento.url", URL_PADRAO);
        if (retrofit == null || !retrofit.baseUrl().toString().equals(url)) {
            retrofit = new Retrofit.Builder().baseUrl(url).addConverterFactory(GsonConverterFactory.create()).build();
        }
        return retrofit;
    }
}
