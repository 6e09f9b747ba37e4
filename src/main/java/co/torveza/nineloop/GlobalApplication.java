/*
 * Builds two Retrofit clients that share one Gson date pattern and a Date-to-string converter. The
 * plain client serves token and login calls. The other adds an interceptor that renews an expired
 * token and attaches a bearer header, and it serves the manage, group, deal and member services.
 * Session state (token, group, member uid, FCM token, account info) lives in fields, and each
 * setter mirrors its value into its own SharedPreferences file, which onCreate reads back. The
 * constructor runs before onCreate, so until onCreate loads the token the interceptor sends an
 * empty bearer value.
 */
package co.torveza.nineloop;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import co.torveza.nineloop.domain.Account;
import co.torveza.nineloop.domain.AccountInfo;
import co.torveza.nineloop.domain.Group;
import co.torveza.nineloop.domain.Token;
import co.torveza.nineloop.service.DealService;
import co.torveza.nineloop.service.GroupService;
import co.torveza.nineloop.service.LoginService;
import co.torveza.nineloop.service.ManageService;
import co.torveza.nineloop.service.MemberService;
import co.torveza.nineloop.service.TokenService;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.draveza.service.Draveza;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import lombok.Data;

import okhttp3.Interceptor;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Lombok generates accessors for fields without explicit ones, so the services, the Retrofit
 * instances and the token are reachable through getters.
 */
@Data
public class GlobalApplication extends Application {
  /**
   * Drives both the HTTP logging level and the debug flag passed to Draveza in onCreate.
   */
  public static final boolean isDebug = true;
  /**
   * A JVM system property can override the endpoint; otherwise the fixed default is used.
   */
  public static final String BASE_URL = System.getProperty("nineloop.baseUrl", "https://api.service.example");

  private Retrofit retrofit;
  /**
   * Has no auth interceptor, so the refresh and login calls made inside the interceptor do not
   * pass through it again.
   */
  private Retrofit _retrofit;
  private ManageService manageService;
  private TokenService tokenService;
  private GroupService groupService;
  private LoginService loginService;
  private DealService dealService;
  private MemberService memberService;

  private Token token;
  public boolean showSampleStore = true;

  public GlobalApplication() {

    // Uses the same pattern as the string converter below, so dates in bodies and in URL
    // parameters share one format.
    Gson gson = new GsonBuilder()
        .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
        .create();

    Converter.Factory dateConverter = new Converter.Factory() {
      @Override
      public Converter<?, String> stringConverter(Type type, Annotation[] annotations, Retrofit retrofit) {

        // Only Date parameters get the custom converter; for other types the base factory returns
        // null and Retrofit tries the next factory.
        if (type == Date.class) {
          return new Converter<Date, String>() {
            private DateFormat dateFormat = null;

            @Override
            public synchronized String convert(Date value) throws IOException {
              if (dateFormat == null) {
                dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                dateFormat.setTimeZone(TimeZone.getDefault());
              }
              return dateFormat.format(value);
            }
          };
        }
        return super.stringConverter(type, annotations, retrofit);
      }
    };

    HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
    // Bodies and headers carry passwords and tokens, so only a debug build logs them.
    logging.setLevel(isDebug ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);

    _retrofit = new Retrofit.Builder()
        .baseUrl(BASE_URL)
        .addConverterFactory(GsonConverterFactory.create(gson))
        .addConverterFactory(dateConverter)
        .client(new okhttp3.OkHttpClient.Builder().addInterceptor(logging).build())
        .build();

    tokenService = _retrofit.create(TokenService.class);
    loginService = _retrofit.create(LoginService.class);

    okhttp3.OkHttpClient httpClient = new okhttp3.OkHttpClient.Builder()
        .addInterceptor(logging)
        .addInterceptor(new Interceptor() { // ACCESS TOKEN이 만료되었을 때 처리
          @Override
          public okhttp3.Response intercept(Chain chain) throws IOException {

            String accessToken;
            // One request refreshes at a time; the others wait and then use its token.
            synchronized (GlobalApplication.this) {
              Log.d("Token", "isExpired:" + (token == null ? null : token.isExpired()));
              // A null token skips renewal, and the request goes out with an empty bearer value.
              if (token != null && token.isExpired()) {
                // Runs synchronously on the interceptor's thread while the lock is held.
                Call<Token> tokenCall = tokenService.refreshToken("refresh_token", token.getRefresh_token());
                retrofit2.Response<Token> response = tokenCall.execute();
                if(response.isSuccessful()){
                  token = response.body();
                } else {
                  // A 503 records the code and skips the password login.
                  if(response.code() == 503){
                    errCode = response.code();
                  } else {
                    // 최종 액세스 토큰도 실패한 경우, 아이디/패스워드 로그인 시도
                    SharedPreferences pref = getSharedPreferences("idpw", MODE_PRIVATE);
                    // Falls back to the credentials saved under "idpw"; absent values are sent as
                    // empty strings.
                    Call<Token> loginCall = tokenService.getToken(pref.getString("id", ""), pref.getString("pw", ""), "password");
                    retrofit2.Response<Token> loginResponse = loginCall.execute();
                    token = loginResponse.body();
                    // A failed login leaves token null, so its HTTP code is kept for callers.
                    if(token == null){
                      errCode = loginResponse.code();
                    }
                  }
                }
                if(token != null) {
                  // expires_in is treated as seconds; for example, 3600 sets the expiry to the
                  // current time plus 3,600,000 ms.
                  token.setExpireTime(new Date().getTime() + token.getExpires_in() * 1000);
                  // Persists the renewed token so it survives a restart.
                  setToken(token);
                }
              }
              // Read inside the lock so this request uses whatever token the refresh just
              // produced.
              accessToken = token == null ? "" : token.getAccess_token();
            }

            // Copies the original request and adds JSON and HAL content headers alongside the
            // bearer token.
            okhttp3.Request.Builder ongoing = chain.request().newBuilder();
            ongoing.addHeader("Content-Type", "application/json");
            ongoing.addHeader("Accept", "application/hal+json");
            ongoing.addHeader("Authorization", "Bearer " + accessToken);
            return chain.proceed(ongoing.build());
          }
        })
        .build();

    retrofit = new Retrofit.Builder()
        .baseUrl(BASE_URL)
        .addConverterFactory(GsonConverterFactory.create(gson))
        .addConverterFactory(dateConverter)
        .client(httpClient)
        .build();

    manageService = retrofit.create(ManageService.class);
    groupService = retrofit.create(GroupService.class);
    dealService = retrofit.create(DealService.class);
    memberService = retrofit.create(MemberService.class);
  }

