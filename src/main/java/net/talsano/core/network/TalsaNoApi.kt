/*
 * Declares the Retrofit description of the app's version 2 HTTP API, covering map points and their
 * photos, routes, navigation recordings, authentication and two-factor setup, profile data, the
 * blog, notifications, the route planner and the community features. Each method is a suspend
 * function, so callers run it from a coroutine and Retrofit performs the request when it is
 * called. Paths are relative, so Retrofit resolves each one against the base URL of the instance
 * that creates this interface. Most responses are decoded into ApiEnvelope wrapping the payload,
 * but the planner route, reverse and geocode calls decode a feature collection directly.
 */
package net.talsano.core.network

import net.talsano.core.model.ApiEnvelope
import net.talsano.core.model.AppBootstrap
import net.talsano.core.model.AuthLoginRequest
import net.talsano.core.model.AuthRegisterRequest
import net.talsano.core.model.AuthTokens
import net.talsano.core.model.AuthTwoFactorRequest
import net.talsano.core.model.BetaIssueResult
import net.talsano.core.model.BlogPage
import net.talsano.core.model.BlogPost
import net.talsano.core.model.CommunityCommentRequest
import net.talsano.core.model.CommunityCreatedResult
import net.talsano.core.model.CommunityEngagementResult
import net.talsano.core.model.CommunityFeed
import net.talsano.core.model.CommunityLiveLocation
import net.talsano.core.model.CommunityLiveLocationRequest
import net.talsano.core.model.CommunityLiveMap
import net.talsano.core.model.CommunityMutationResult
import net.talsano.core.model.CommunityPostCreateRequest
import net.talsano.core.model.CommunityPostUpdateRequest
import net.talsano.core.model.CommunityProfile
import net.talsano.core.model.CommunityReactionRequest
import net.talsano.core.model.CreatePoiRequest
import net.talsano.core.model.GeocodeFeatureCollection
import net.talsano.core.model.GeocodeRequest
import net.talsano.core.model.NavigationRecording
import net.talsano.core.model.NavigationRecordingSaveRequest
import net.talsano.core.model.NotificationOverview
import net.talsano.core.model.NotificationsReadResult
import net.talsano.core.model.PlannerConfig
import net.talsano.core.model.Poi
import net.talsano.core.model.PoiCategory
import net.talsano.core.model.PoiPhoto
import net.talsano.core.model.PoiReportRequest
import net.talsano.core.model.PoiReviewRequest
import net.talsano.core.model.PublicNotificationFeed
import net.talsano.core.model.RecordingRouteResult
import net.talsano.core.model.RecordingToRouteRequest
import net.talsano.core.model.RefreshRequest
import net.talsano.core.model.ResendVerificationRequest
import net.talsano.core.model.ReverseGeocodeRequest
import net.talsano.core.model.RouteBookmarkResult
import net.talsano.core.model.RouteFeatureCollection
import net.talsano.core.model.RouteRequest
import net.talsano.core.model.RouteSaveRequest
import net.talsano.core.model.RouteUpdateRequest
import net.talsano.core.model.SavedRoute
import net.talsano.core.model.TwoFactorActionResult
import net.talsano.core.model.TwoFactorBackupRegenerateRequest
import net.talsano.core.model.TwoFactorCodeRequest
import net.talsano.core.model.TwoFactorDisableRequest
import net.talsano.core.model.TwoFactorSetup
import net.talsano.core.model.TwoFactorStatus
import net.talsano.core.model.UpdatePoiRequest
import net.talsano.core.model.UserActivity
import net.talsano.core.model.UserProfile
import net.talsano.core.model.UserReview
import net.talsano.core.model.VerificationResult

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit builds the implementation as a proxy, so each method's annotations fully define its
 * request. Kotlin default argument values are filled in at the call site before Retrofit sees the
 * call, so every defaulted query parameter is sent even when the caller omits it.
 */
interface TalsaNoApi {
    @GET("api/v2/app/bootstrap")
    suspend fun bootstrap(): ApiEnvelope<AppBootstrap>

    /**
     * Retrofit leaves out query parameters whose value is null, but page and limit are never null.
     * For example, pois() with no arguments requests only page=1&limit=1500, while pois(type =
     * "x") adds type=x to that.
     */
    @GET("api/v2/map/pois")
    suspend fun pois(
        @Query("bounds") bounds: String? = null,
        @Query("type") type: String? = null,
        @Query("q") query: String? = null,
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 1500,
    ): ApiEnvelope<List<Poi>>

    /**
     * Point records are read, created, updated and deleted under the stations path, while the list
     * and category lookups live under map.
     */
    @GET("api/v2/stations/{id}")
    suspend fun poi(@Path("id") id: Long): ApiEnvelope<Poi>

