package co.torveza.nineloop.domain;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * OAuth2 token as /oauth/token answers it. expires_in is in seconds; expireTime is the absolute
 * millisecond time the app computes from it.
 */
@Data
@NoArgsConstructor
public class Token {
  private String access_token;
  private String refresh_token;
  private long expires_in;
  private long expireTime;

  public Token(String access_token, String refresh_token, long expires_in) {
    this.access_token = access_token;
    this.refresh_token = refresh_token;
    this.expires_in = expires_in;
  }

  public boolean isExpired() {
    return new Date().getTime() >= expireTime;
  }
}