  private Group group;
  private String memberUid;

  private String fcmToken;
  AccountInfo accountInfo;

  Account account;

  /**
   * Holds the HTTP code of the last failed refresh or login; it stays null until a failure.
   */
  private Integer errCode = null;


  public void onCreate() {
    super.onCreate();
    Draveza.setDebug(isDebug);
    Draveza.start(this);


    SharedPreferences pref;
    pref = getSharedPreferences("token", Context.MODE_PRIVATE);
    // Gson returns null for the empty default string, which the next check replaces with a
    // placeholder token.
    token = (new Gson()).fromJson(pref.getString("token", ""), Token.class);
    if(token == null) {
      token = new Token("", "", -1);
    }

    pref = getSharedPreferences("group", Context.MODE_PRIVATE);
    // Stays null when no group has been saved.
    group = (new Gson()).fromJson(pref.getString("group", ""), Group.class);

    pref = getSharedPreferences("member", Context.MODE_PRIVATE);
    // An empty string means no member uid has been stored.
    memberUid = pref.getString("memberUid", "");

    pref = getSharedPreferences("fcmToken", Context.MODE_PRIVATE);
    fcmToken = pref.getString("fcmToken", "");
  }

  /**
   * Each setter below updates the field and also writes the value to a preferences file that
   * onCreate reads back.
   */
  public void setGroup(Group group) {
    this.group = group;

    SharedPreferences pref = getSharedPreferences("group", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = pref.edit();
    editor.putString("group", (new Gson()).toJson(group));
    editor.apply();
    editor.commit();
  }

  public void setMemberUid(String memberUid) {
    this.memberUid = memberUid;

    SharedPreferences pref = getSharedPreferences("member", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = pref.edit();
    editor.putString("memberUid", memberUid);
    editor.apply();
    editor.commit();
  }

  public void setToken(Token token) {
    this.token = token;

    SharedPreferences pref = getSharedPreferences("token", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = pref.edit();
    editor.putString("token", (new Gson()).toJson(token));
    Log.d("token", "token updated");
    editor.apply();
    editor.commit();
  }

  public void setFcmToken(String fcmToken) {
    this.fcmToken = fcmToken;

    SharedPreferences pref = getSharedPreferences("fcmToken", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = pref.edit();
    editor.putString("fcmToken", fcmToken);
    editor.apply();
    editor.commit();
  }

  public void setAccountInfo(AccountInfo accountInfo) {
    this.accountInfo = accountInfo;

    SharedPreferences pref = getSharedPreferences("accountInfo", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = pref.edit();
    editor.putString("accountInfo", (new Gson()).toJson(accountInfo));
    editor.apply();
    editor.commit();
  }

  public AccountInfo getAccountInfo() {
    SharedPreferences pref = getSharedPreferences("accountInfo", Context.MODE_PRIVATE);
    // Reads preferences rather than the field, so each call deserializes a new object; if nothing
    // was saved it returns an AccountInfo built from empty strings and 0.
    return (new Gson()).fromJson(pref.getString("accountInfo", (new Gson().toJson(new AccountInfo("", "", 0)))), AccountInfo.class);
  }

  /**
   * Unlike the other setters, this one only sets the field, so the account is lost when the
   * process ends.
   */
  public void setAccount(Account account) {
    this.account = account;
  }

  public Account getAccount() {
    return account;
  }
}