    @POST("api/v2/stations")
    suspend fun createPoi(@Body payload: CreatePoiRequest): ApiEnvelope<Poi>

    @PUT("api/v2/stations/{id}")
    suspend fun updatePoi(@Path("id") id: Long, @Body payload: UpdatePoiRequest): ApiEnvelope<Poi>

    /**
     * The Unit payload type means callers only learn success or failure from the envelope, with no
     * returned record.
     */
    @DELETE("api/v2/stations/{id}")
    suspend fun deletePoi(@Path("id") id: Long): ApiEnvelope<Unit>

    @GET("api/v2/map/poi-categories")
    suspend fun poiCategories(): ApiEnvelope<List<PoiCategory>>

    /**
     * Review and report share the station id path segment and differ only in the last segment and
     * the request body type.
     */
    @POST("api/v2/stations/{id}/review")
    suspend fun reviewPoi(@Path("id") id: Long, @Body request: PoiReviewRequest): ApiEnvelope<Unit>

    @POST("api/v2/stations/{id}/report")
    suspend fun reportPoi(@Path("id") id: Long, @Body request: PoiReportRequest): ApiEnvelope<Unit>

    @GET("api/v2/stations/{id}/photos")
    suspend fun poiPhotos(@Path("id") id: Long): ApiEnvelope<List<PoiPhoto>>

    @Multipart
    @POST("api/v2/stations/{id}/photos")
    suspend fun uploadPoiPhoto(
        @Path("id") id: Long,
        @Part photo: MultipartBody.Part,
        @PartMap fields: Map<String, @JvmSuppressWildcards RequestBody>,
    ): ApiEnvelope<PoiPhoto>

    /**
     * Both ids are needed because a photo is addressed under its station.
     */
    @DELETE("api/v2/stations/{stationId}/photos/{photoId}")
    suspend fun deletePoiPhoto(
        @Path("stationId") stationId: Long,
        @Path("photoId") photoId: Long,
    ): ApiEnvelope<Unit>

    /**
     * routes and publicRoutes hit the same path. publicRoutes always adds the public query
     * parameter, which is 1 unless the caller passes another value, and routes sends none.
     */
    @GET("api/v2/routes")
    suspend fun routes(): ApiEnvelope<List<SavedRoute>>

    @GET("api/v2/routes")
    suspend fun publicRoutes(@Query("public") isPublic: Int = 1): ApiEnvelope<List<SavedRoute>>

    /**
     * Returns routes listed under the profile path, the list that bookmarkRoute and
     * removeRouteBookmark add to and remove from.
     */
    @GET("api/v2/profile/saved-routes")
    suspend fun savedRoutes(): ApiEnvelope<List<SavedRoute>>

    @GET("api/v2/routes/{id}")
    suspend fun route(@Path("id") id: Long): ApiEnvelope<SavedRoute>

    @POST("api/v2/routes")
    suspend fun saveRoute(@Body request: RouteSaveRequest): ApiEnvelope<SavedRoute>

    @PUT("api/v2/routes/{id}")
    suspend fun updateRoute(@Path("id") id: Long, @Body request: RouteUpdateRequest): ApiEnvelope<SavedRoute>

    /**
     * Bookmarking and unbookmarking use one path and differ only in HTTP method, POST to add and
     * DELETE to remove, and both return the same result type.
     */
    @POST("api/v2/routes/{id}/bookmark")
    suspend fun bookmarkRoute(@Path("id") id: Long): ApiEnvelope<RouteBookmarkResult>

    @DELETE("api/v2/routes/{id}/bookmark")
    suspend fun removeRouteBookmark(@Path("id") id: Long): ApiEnvelope<RouteBookmarkResult>

    @DELETE("api/v2/routes/{id}")
    suspend fun deleteRoute(@Path("id") id: Long): ApiEnvelope<Unit>

    @GET("api/v2/recordings")
    suspend fun recordings(): ApiEnvelope<List<NavigationRecording>>

    @POST("api/v2/recordings")
    suspend fun saveRecording(@Body request: NavigationRecordingSaveRequest): ApiEnvelope<NavigationRecording>

    @GET("api/v2/recordings/{id}")
    suspend fun recording(@Path("id") id: Long): ApiEnvelope<NavigationRecording>

    /**
     * Turns a stored recording into a route. The recording id goes in the path and the conversion
     * options go in the body.
     */
    @POST("api/v2/recordings/{id}/route")
    suspend fun recordingToRoute(
        @Path("id") id: Long,
        @Body request: RecordingToRouteRequest,
    ): ApiEnvelope<RecordingRouteResult>

    @DELETE("api/v2/recordings/{id}")
    suspend fun deleteRecording(@Path("id") id: Long): ApiEnvelope<Unit>

