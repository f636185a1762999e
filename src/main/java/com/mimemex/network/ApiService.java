/*
 * Retrofit interface declaring the app's HTTP calls. Each method maps to a path resolved against
 * the Retrofit base URL and returns a Call that does nothing until execute or enqueue runs it.
 * Most endpoints POST form-encoded fields, either one by one through @Field or as a whole map
 * through @FieldMap. Replies are parsed from JSON into model types such as QuizListResponse and
 * WalletResponse.
 */
package com.mimemex.network;

import com.mimemex.model.CommonResponse;
import com.mimemex.model.QuestionListResponse;
import com.mimemex.model.QuizListResponse;
import com.mimemex.model.SignInResponse;
import com.mimemex.model.VideoResponse;
import com.mimemex.model.WalletHistoryResponse;
import com.mimemex.model.WalletResponse;

import java.util.HashMap;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;

public interface ApiService {

    @FormUrlEncoded
    @POST("Signup")
    Call<CommonResponse> signUp(@FieldMap HashMap<String, String> data);

    @Multipart
    @POST("UpdateProfile")
    Call<CommonResponse> updateProfile(@PartMap HashMap<String, RequestBody> data, @Part MultipartBody.Part file);

    @FormUrlEncoded
    @POST("Signin")
    Call<SignInResponse> signIn(@FieldMap HashMap<String, String> data);

    @FormUrlEncoded
    @POST("GetQuizList")
    Call<QuizListResponse> getQuizList(@Field("user_id") String userID);

    @FormUrlEncoded
    @POST("GetReferQuizList")
    Call<QuizListResponse> getReferQuizList(@Field("user_id") String userID);

    @GET("YoutubeVideoIdList")
    Call<VideoResponse> getVideo();

    /**
     * Both the quiz id and the limit travel as strings, so a numeric limit must be turned into
     * text before the call.
     */
    @FormUrlEncoded
    @POST("GetQuestionList")
    Call<QuestionListResponse> getQuestionList(@Field("quiz_id") String q_id, @Field("limit") String limitNo);

    @FormUrlEncoded
    @POST("SubmitQuiz")
    Call<CommonResponse> submitQuiz(@FieldMap HashMap<String, String> data);

    @FormUrlEncoded
    @POST("StartQuiz")
    Call<CommonResponse> startQuiz(@FieldMap HashMap<String, String> data);

    /**
     * Paths are case-sensitive, and this one starts lowercase unlike most others here.
     */
    @FormUrlEncoded
    @POST("getUserWalletAmount")
    Call<WalletResponse> getUserWalletAmount(@Field("user_id") String userID);

    @POST("AddWalletAmount")
    @FormUrlEncoded
    Call<CommonResponse> addWalletAmount(@FieldMap HashMap<String, String> data);

    @FormUrlEncoded
    @POST("ForgotPassword")
    Call<CommonResponse> forgotPassword(@Field("mobile") String mobile);

    @FormUrlEncoded
    @POST("VerifyOtp")
    Call<SignInResponse> verifyOTP(@FieldMap HashMap<String, String> data);

    @FormUrlEncoded
    @POST("UpdatePassword")
    Call<CommonResponse> updatePassword(@Field("mobile") String mobile, @Field("new_pass") String new_pass);

    @FormUrlEncoded
    @POST("getWalletHistory")
    Call<WalletHistoryResponse> getWalletHistory(@Field("user_id") String userId, @Field("page") String page);

    /**
     * Sends the amount and bank details as six separate form fields; Retrofit leaves a null
     * argument out of the form body.
     */
    @FormUrlEncoded
    @POST("RequestForWithdrawal")
    Call<CommonResponse> requestForWithdrawal(@Field("user_id") String userID, @Field("amount") String amount,
                                              @Field("mobile") String mobile, @Field("ifsc_code") String ifsc_code,
                                              @Field("account_number") String account_number,
                                              @Field("account_holder_name") String account_holder_name);

}
