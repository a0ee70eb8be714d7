/*
 * Declares Retrofit calls that return a raw ResponseBody: a form-encoded POST and a multipart
 * upload to a substituted path, and a streamed GET of a full URL.
 */
package com.talnedor.retrofit

import java.util.HashMap

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Path
import retrofit2.http.Streaming
import retrofit2.http.Url

interface API {
    @FormUrlEncoded
    @POST("{path}")
    fun getData(@Path("path") path: String, @FieldMap hashMap: HashMap<String, String>): Call<ResponseBody>

    @Multipart
    @POST("{path}")
    fun uploadFile(@Path("path") path: String, @Part filePath: MultipartBody.Part, @PartMap partMap: HashMap<String, RequestBody>): Call<ResponseBody>

    @Streaming
    @GET
    fun downloadFileByUrl(@Url fileUrl: String): Call<ResponseBody>
}