    /**
     * Street-level tiles along a recording's track ("Analyse" on a recording card). The payload is
     * not read by the app; the call succeeding is what counts.
     */
    @GET("api/v2/recordings/{id}/streetlevel-tiles")
    suspend fun streetLevelRecordingTiles(@Path("id") id: Long): ApiEnvelope<Any>

    /**
     * The profile endpoints take no ids or parameters, so the server decides whose data to return
     * from the request itself.
     */
    @GET("api/v2/profile/stations")
    suspend fun myPois(): ApiEnvelope<List<Poi>>

    @GET("api/v2/profile/activities")
    suspend fun myActivities(): ApiEnvelope<List<UserActivity>>

    @GET("api/v2/profile/reviews")
    suspend fun myReviews(): ApiEnvelope<List<UserReview>>

    /**
     * Login, registration, token refresh and the two-factor step all return AuthTokens, so callers
     * can store tokens from any of them in the same way.
     */
    @POST("api/v2/auth/login")
    suspend fun login(@Body request: AuthLoginRequest): ApiEnvelope<AuthTokens>

    @POST("api/v2/auth/register")
    suspend fun register(@Body request: AuthRegisterRequest): ApiEnvelope<AuthTokens>

    @POST("api/v2/auth/refresh")
    suspend fun refresh(@Body request: RefreshRequest): ApiEnvelope<AuthTokens>

    @POST("api/v2/auth/resend-verification")
    suspend fun resendVerification(@Body request: ResendVerificationRequest): ApiEnvelope<VerificationResult>

    /**
     * Takes the second step of a login and returns AuthTokens like the other sign-in calls.
     */
    @POST("api/v2/auth/2fa")
    suspend fun verifyTwoFactor(@Body request: AuthTwoFactorRequest): ApiEnvelope<AuthTokens>

    /**
     * The setup, enable, disable and backup-regenerate calls live under users/me and share
     * TwoFactorActionResult for the state-changing ones. setupTwoFactor sends no body and returns
     * TwoFactorSetup, while enableTwoFactor takes a TwoFactorCodeRequest.
     */
    @GET("api/v2/users/me/2fa-status")
    suspend fun twoFactorStatus(): ApiEnvelope<TwoFactorStatus>

    @POST("api/v2/users/me/2fa-setup")
    suspend fun setupTwoFactor(): ApiEnvelope<TwoFactorSetup>

    @POST("api/v2/users/me/2fa-enable")
    suspend fun enableTwoFactor(@Body request: TwoFactorCodeRequest): ApiEnvelope<TwoFactorActionResult>

    @POST("api/v2/users/me/2fa-disable")
    suspend fun disableTwoFactor(@Body request: TwoFactorDisableRequest): ApiEnvelope<TwoFactorActionResult>

    @POST("api/v2/users/me/2fa-backup-regenerate")
    suspend fun regenerateTwoFactorBackupCodes(@Body request: TwoFactorBackupRegenerateRequest): ApiEnvelope<TwoFactorActionResult>

    @GET("api/v2/profile/me")
    suspend fun profile(): ApiEnvelope<UserProfile>

    /**
     * Page 1 with 20 posts is requested by default. The category is left out of the query when it
     * is null.
     */
    @GET("api/v2/blog")
    suspend fun blogPosts(
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 20,
        @Query("category") category: String? = null,
    ): ApiEnvelope<BlogPage>

    /**
     * A post is fetched by its slug string rather than by a numeric id, so the slug is placed into
     * the path as given.
     */
    @GET("api/v2/blog/{slug}")
    suspend fun blogPost(@Path("slug") slug: String): ApiEnvelope<BlogPost>

    /**
     * publicNotifications reads the general feed, and notifications reads the profile-scoped
     * overview that markAllNotificationsRead clears.
     */
    @GET("api/v2/notifications")
    suspend fun publicNotifications(): ApiEnvelope<PublicNotificationFeed>

    @GET("api/v2/profile/notifications")
    suspend fun notifications(): ApiEnvelope<NotificationOverview>

    @POST("api/v2/profile/notifications/read-all")
    suspend fun markAllNotificationsRead(): ApiEnvelope<NotificationsReadResult>

    /**
     * Unlike the enveloped calls, the planner route, reverse and geocode responses are decoded
     * straight into feature collection types, so there is no envelope to inspect for success.
     */
    @POST("api/v2/planner/route")
    suspend fun planRoute(@Body request: RouteRequest): RouteFeatureCollection

    @POST("api/v2/planner/reverse")
    suspend fun reverse(@Body payload: ReverseGeocodeRequest): GeocodeFeatureCollection

    @POST("api/v2/planner/geocode")
    suspend fun geocode(@Body payload: GeocodeRequest): GeocodeFeatureCollection

    /**
     * The planner config, unlike its neighbours, is still wrapped in ApiEnvelope.
     */
    @GET("api/v2/planner/config")
    suspend fun plannerConfig(): ApiEnvelope<PlannerConfig>

