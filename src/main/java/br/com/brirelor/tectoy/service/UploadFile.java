/*
 * Retrofit calls that post photos as multipart forms to paths relative to the client's base URL.
 */
package br.com.brirelor.tectoy.service;

import okhttp3.MultipartBody;
import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

/**
 * Envio de fotos ao servidor de reconhecimento facial.
 */
interface UploadFile {
    /**
     * Sends a single photo part.
     */
    @Multipart
    @POST("person/recognize")
    Call<PhotoRecognize> recognizePerson(@Part MultipartBody.Part photo);

    /**
     * Sends the photo together with the name and doc parts.
     */
    @Multipart
    @POST("person/register")
    Call<PhotoRecognize> registerPerson(@Part MultipartBody.Part photo, @Part MultipartBody.Part name, @Part MultipartBody.Part doc);
}
