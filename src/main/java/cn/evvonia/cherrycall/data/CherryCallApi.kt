/*
 * Declares the platform REST endpoints as Retrofit suspend functions: sessions, push devices, call
 * records, contacts, preview call tasks, channel uuids, extensions, SIP info and menu settings.
 * Every path begins with /, so Retrofit resolves it against the host root and drops any path on
 * the base URL. Endpoints returning Map<String, Any> give callers the parsed body untyped, to read
 * by key.
 */
package cn.evvonia.cherrycall.data

import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface CherryCallApi {

    @FormUrlEncoded
    @POST("/api/sessions")
    suspend fun getAccessToken(
        @FieldMap fieldMap: Map<String, @JvmSuppressWildcards Any>
    ): AccessBean

    @FormUrlEncoded
    @POST("/api/sessions/oauth/token")
    suspend fun refreshAccessToken(
        @FieldMap fieldMap: Map<String, @JvmSuppressWildcards Any>
    ): RefreshAccessBean

    @DELETE("/api/sessions")
    suspend fun unRegisterPlatform(
    ): Map<String, Any>

    @POST("/api/devices/pns")
    suspend fun registerDevice(
        @Body request: DeviceRegistrationRequest
    ): Map<String, Any>

    /**
     * Both path values are inserted URL-encoded, in the order userId, then id.
     */
    @DELETE("/api/devices/{userId}/{id}")
    suspend fun unRegisterDevice(
        @Path("userId") userId: String,
        @Path("id") deviceId: String
    ): Map<String, Any>

    /**
     * Sends no filters. getContactCallLogs below queries the same path with cidNumber and
     * destNumber added.
     */
    @GET("/api/cdrs")
    suspend fun getAllHistoryCallLogs(): PageResponse<List<CloudCallLogHistoryBean>>

    @GET("/api/cdrs")
    suspend fun getContactCallLogs(
        @Query("cidNumber") cidNumber: String,
        @Query("destNumber") destNumber: String,
    ): PageResponse<List<CloudCallLogHistoryBean>>

    /**
     * Paging is fixed in the path, so only page 1 at 500 per page is ever requested. The same
     * holds for the preview call task lists below.
     */
    @GET("/api/contacts?page=1&perPage=500")
    suspend fun getAllContacts(): PageResponse<List<ContactsBean>>

    /**
     * Takes a raw RequestBody, so the caller chooses its content type and encoding.
     * modifyPreviewCallNumber works the same way.
     */
    @POST("/api/contacts")
    suspend fun addOneContact(
        @Body body: RequestBody
    ): CherryCallResponse<Int>

    @PUT("/api/contacts/{id}")
    suspend fun modifyOneContact(
        @Path("id") id: Int,
        @Body contact: ContactBean
    ): Map<String, Any>

    @DELETE("/api/contacts/{id}")
    suspend fun deleteOneContact(
        @Path("id") contactId: Int
    ): Map<String, Any>

    @GET("/api/previev_call_tasks?perPage=500&page=1")
    suspend fun getPreviewCallTasks(): PageResponse<List<PreviewCallTaskBean>>

    @GET("/api/previev_call_tasks/{id}/numbers?page=1&perPage=500")
    suspend fun getPreviewCallTaskNumbers(
        @Path("id") taskId: String
    ): PageResponse<List<PreviewCallTaskNumberBean>>

    @DELETE("/api/previev_call_tasks/{group_id}/{id}")
    suspend fun deletePreviewCallTaskNumber(
        @Path("group_id") groupId : String,
        @Path("id") id: String
    ): CherryCallResponse<String>

    @PUT("/api/previev_call_tasks/numbers/{id}")
    suspend fun modifyPreviewCallNumber(
        @Path("id") id: String,
        @Body body: RequestBody
    ): CherryCallResponse<String>

    /**
     * Each value is sent as one query string, URL-encoded by Retrofit.
     */
    @GET("/api/channels/uuids")
    suspend fun fetchChannelUuids(
        @Query("numbers") numbers: String,
        @Query("dest_number") destNumber: String,
    ): ChannelUuidsBean

    @GET("/api/users/{id}/extensions")
    suspend fun fetchExtensions(
        @Path("id") userId: Int,
    ): List<ExtensionsBean>

    @GET("/api/extensions/sip_info")
    suspend fun fetchPlatformSipIp(): PlatformSipBean

    @GET("/api/menus/settings")
    suspend fun getMenuSettings(): MenuSettingsBean
}
