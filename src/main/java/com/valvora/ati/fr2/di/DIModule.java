/*
 * Provides the app-wide bindings: the application as Application, a configured Gson, an OkHttp
 * client, one Retrofit built on those two, the Retrofit API interfaces, the repositories, and a
 * Room database with its two DAOs. Dependencies flow from Gson and OkHttpClient into Retrofit,
 * from Retrofit into each API, and from Application into AppDatabase and then the DAOs. Every
 * method here is @Singleton, so within one component each value is built on first request and then
 * reused.
 */
package com.valvora.ati.fr2.di;

import android.app.Application;

import androidx.room.Room;

import com.valvora.ati.fr2.data.dao.ResultsDao;
import com.valvora.ati.fr2.data.dao.ReviewDao;
import com.valvora.ati.fr2.data.remote.AssessmentsListApi;
import com.valvora.ati.fr2.data.remote.ForgotCredsApi;
import com.valvora.ati.fr2.data.remote.LoginApi;
import com.valvora.ati.fr2.data.remote.QuizApi;
import com.valvora.ati.fr2.data.remote.ResultsApi;
import com.valvora.ati.fr2.data.remote.ReviewApi;
import com.valvora.ati.fr2.database.AppDatabase;
import com.valvora.ati.fr2.repository.FocusReviewRepository;
import com.valvora.ati.fr2.repository.LoginRepository;
import com.valvora.ati.fr2.repository.QuizRepository;
import com.valvora.ati.fr2.repository.ResultsRepository;
import com.valvora.ati.fr2.repository.ReviewRepository;
import com.valvora.ati.fr2.utils.AppConstants;
import com.valvora.ati.fr2.utils.FRApp;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonObject;
import com.google.gson.internal.LinkedTreeMap;

import dagger.Module;
import dagger.Provides;

import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import javax.inject.Singleton;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

@Module
public class DIModule {

    /**
     * Set once at construction and returned as the Application binding that the database builder
     * receives.
     */
    private FRApp mApplication;

    public DIModule(FRApp application) {
        mApplication = application;
    }

    @Provides
    @Singleton
    Application providesAppContext() {
        return mApplication;
    }


    @Provides
    @Singleton
    Gson provideGson() {
        // Gson writes and reads Date values with this pattern, where Z stands for a numeric offset
        // such as +0530.
        return new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                .registerTypeAdapter(LinkedTreeMap.class, (JsonDeserializer<JsonObject>) (json, typeOfT, context) -> json.getAsJsonObject())
                .create();
    }

    @Provides
    @Singleton
    Retrofit provideRetrofit(Gson gson, OkHttpClient client) {
        // Every RxJava call these APIs return subscribes on Schedulers.io(), so network work
        // leaves the calling thread; callers still choose which thread observes the result.
        RxJava2CallAdapterFactory rxAdapter = RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io());

        return new Retrofit.Builder()
                .client(client)
                .baseUrl(AppConstants.STUDENT_PORTAL_BASE_URL)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(rxAdapter)
                .build();

    }


    @Provides
    @Singleton
    OkHttpClient providesOkHttpClient() {

        OkHttpClient.Builder okHttpClient = new OkHttpClient.Builder();
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        // Request and response bodies carry credentials and tokens, so only the request line and status are logged
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        // As a network interceptor it logs each request actually sent, including redirect hops,
        // and not responses that needed no network call.
        okHttpClient.networkInterceptors().add(httpLoggingInterceptor);
        // Connect and read each time out after 30 seconds; the write timeout stays at OkHttp's
        // default.
        okHttpClient.connectTimeout(30L, TimeUnit.SECONDS);
        okHttpClient.readTimeout(30L, TimeUnit.SECONDS);
        return okHttpClient.build();
    }

    @Provides
    @Singleton
    QuizApi getQuizApi(Retrofit retrofit) {
        return retrofit.create(QuizApi.class);
    }

    @Provides
    @Singleton
    AssessmentsListApi getAssessmentListApi(Retrofit retrofit) {
        return retrofit.create(AssessmentsListApi.class);
    }

    @Provides
    @Singleton
    ResultsApi getResultsApi(Retrofit retrofit) {
        return retrofit.create(ResultsApi.class);
    }

    @Provides
    @Singleton
    ReviewApi getReviewApi(Retrofit retrofit) {
        return retrofit.create(ReviewApi.class);
    }

    @Provides
    @Singleton
    LoginApi getLoginApi(Retrofit retrofit) {
        return retrofit.create(LoginApi.class);
    }

    @Provides
    @Singleton
    ForgotCredsApi getForgotCredsApi(Retrofit retrofit) {return retrofit.create(ForgotCredsApi.class);}

    /**
     * The repositories are built with plain constructors rather than constructor injection, so
     * they get their dependencies only through the matching DIComponent.inject method.
     */
    @Provides
    @Singleton
    LoginRepository getLoginRepository() {
        return new LoginRepository();
    }

    @Provides
    @Singleton
    QuizRepository getQuizRepository() {
        return new QuizRepository();
    }

    @Provides
    @Singleton
    FocusReviewRepository getFocusReviewRepository() {
        return new FocusReviewRepository();
    }

    @Provides
    @Singleton
    ResultsRepository getResultsRepository() {
        return new ResultsRepository();
    }

    @Provides
    @Singleton
    ReviewRepository getReviewRepository() {
        return new ReviewRepository();
    }

    @Provides
    @Singleton
    AppDatabase provideAppDatabase(Application application){
        // Room opens the file lazily on first use, and because allowMainThreadQueries is not set,
        // DAO calls made on the main thread throw.
        return Room
                .databaseBuilder(application, AppDatabase.class, "ATI_Student_Learning.db")
                .build();
    }

    @Provides
    @Singleton
    ResultsDao provideResultsDao(AppDatabase appDatabase){
        // Both DAOs come from the one database instance, so they read and write the same database
        // file.
        return appDatabase.resultsDao();
    }

    @Provides
    @Singleton
    ReviewDao provideReviewsDao(AppDatabase appDatabase){
        return appDatabase.reviewDao();
    }
}
