/*
 * Declares two Retrofit calls against one fixed endpoint path: a GET whose parameters all go in
 * the query string, and a form-encoded POST that also sends a field map as the body, each emitting
 * the raw response text as a Flowable.
 */
package com.miteria.cargo.api

import io.reactivex.Flowable

import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.QueryMap

interface ApiService {

    @Headers("Accept: application/json")
    @GET("/friendnews/garvoza/web/index.php")
    fun getRequest(@QueryMap queryMap: Map<String, String>): Flowable<String>

    @Headers("Accept: application/json")
    @FormUrlEncoded
    @POST("/friendnews/garvoza/web/index.php")
    fun postRequest(@QueryMap queryMap: Map<String, String>, @FieldMap fieldMap: Map<String, String>): Flowable<String>

}