    /**
     * The boolean-like filters are sent as integers and are always present, so a default call
     * sends has_routes=0, has_places=0, only_friends=0 and limit=36. The q and role parameters are
     * dropped when they are null.
     */
    @GET("api/v2/community/feed")
    suspend fun community(
        @Query("q") query: String? = null,
        @Query("role") role: String? = null,
        @Query("has_routes") hasRoutes: Int = 0,
        @Query("has_places") hasPlaces: Int = 0,
        @Query("only_friends") onlyFriends: Int = 0,
        @Query("limit") limit: Int = 36,
    ): ApiEnvelope<CommunityFeed>

    @GET("api/v2/community/live-map")
    suspend fun communityLiveMap(): ApiEnvelope<CommunityLiveMap>

    /**
     * Sharing and stopping live location use the same path. POST sends a position and returns the
     * stored location, and DELETE takes no body.
     */
    @POST("api/v2/community/live-location")
    suspend fun updateCommunityLiveLocation(
        @Body request: CommunityLiveLocationRequest,
    ): ApiEnvelope<CommunityLiveLocation>

    @DELETE("api/v2/community/live-location")
    suspend fun stopCommunityLiveLocation(): ApiEnvelope<CommunityMutationResult>

    /**
     * The user id here is the one the friend-request, friend-accept and friendship calls below
     * take.
     */
    @GET("api/v2/community/users/{id}")
    suspend fun communityProfile(@Path("id") id: Long): ApiEnvelope<CommunityProfile>

    @POST("api/v2/community/posts")
    suspend fun createCommunityPost(@Body request: CommunityPostCreateRequest): ApiEnvelope<CommunityCreatedResult>

    @PUT("api/v2/community/posts/{id}")
    suspend fun updateCommunityPost(
        @Path("id") id: Long,
        @Body request: CommunityPostUpdateRequest,
    ): ApiEnvelope<CommunityMutationResult>

    @DELETE("api/v2/community/posts/{id}")
    suspend fun deleteCommunityPost(@Path("id") id: Long): ApiEnvelope<CommunityMutationResult>

    /**
     * Reading, reacting to and commenting on a post all return CommunityEngagementResult, so one
     * handler can refresh a post's engagement from any of them.
     */
    @GET("api/v2/community/posts/{id}/comments")
    suspend fun communityPostComments(@Path("id") id: Long): ApiEnvelope<CommunityEngagementResult>

    @POST("api/v2/community/posts/{id}/reactions")
    suspend fun reactToCommunityPost(
        @Path("id") id: Long,
        @Body request: CommunityReactionRequest,
    ): ApiEnvelope<CommunityEngagementResult>

    /**
     * Removing a reaction needs only the post id, so no reaction id or body is sent.
     */
    @DELETE("api/v2/community/posts/{id}/reactions")
    suspend fun removeCommunityPostReaction(@Path("id") id: Long): ApiEnvelope<CommunityEngagementResult>

    @POST("api/v2/community/posts/{id}/comments")
    suspend fun createCommunityPostComment(
        @Path("id") id: Long,
        @Body request: CommunityCommentRequest,
    ): ApiEnvelope<CommunityEngagementResult>

    /**
     * The id here is a comment id, not a post id. Editing and deleting a comment use the comments
     * path, while creating one uses the post's path.
     */
    @PUT("api/v2/community/comments/{id}")
    suspend fun updateCommunityComment(
        @Path("id") id: Long,
        @Body request: CommunityCommentRequest,
    ): ApiEnvelope<CommunityEngagementResult>

    @DELETE("api/v2/community/comments/{id}")
    suspend fun deleteCommunityComment(@Path("id") id: Long): ApiEnvelope<CommunityEngagementResult>

    /**
     * Sending, accepting and ending a friendship all address the other user by id and return
     * CommunityMutationResult.
     */
    @POST("api/v2/community/users/{id}/friend-request")
    suspend fun requestCommunityFriend(@Path("id") id: Long): ApiEnvelope<CommunityMutationResult>

    @POST("api/v2/community/users/{id}/friend-accept")
    suspend fun acceptCommunityFriend(@Path("id") id: Long): ApiEnvelope<CommunityMutationResult>

    @DELETE("api/v2/community/users/{id}/friendship")
    suspend fun removeCommunityFriend(@Path("id") id: Long): ApiEnvelope<CommunityMutationResult>

    @Multipart
    @POST("api/v2/app/beta-issue")
    suspend fun submitBetaIssue(
        @PartMap fields: Map<String, @JvmSuppressWildcards RequestBody>,
        @Part screenshot: MultipartBody.Part? = null,
    ): ApiEnvelope<BetaIssueResult>
}
